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
    public boolean onValidate(ViewType viewType, boolean bShowError) {
        // Passes whenever errors are being shown, so this rule only takes effect in silent
        // validation passes.
        if (bShowError) {
            return true;
        }
        // Checks this validator's own view type, not the viewType argument.
        IViewTypePersonalizationSwitch switchViewType = getViewType().getFieldView().getBlock().getPersoSwitch();
        if (switchViewType == null) {
            LogCat.e(TAG, "could not find switch");
            return true;
        }

        // Check if switch is activated and fields is required for other persons
        return !(switchViewType.isPersonalized() && getViewType().isEmpty(bShowError));
    }
}
