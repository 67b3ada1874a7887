/*
 * Builds a product name and a set of key/value pairs from a favorite's JSON summary, renders them
 * as text and carries them as a Parcelable. fromBaseFavorite first lets Gson map the JSON straight
 * onto the fields; if Gson rejects the shape it retries with tryParseOldFormat, which reads
 * product_values as an array of objects. Both paths return null rather than throw on bad input.
 * getSummaryString and toString both iterate the values map, so they need a non-null map.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseFavorite;

import java.util.LinkedHashMap;
import java.util.Map;

public class SummaryResult implements Parcelable {

    private static final String TAG = SummaryResult.class.getSimpleName();

    // private class variables
    private String product_name;
    /**
     * The old-format parser and the Parcel constructor fill a LinkedHashMap, so their pairs keep
     * insertion order in the text output.
     */
    private Map<String, String> product_values = null;

    public SummaryResult(String product_name,
                         Map<String, String> productValues) {
        this.product_name = product_name;
        this.product_values = productValues;
    }

    public static SummaryResult fromBaseFavorite(BaseFavorite favorite) {
        try {
            // When product_values is an array of objects instead of an object, Gson throws
            // JsonSyntaxException and the old-format parser is tried.
            return GsonUtils.getGson().fromJson(favorite.getFavoriteJsonFieldSummary(), SummaryResult.class);
        }catch(JsonSyntaxException jse){
            // fall back to the older summary format with product_values as an array of objects
            return tryParseOldFormat(favorite.getFavoriteJsonFieldSummary());
        }catch (Exception e) {
            // Other failures are logged and end as null without trying the old format.
            LogCat.stackTrace(TAG, e);
        }
        return null;
    }

    private static SummaryResult tryParseOldFormat(String favortiteJsonFieldSummary) {
        try {
            JsonObject jo = new JsonParser().parse(favortiteJsonFieldSummary).getAsJsonObject();
            Map<String, String> productValues = new LinkedHashMap<String, String>();
            JsonArray productValueJsonArray = jo.get("product_values").getAsJsonArray();
            // Entries of all objects merge into one map: [{"zone":"A"},{"class":"2"}] gives
            // zone=A, class=2; a key seen again overwrites its value but keeps its first position.
            for (int i = 0; i < productValueJsonArray.size(); i++) {
                JsonObject productValueJsonObject = productValueJsonArray.get(i).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : productValueJsonObject.entrySet()) {
                    productValues.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            JsonElement productNameJson = jo.get("product_name");
            // A missing or JSON-null product_name leaves the name null while the values are still
            // returned.
            String productName = !GsonUtils.isNull(productNameJson) ? productNameJson.getAsString() :  null;
            return new SummaryResult(productName, productValues);
        } catch (RuntimeException e) {
            // Malformed JSON, a missing entry or another format yields null, as fromBaseFavorite does
            LogCat.stackTrace(TAG,e);
        }
        return null;
    }

    /**
     * @return product_name or null
     */
    public String getProductName() {
        return this.product_name;
    }

    /**
     * @return the summary of a favorite as a string with <key>:<value> pairs
     * separated by comma.
     */
    public String getSummaryString() {
        StringBuilder summary = new StringBuilder();
        // A null product name appends the text "null", as StringBuilder does for a null String.
        // For name "Day ticket" and values zone=A, class=2 the result is "Day ticket, zone: A,
        // class: 2".
        summary.append(getProductName());

        // Requires a non-null map; getValues may return null, and the loop would then throw
        // NullPointerException.
        Map<String, String> values = getValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            summary.append(", ");
            summary.append(e.getKey());
            summary.append(": ");
            summary.append(e.getValue());
        }

        return summary.toString();
    }

    /**
     * @return a map of the key/value pairs of the summery or null
     */
    public Map<String, String> getValues() {
        return this.product_values;
    }

    /**
     * @param productName the product name.
     */
    public void setProductName(String productName) {
        this.product_name = productName;
    }

    @Override
    public String toString() {
        // Unlike getSummaryString, omits the product name and puts each pair on its own line with
        // a trailing newline; an empty map gives an empty string.
        StringBuilder summary = new StringBuilder();

        Map<String, String> values = getValues();
        for (Map.Entry<String, String> e : values.entrySet()) {
            summary.append(e.getKey());
            summary.append(": ");
            summary.append(e.getValue());

            summary.append("\n");
        }

        return summary.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.product_name);
        // Written after the name to match the read order in the Parcel constructor.
        dest.writeMap(this.product_values);

    }

    SummaryResult(Parcel in){
        this.product_name =  in.readString();
        this.product_values = new LinkedHashMap<String, String>();
        // readMap adds the pairs to the fresh LinkedHashMap in written order, using this class's
        // loader to restore the values.
        in.readMap(product_values, getClass().getClassLoader());
    }

    public static final Creator<SummaryResult> CREATOR = new Creator<SummaryResult>() {
        @Override
        public SummaryResult createFromParcel(Parcel in) {
            return new SummaryResult(in);
        }

        @Override
        public SummaryResult[] newArray(int size) {
            return new SummaryResult[size];
        }
    };
}
