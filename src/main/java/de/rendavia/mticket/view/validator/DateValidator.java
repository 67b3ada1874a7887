/*
 * Base for validators that judge a field's text as a date: onValidate reads the value, parses it
 * and hands the resulting Date to the subclass's validateInputDate, which compares it with the
 * stored validation date. Subclasses also report through isMin and isMax which kind of bound they
 * hold, and ValidatorList uses that to group them.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateValidator extends Validator{
    @SuppressWarnings("unused")
    private static final String TAG = "DateValidator";
    public static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat APP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Date mValidationDate;

    public DateValidator(ViewType viewType, String errorMessage, Date validationDate) {
        super(viewType, errorMessage);
        mValidationDate = validationDate;
    }

    public Date getValidationDate() {
        return mValidationDate;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        String inputDateStr = viewType.getValueToValidate(isValidateValue);
        if (inputDateStr == null) {
            return true;
        }

        // try to parse date from string
        Date inputDate;
        // Text like "2020-01-05" lacks the time part and fails the full pattern, then parses with
        // the date-only pattern as midnight in the default time zone.
        try {
            // app date format first, server date format as fallback
            inputDate = APP_DATE_FORMAT.parse(inputDateStr);
        } catch (ParseException e) {
            try {
                inputDate = SERVER_DATE_FORMAT.parse(inputDateStr);
            } catch (ParseException e1) {
                inputDate = null;
            }
        }

        // date not parsable - nothing to validate
        if (inputDate == null) {
            // A null or unparsable value counts as valid, so these validators only judge text that
            // reads as a date.
            return true;
        }
        return validateInputDate(inputDate);
    }

    public abstract boolean isMax();

    public abstract boolean isMin();

    protected abstract boolean validateInputDate(Date inputDate);
}
