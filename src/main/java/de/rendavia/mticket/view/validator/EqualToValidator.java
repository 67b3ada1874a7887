package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * This class provides validation between two fields.
 */
public class EqualToValidator extends Validator {
    @SuppressWarnings("unused")
    private static final String TAG = "EqualToValidator";
    private final String mEqualFieldName;

    public EqualToValidator(ViewType viewType, String errorMessage, String equalFieldName) {
        super(viewType, errorMessage);
        this.mEqualFieldName = equalFieldName;
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        // The other field is looked up by name in the same block. If it is not found, the check
        // fails.
        LayoutFieldView equalFieldView = viewType.getFieldView().getBlock().getFieldByName(mEqualFieldName);
        if (equalFieldView!=null){
            // Null on either side is treated as the empty string, so an empty field equals a
            // missing value. Only this field reads the candidate value when isValidateValue is set.
            String equalText = viewType.getValueToValidate(isValidateValue);
            if (equalText == null) {
                equalText = "";
            }
            String compareText = equalFieldView.getViewType().getValueToValidate(false);
            if (compareText == null) {
                compareText = "";
            }
            return (equalText.equals(compareText));
        }
        return false;
    }
}
