/*
 * Chooses the concrete TicketHeaderContent subclass for a header content object from its "type"
 * string and lets the context fill in its fields. Eleven type values are recognised. "inherit"
 * yields a TicketHeaderContentInheritance without reading any further fields, and "animated_image"
 * is parsed by a separately built Gson instead of the context. Non-objects, a missing or
 * non-primitive "type", and unrecognised values all return null.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageGyroscope;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInheritance;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;

import java.lang.reflect.Type;

public class TicketHeaderContentDeserializer implements JsonDeserializer<TicketHeaderContent>
{

	@Override
	public TicketHeaderContent deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
	{
		if (json.isJsonObject())
		{
			final JsonObject jsonObj = json.getAsJsonObject();
			if (jsonObj.has("type") && jsonObj.get("type").isJsonPrimitive())
			{
				final String type = jsonObj.get("type").getAsString();
				if (type.equals("inherit"))
				{
					// The instance is constructed directly, so any other fields in the JSON object
					// are ignored for this type.
					return new TicketHeaderContentInheritance();
				}
				if (type.equals("text"))
				{
					return context.deserialize(json, TicketHeaderContentText.class);
				}
				if (type.equals("color"))
				{
					return context.deserialize(json, TicketHeaderContentColor.class);
				}
				if (type.equals("gradient_color"))
				{
					return context.deserialize(json, TicketHeaderContentGradient.class);
				}
				if (type.equals("analog_clock"))
				{
					return context.deserialize(json, TicketHeaderContentAnalogClock.class);
				}
				if (type.equals("image"))
				{
					return context.deserialize(json, TicketHeaderContentImage.class);
				}
                if (type.equals("animated_image"))
                {
                    // This Gson knows only the animation-params deserializer, so
                    // TicketHeaderAnimationParams values inside the animated image resolve to
                    // their linear or circular subclass. Other adapters registered on the calling
                    // context do not apply within this object. A new Gson is built for every
                    // animated_image entry.
                    final Gson gson = new GsonBuilder()
                            .registerTypeAdapter(TicketHeaderAnimationParams.class, new TicketHeaderAnimationParamsDeserializer())
                            .create();
                    return gson.fromJson(json, TicketHeaderContentImageAnimated.class);
                }
                if (type.equals("countdown_security_method"))
                {
                    return context.deserialize(json, TicketHeaderContentCountDown.class);
                }
                if (type.equals("countup_security_method"))
                {
                    return context.deserialize(json, TicketHeaderContentCountUp.class);
                }
                if (type.equals("security_dots"))
                {
                    return context.deserialize(json, TicketHeaderContentSecurityDots.class);
                }
                if (type.equals("gyroscope_image"))
                {
                    return context.deserialize(json, TicketHeaderContentImageGyroscope.class);
                }
			}
		}
		// Reached for any value not listed above, such as "Text" with a capital letter, as well as
		// for non-object input or a missing "type".
		return null;
	}

}
