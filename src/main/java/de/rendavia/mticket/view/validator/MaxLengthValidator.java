/*
 * Fails a field whose text is longer than a fixed maximum, counting chars as String.length does; a
 * null value passes.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.viewtypes.ViewType;

public class MaxLengthValidator extends Validator {
    private static final String TAG = "MaxLengthValidator";
    private final int mMaxLength;

    public MaxLengthValidator(ViewType viewType, String errorMessage, int maxLength) {
        super(viewType, errorMessage);
        this.mMaxLength = maxLength;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        // A limit below 1 is logged and the check passes for any input. Example: limit 5 passes
        // "abcde" and fails "abcdef".
        if (mMaxLength < 1) {
            LogCat.e(TAG, "MaxLengthValidator has a invalid max length \"" + mMaxLength
                    + "\". The value should be 1 or greater");
            return true; // invalid validator
        }
        String valueToValidate = viewType.getValueToValidate(isValidateValue);
        if (valueToValidate == null) {
            return true;
        }
        return valueToValidate.length() <= mMaxLength;
    }
}
