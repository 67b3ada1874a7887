package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.viewtypes.IViewTypePersonalizationSwitch;
import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * This validator checks if the input of a field is required. A field with this validator is
 * invalid if the personalization switch of its block is enabled and the field is empty.
 *
 */
public class RequiredForOthersValidator extends Validator {

    public static final String TAG = "RequiredForOthersValidator";

    public RequiredForOthersValidator(ViewType type, String errorMsg) {
        super(type, errorMsg);
    }

    @Override
    public boolean onValidate(ViewType viewType, boolean isValidateValue) {
        // Passes while a candidate value is checked (setValue); the rule is enforced on the stored
        // value in hasLocalErrors.
        if (isValidateValue) {
            return true;
        }
        // Checks this validator's own view type, not the viewType argument.
        IViewTypePersonalizationSwitch switchViewType = getViewType().getFieldView().getBlock().getPersoSwitch();
        if (switchViewType == null) {
            LogCat.e(TAG, "could not find switch");
            return true;
        }

        // Check if switch is activated and fields is required for other persons
        return !(switchViewType.isPersonalized() && getViewType().isEmpty(isValidateValue));
    }
}
