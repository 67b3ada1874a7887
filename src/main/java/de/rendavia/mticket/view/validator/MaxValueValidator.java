/*
 * Parses the field's text as an int and fails it when the number is above an inclusive maximum; a
 * null value passes.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * Validator for the "max_value" JSON tag.
 *
 */
public class MaxValueValidator extends Validator {

    private final int mMaxValue;

    public MaxValueValidator(ViewType viewType, String errorMessage, int maxValue) {
        super(viewType, errorMessage);
        mMaxValue = maxValue;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        boolean validValue = true;
        String valueToValidate = viewType.getValueToValidate(isValidateValue);
        if (valueToValidate == null) {
            return true;
        }

        // Integer.valueOf accepts only a plain decimal that may be signed and must fit an int, so
        // an empty string, " 5" or "5.0" fail as non-numbers.
        try {
            int maxValueToValidate = Integer.valueOf(valueToValidate);
            validValue = maxValueToValidate <= mMaxValue;
        } catch (NumberFormatException e) {
            // a value that is not a number is invalid
            validValue = false;
        }
        return validValue;
    }
}
