/*
 * Maps ticket actions between JSON and the TicketAction hierarchy in both directions. When
 * reading, the "action" string picks the subclass: the three PRODUCT_TICKEOS_ values become
 * TicketActionInternal and the three PRODUCT_EXTERNAL_ values become TicketActionExternal. When
 * writing, the object's runtime class picks the serialization type. Unknown input gives null when
 * reading and JSON null when writing.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;

import java.lang.reflect.Type;

public class TicketActionGsonAdapter implements JsonSerializer<TicketAction>, JsonDeserializer<TicketAction>
{
	private static final String TAG = "TicketActionGsonAdapter";

	private static final String ACTION_IDENTIFIER = "action";

	@Override
	public TicketAction deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
	{
		if (json.isJsonObject())
		{
			final JsonObject jsonObj = json.getAsJsonObject();
			if (jsonObj.has(ACTION_IDENTIFIER) && jsonObj.get(ACTION_IDENTIFIER).isJsonPrimitive())
			{
				final String action = jsonObj.get(ACTION_IDENTIFIER).getAsString();
				// Matching is exact and case-sensitive, so "product_tickeos_rebuy", for example,
				// matches neither list and the method returns null.
				if (action.equals("PRODUCT_TICKEOS_REBUY") || action.equals("PRODUCT_TICKEOS_CREATE_FAVORITE")
						|| action.equals("PRODUCT_TICKEOS_PERSONAL_TOPSELLER")) // ticket actions from tickeos
				{
					return context.deserialize(json, TicketActionInternal.class);
				}
				else if (action.equals("PRODUCT_EXTERNAL_REBUY") || action.equals("PRODUCT_EXTERNAL_CREATE_FAVORITE")
						|| action.equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER")) // external actions
				{
					return context.deserialize(json, TicketActionExternal.class);
				}
			}
		}
		return null;
	}

	@Override
	public JsonElement serialize(final TicketAction src, final Type typeOfSrc, final JsonSerializationContext context)
	{
		// The concrete subclass is passed explicitly so the context serializes the fields of that
		// class rather than handling src as the declared TicketAction type.
		if (src instanceof TicketActionInternal)
		{
			return context.serialize(src, TicketActionInternal.class);
		}
		else if (src instanceof TicketActionExternal)
		{
			return context.serialize(src, TicketActionExternal.class);
		}
		// Any other TicketAction subtype, and a null src, is written as JSON null.
		return JsonNull.INSTANCE;
	}

}
