/*
 * Fails a field when its view type reports it as empty, leaving what empty means, and the role of
 * isValidateValue, to ViewType.isEmpty.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

public class RequiredValidator extends Validator {

    public RequiredValidator(ViewType type, String errorMsg) {
        super(type, errorMsg);
    }

    @Override
    public boolean onValidate(ViewType type, boolean isValidateValue) {
        return !type.isEmpty(isValidateValue);
    }
}
