/*
 * Makes a field required when another field of the same block, named at construction, has text in
 * which the pattern is found.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.regex.Pattern;

public class RequiredIfValidator extends Validator {
    Pattern mPattern;
    private final String mEqualFieldName;

    public RequiredIfValidator(ViewType viewType, String errorMessage, Pattern pattern, String equalFieldName) {
        super(viewType, errorMessage);
        this.mPattern = pattern;
        this.mEqualFieldName = equalFieldName;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        String thisValue = viewType.getValueToValidate(isValidateValue);
        // Any non-null value, even an empty string, meets the requirement without looking at the
        // other field.
        if (thisValue != null) {
            // this field has a value, so the requirement is fulfilled
            return true;
        }
        // If the block has no field of that name, the check fails.
        LayoutFieldView equalFieldView = viewType.getFieldView().getBlock().getFieldByName(mEqualFieldName);
        if (equalFieldView!=null){
            String equalFieldValue = equalFieldView.getViewType().getValueToValidate(isValidateValue);
            if (equalFieldValue == null) {
                equalFieldValue = "";
            }
            // find() looks for the pattern anywhere in the other value; a missing value is
            // searched as empty text.
            return !mPattern.matcher(equalFieldValue).find();
        }
        return false;
    }

}
