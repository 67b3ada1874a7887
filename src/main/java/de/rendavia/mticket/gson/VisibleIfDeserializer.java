package de.rendavia.mticket.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.content.VisibleIf;
import de.rendavia.mticket.view.viewtypes.content.VisibleIfAlways;
import de.rendavia.mticket.view.viewtypes.content.VisibleIfCondition;
import de.rendavia.mticket.view.viewtypes.content.VisibleIfNever;

import java.lang.reflect.Type;

/**
 * Handles deserialization of view visibility constraints.
 *
 * @see VisibleIf
 */
public class VisibleIfDeserializer implements JsonDeserializer<VisibleIf> {

    // TAG for logging.
    private static final String TAG = "VisibleIfDeserializer";
    /**
     * Key field name of the pattern within json. Value should
     * be a regular expression in PHP style (starting and ending with a delimiter).
     *
     * @see RegexFormatter#createPatternFromPHP(String)
     */
    public static final String FIELD_PATTERN = "pattern";
    /**
     * Name of the field that should equal the pattern.
     */
    public static final String FIELD_EQUAL_TO_FIELD = "field";
    // the parent ViewType.
    private ViewType mViewType;

    /**
     * Instantiate a new deserializer for the given {@link ViewType}.
     *
     * @param viewType can not be {@code null}
     */
    public VisibleIfDeserializer(final ViewType viewType) {
        if (viewType == null) {
            throw new IllegalArgumentException("viewType can not be null");
        }
        mViewType = viewType;
    }

    /**
     * Maps the "type" string to a visibility rule. A missing or non-primitive "type", an unknown
     * type, or a non-object element all yield null.
     */
    @Override
    public VisibleIf deserialize(final JsonElement json, final Type typeOfT,
                                 final JsonDeserializationContext context) {
        if (json.isJsonObject()) {
            final JsonObject jObject = (JsonObject) json;
            if (jObject.has("type") && jObject.get("type").isJsonPrimitive()) {
                final String type = jObject.get("type").getAsString();
                if ("always".equals(type)) {
                    return new VisibleIfAlways(mViewType);
                } else if ("never".equals(type)) {
                    return new VisibleIfNever(mViewType);
                } else if ("on_demand".equals(type)) {
                    // "on_demand" creates no new object. The view type's own on-demand instance is
                    // returned, so it is shared with the ViewType.
                    return mViewType.getVisibleIfOnDemand();
                } else if ("condition".equals(type)) {
                    // A "condition" entry needs both "pattern" and "field". If either is missing,
                    // get returns null and the getAsString call throws.
                    final String pattern = jObject.get(FIELD_PATTERN).getAsString();
                    final String equalTo = jObject.get(FIELD_EQUAL_TO_FIELD).getAsString();
                    // The pattern is converted from the delimited PHP form before the condition is
                    // built.
                    return new VisibleIfCondition(mViewType, RegexFormatter.createPatternFromPHP(pattern), equalTo);
                } else {
                    // Unknown types are only logged. Execution falls through to the null return
                    // below.
                    LogCat.e(TAG, "deserialize: unkown type=" + type);
                }
            }
        }
        return null;
    }

}
