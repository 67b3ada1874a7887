/*
 * Builds Validator objects from a JSON array of validator descriptions. Each description is a JSON
 * object whose "type" value selects the validator class and whose other keys supply its message
 * and parameters. The TYPE_ constants are the accepted type values and the FIELD_ constants are
 * the keys read for them. Several keys are shared between types. Every validator receives the
 * ViewType owner passed in, and the returned list keeps the order of the source array.
 */
package de.rendavia.mticket.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.view.validator.AbsoluteDateValidator;
import de.rendavia.mticket.view.validator.DateValidator;
import de.rendavia.mticket.view.validator.EqualToValidator;
import de.rendavia.mticket.view.validator.MaxLengthValidator;
import de.rendavia.mticket.view.validator.MaxValueValidator;
import de.rendavia.mticket.view.validator.MinLengthValidator;
import de.rendavia.mticket.view.validator.MinValueValidator;
import de.rendavia.mticket.view.validator.RegexValidator;
import de.rendavia.mticket.view.validator.RelativeDateValidator;
import de.rendavia.mticket.view.validator.RequiredForOthersValidator;
import de.rendavia.mticket.view.validator.RequiredIfValidator;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValidatorDeserializer {

    public static final String TAG = ValidatorDeserializer.class.getSimpleName();

    public static final String TYPE_REQUIRED = "required";
    public static final String TYPE_REQUIRED_FOR_OTHERS = "required_for_others";
    public static final String TYPE_REQUIRED_IF = "required_if";
    public static final String TYPE_REGEXP = "regexp";
    public static final String TYPE_MAX_LENGTH = "max_length";
    public static final String TYPE_MIN_LENGTH = "min_length";
    public static final String TYPE_MAX = "max";
    public static final String TYPE_MIN = "min";
    public static final String TYPE_MAX_DATE = "max_date";
    public static final String TYPE_MIN_DATE = "min_date";
    public static final String TYPE_MAX_RELATIVE_DATE = "max_relative_date";
    public static final String TYPE_MIN_RELATIVE_DATE = "min_relative_date";
    public static final String TYPE_EQUAL_TO_FIELD = "equal_to_field";

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_PATTERN = "pattern";
    public static final String FIELD_MAX_LENGTH = "max_length";
    public static final String FIELD_MIN_LENGTH = "min_length";
    /**
     * Key for the upper numeric limit of a max entry and for the date string of a max_date entry;
     * FIELD_MIN plays the same double role for min and min_date.
     */
    public static final String FIELD_MAX = "max";
    public static final String FIELD_MIN = "min";
    public static final String FIELD_MAX_RELATIVE = "max_relative";
    public static final String FIELD_MIN_RELATIVE = "min_relative";

    /**
     * Read by both equal_to_field and required_if entries to name the other field.
     */
    public static final String FIELD_EQUAL_TO_FIELD = "field";

    public static List<Validator> createValidators(ViewType owner, JsonArray source) {
        // Sized for the whole source array, but entries without a type add nothing, so the result
        // can be shorter.
        ArrayList<Validator> validators = new ArrayList<>(source.size());
        for (JsonElement element : source) {
            // Every element must be a JSON object; Gson's getAsJsonObject throws
            // IllegalStateException for anything else, and that exception is not caught here.
            JsonObject validatorObject = element.getAsJsonObject();
            try {
                // Entries whose type GsonUtils.isNull reports as null are skipped silently instead
                // of failing the whole list.
                String type = GsonUtils.isNull(validatorObject.get(FIELD_TYPE)) ? null : validatorObject.get(FIELD_TYPE).getAsString();
                if (type != null) {
                    // Every typed entry must carry a message string, read before the type is
                    // dispatched.
                    String message = validatorObject.get(FIELD_MESSAGE).getAsString();
                    if (TYPE_REQUIRED.equals(type)) {
                        validators.add(new RequiredValidator(owner, message));
                    } else if (TYPE_REQUIRED_FOR_OTHERS.equals(type)) {
                        validators.add(new RequiredForOthersValidator(owner, message));
                    } else if (TYPE_REQUIRED_IF.equals(type)) {
                        String patternRaw = validatorObject.get(FIELD_PATTERN).getAsString();
                        String field = validatorObject.get(FIELD_EQUAL_TO_FIELD).getAsString();
                        // required_if takes a pattern and the name of the other field; its pattern
                        // goes through RegexFormatter.createPatternFromPHP just like the one for
                        // regexp.
                        validators.add(new RequiredIfValidator(owner, message, RegexFormatter.createPatternFromPHP(patternRaw), field));
                    } else if (TYPE_REGEXP.equals(type)) {
                        String patternRaw = validatorObject.get(FIELD_PATTERN).getAsString();
                        validators.add(new RegexValidator(owner, message, RegexFormatter.createPatternFromPHP(patternRaw)));
                    } else if (TYPE_MIN_LENGTH.equals(type)) {
                        // The length key has the same name as the type, e.g. "min_length".
                        int value = validatorObject.get(FIELD_MIN_LENGTH).getAsInt();
                        validators.add(new MinLengthValidator(owner, message, value));
                    } else if (TYPE_MAX_LENGTH.equals(type)) {
                        // e.g. {"type": "max_length", "message": "Too long", "max_length": 20}
                        // yields a MaxLengthValidator with limit 20.
                        int value = validatorObject.get(FIELD_MAX_LENGTH).getAsInt();
                        validators.add(new MaxLengthValidator(owner, message, value));
                    } else if (TYPE_MIN.equals(type)) {
                        // Numeric limits are read with getAsInt, so a fractional limit such as 9.5
                        // becomes 9.
                        int value = validatorObject.get(FIELD_MIN).getAsInt();
                        validators.add(new MinValueValidator(owner, message, value));
                    } else if (TYPE_MAX.equals(type)) {
                        int value = validatorObject.get(FIELD_MAX).getAsInt();
                        validators.add(new MaxValueValidator(owner, message, value));
                    } else if (TYPE_MIN_DATE.equals(type)) {
                        String value = validatorObject.get(FIELD_MIN).getAsString();
                        // SERVER_DATE_FORMAT.parse throws ParseException for a string it cannot
                        // read; the catch below turns that into a JsonParseException.
                        Date minDate = DateValidator.SERVER_DATE_FORMAT.parse(value);
                        // Min and max date build the same class with the same kinds of arguments,
                        // so the type string passed along is the only thing telling the two cases
                        // apart.
                        validators.add(new AbsoluteDateValidator(owner, type, message, minDate));
                    } else if (TYPE_MAX_DATE.equals(type)) {
                        String value = validatorObject.get(FIELD_MAX).getAsString();
                        Date maxDate = DateValidator.SERVER_DATE_FORMAT.parse(value);
                        validators.add(new AbsoluteDateValidator(owner, type, message, maxDate));
                    } else if (TYPE_MIN_RELATIVE_DATE.equals(type)) {
                        int value = validatorObject.get(FIELD_MIN_RELATIVE).getAsInt();
                        // Relative limits are plain integers read from their own keys,
                        // min_relative and max_relative, and again the type string separates min
                        // from max.
                        validators.add(new RelativeDateValidator(owner, type, message, value));
                    } else if (TYPE_MAX_RELATIVE_DATE.equals(type)) {
                        int value = validatorObject.get(FIELD_MAX_RELATIVE).getAsInt();
                        validators.add(new RelativeDateValidator(owner, type, message, value));
                    } else if (TYPE_EQUAL_TO_FIELD.equals(type)) {
                        String field = validatorObject.get(FIELD_EQUAL_TO_FIELD).getAsString();
                        validators.add(new EqualToValidator(owner, message, field));
                    } else {
                        // An unknown type aborts the whole list instead of skipping the entry,
                        // e.g. {"type": "email"} makes the call throw.
                        throw new JsonParseException("unknown Validator type: " + type);
                    }
                }
            } catch (ParseException e) {
                // Only date parse failures are wrapped here; the JsonParseException for an unknown
                // type and other runtime exceptions from missing keys or wrong value kinds pass
                // through unchanged.
                throw new JsonParseException(e);
            }
        }
        return validators;
    }

}
