/*
 * Parses JSON date values into Date, accepting either formatted strings or numeric epoch
 * milliseconds. The formatter is built once per instance with an English locale and, when
 * available, the active backend's time zone, and every call on that instance reuses it.
 */
package de.rendavia.mticket.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {

	private static final String TAG = "DateDeserializer";

	private static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";

	private DateFormat mFormatter;

	public DateDeserializer() {
		this(DATE_FORMAT_DEFAULT);
	}

	public DateDeserializer(final String format) {
		super();
		mFormatter = new SimpleDateFormat(format, Locale.ENGLISH);
		try {
			// If this throws IllegalStateException, the message is only logged and the formatter
			// keeps SimpleDateFormat's default time zone, so strings are then read in the device's
			// zone.
			mFormatter.setTimeZone(BackendManager.getActiveBackend().getTimeZone());
		} catch (IllegalStateException e) {
            LogCat.e(TAG, e.getMessage());
        }
	}

	@Override
	public Date deserialize(final JsonElement json, final Type typeOfT,
	                        final JsonDeserializationContext context) {
		try {
			if (json.isJsonPrimitive()) {
				final JsonPrimitive primitive = json.getAsJsonPrimitive();
				if (primitive.isString()) {
					// SimpleDateFormat is not thread-safe and this formatter is shared by every
					// call on the instance, so one instance must not parse from several threads at
					// once.
					return mFormatter.parse(primitive.getAsString());
				} else if (primitive.isNumber()) {
					// Numbers are taken as milliseconds since the epoch, e.g. 1500 becomes 1.5
					// seconds after it.
					return new Date(primitive.getAsLong());
				}
			}
		} catch (ParseException e) {
			LogCat.e(TAG, "deserialize " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		// Reached for JSON null, objects, arrays, booleans and strings that fail to parse.
		return null;
	}

}
