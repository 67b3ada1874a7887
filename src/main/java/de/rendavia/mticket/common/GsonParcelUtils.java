/*
 * Each method handles one string slot, so both must be called at the same position in the write
 * order and the read order.
 */
package de.rendavia.mticket.common;

import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Writes Gson trees into a Parcel as JSON text, complementing {@link ParcelUtils}.
 */
public class GsonParcelUtils
{
    /**
     * private constructor to prevent object creation of this utility class
     */
    private GsonParcelUtils()
    {
    }

    /**
     * A null element is written as a null string and read back as null.
     */
    public static void writeToParcel(JsonElement element, Parcel dest)
    {
        // A JsonNull element is written as "null" and read back as JsonNull, not as null.
        dest.writeString(element == null ? null : element.toString());
    }

    public static JsonElement readFromParcel(Parcel in)
    {
        String json = in.readString();
        return json == null ? null : JsonParser.parseString(json);
    }
}
