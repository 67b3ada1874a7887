/*
 * Parses the field's text as an int and fails it when the number is below an inclusive minimum; a
 * null value passes.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * Validator for the "min_value" JSON tag.
 *
 */
public class MinValueValidator extends Validator {

    private final int mMinvalue;

    public MinValueValidator(ViewType viewType, String errorMessage, int minValue) {
        super(viewType, errorMessage);
        this.mMinvalue = minValue;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        boolean validValue = true;
        String valueToValidate = viewType.getValueToValidate(isValidateValue);
        if (valueToValidate == null) {
            return true;
        }

        // With minimum 10, "9" fails, "10" passes, and "abc", "" or a number beyond the int range
        // fail as non-numbers.
        try {
            int minValueToValidate = Integer.valueOf(valueToValidate);
            validValue = minValueToValidate >= mMinvalue;
        } catch (NumberFormatException e) {
            // a value that is not a number is invalid
            validValue = false;
        }
        return validValue;
    }
}
