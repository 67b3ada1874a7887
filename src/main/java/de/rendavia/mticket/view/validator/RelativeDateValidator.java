/*
 * A date bound computed from the current time shifted by a number of years, given as
 * "min_relative_date" or "max_relative_date". The constructor turns the offset into an absolute
 * date for the base class. It also fills the matching placeholder in the error message with that
 * date, formatted in the default locale's medium style.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RelativeDateValidator extends DateValidator{
    public static final String TYPE_MAX_RELATIVE = "max_relative_date";
    public static final String TYPE_MIN_RELATIVE = "min_relative_date";

    private static final String MSG_PLACEHOLDER_MIN = "%min%";
    private static final String MSG_PLACEHOLDER_MAX = "%max%";

    private String mType;

    public RelativeDateValidator(ViewType viewType, String type, String errorMessage, int yearOffset) {
        // Both static helpers run before the fields are set, and each computes its own date from
        // the clock at the moment it is called.
        super(viewType, formatMessage(type, errorMessage, yearOffset), relativeToAbsoluteDate(yearOffset));
        mType = type;
    }

    private static String formatMessage(String type, String message, int yearOffset) {
        Date date = relativeToAbsoluteDate(yearOffset);
        String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);

        // Only the placeholder of the validator's own kind is replaced; a "%max%" in a min message
        // stays as written.
        if (TYPE_MIN_RELATIVE.equals(type)) {
            return message.replace(MSG_PLACEHOLDER_MIN, dateStr);
        } else if (TYPE_MAX_RELATIVE.equals(type)) {
            return message.replace(MSG_PLACEHOLDER_MAX, dateStr);
        } else {
            return message;
        }
    }

    private static Date relativeToAbsoluteDate(int yearOffset) {
        Calendar cal = Calendar.getInstance();
        // Keeps the current time of day; for example, an offset of -18 gives this moment 18 years
        // ago.
        cal.add(Calendar.YEAR, yearOffset);
        return cal.getTime();
    }



    @Override
    public boolean isMax() {
        return TYPE_MAX_RELATIVE.equals(mType);
    }

    @Override
    public boolean isMin() {
        return TYPE_MIN_RELATIVE.equals(mType);
    }

    @Override
    protected boolean validateInputDate(Date inputDate) {
        if (isMin()) {
            return getValidationDate().getTime() <= inputDate.getTime();
        } else if (isMax()) {
            return getValidationDate().getTime() >= inputDate.getTime();
        }
        return true;
    }
}
