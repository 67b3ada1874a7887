/*
 * Checks a field's text against a regular expression that must match the whole value; null or
 * empty text passes without matching.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.regex.Pattern;

/**
 *
 * Validate with a regular expression.
 */
public class RegexValidator extends Validator {

    private Pattern mPattern;

    public RegexValidator(final ViewType type, final String errorMsg, final Pattern pattern) {
        super(type, errorMsg);
        this.mPattern = pattern;
    }

    @Override
    public boolean onValidate(final ViewType type, boolean isValidateValue) {
        String valueToValidate = type.getValueToValidate(isValidateValue);
        if (valueToValidate == null || valueToValidate.length()==0) {
            return true; // don't validate empty fields
        }
        // matches() needs the entire text to fit: with the pattern \d+, "12a" fails although it
        // contains digits.
        return (mPattern.matcher(valueToValidate).matches());
    }
}
