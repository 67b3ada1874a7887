/*
 * Picks the header model for a ticket. An object whose "type" is "eos2.0" becomes TicketHeader2,
 * and an object with no primitive "type" is parsed as TicketHeader. Anything else is logged as a
 * configuration error and returns null.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.Header;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;

import java.lang.reflect.Type;

public class TicketHeaderDeserializer implements JsonDeserializer<Header>
{

    private static final String TAG = "TicketHeaderDeserialize";

    @Override
    public Header deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
    {
        if (json.isJsonObject())
        {
            final JsonObject jsonObj = json.getAsJsonObject();
            if (jsonObj.has("type") && jsonObj.get("type").isJsonPrimitive())
            {
                final String type = jsonObj.get("type").getAsString();
                if (type.equals("eos2.0"))
                {
                    return context.deserialize(json, TicketHeader2.class);
                }
            }
            else
            {
                // Only the absence of a primitive "type" selects TicketHeader. A present but
                // different value, such as {"type":"eos1"}, skips this branch and falls through to
                // the error log.
                return context.deserialize(json, TicketHeader.class);
            }
        }
        LogCat.e(TAG, "Configuration Error. Unknown Header format received.");
        return null;
    }
}
