/*
 * Fails non-empty text shorter than a fixed minimum; null or empty text passes whatever the limit.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.viewtypes.ViewType;

public class MinLengthValidator extends Validator {
    private static final String TAG = "MinLengthValidator";
    private final int mMinLength;

    public MinLengthValidator(ViewType viewType, String errorMessage, int minLength) {
        super(viewType, errorMessage);
        this.mMinLength = minLength;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        // A negative limit is logged and the check passes for any input; a limit of 0 also passes
        // everything.
        if (mMinLength < 0) {
            LogCat.e(TAG, "MinLengthValidator has a invalid min length \"" + mMinLength
                    + "\". The value should be 0 or greater.");
            return true; // invalid validator
        }
        String valueToValidate = viewType.getValueToValidate(isValidateValue);
        // Example: with limit 3, "ab" fails while "" passes.
        if (valueToValidate == null || valueToValidate.length() == 0) {
            return true;
        }
        return mMinLength <= valueToValidate.length();
    }
}
