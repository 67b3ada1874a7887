/*
 * Resolves a ticket header's animation parameters to the linear or circular subclass from the
 * object's "type" string, leaving field parsing to the context. Any other shape or value gives
 * null.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;

import java.lang.reflect.Type;

public class TicketHeaderAnimationParamsDeserializer implements JsonDeserializer<TicketHeaderAnimationParams>
{
	@Override
	public TicketHeaderAnimationParams deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
	{
		if (json.isJsonObject())
		{
			final JsonObject jsonObj = json.getAsJsonObject();
			if (jsonObj.has("type") && jsonObj.get("type").isJsonPrimitive())
			{
				final String type = jsonObj.get("type").getAsString();
				// Only the exact lowercase values "linear" and "circular" are recognised. A
				// missing or non-primitive "type" skips both checks.
				if (type.equals("linear"))
				{
					return context.deserialize(json, TicketHeaderAnimationParamsLinear.class);
				}
				if (type.equals("circular"))
				{
					return context.deserialize(json, TicketHeaderAnimationParamsCircular.class);
				}
			}
		}
		return null;
	}

}
