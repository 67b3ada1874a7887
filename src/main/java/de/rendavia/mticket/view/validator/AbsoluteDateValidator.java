/*
 * Checks a parsed input date against a fixed date given at construction, as a lower bound when the
 * type string is "min_date" and as an upper bound when it is "max_date".
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.Date;

/**
 * Implements a real date validation without calculated relative date
 *
 */
public class AbsoluteDateValidator extends DateValidator {
    public static final String TYPE_MAX_DATE = "max_date";
    public static final String TYPE_MIN_DATE = "min_date";

    private String mType;

    public AbsoluteDateValidator(ViewType viewType, String type, String errorMessage, Date validationDate) {
        super(viewType, errorMessage, validationDate);
        mType = type;
    }

    @Override
    public boolean isMax() {
        return TYPE_MAX_DATE.equals(mType);
    }

    @Override
    public boolean isMin() {
        return TYPE_MIN_DATE.equals(mType);
    }

    @Override
    protected boolean validateInputDate(Date inputDate) {
        // Both bounds are inclusive and compared in milliseconds; a type that is neither min nor
        // max lets every date pass.
        if (isMin()) {
            return getValidationDate().getTime() <= inputDate.getTime();
        } else if (isMax()) {
            return getValidationDate().getTime() >= inputDate.getTime();
        }
        return true;
    }
}
