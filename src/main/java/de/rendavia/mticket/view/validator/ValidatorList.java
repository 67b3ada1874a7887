/*
 * An ArrayList of a field's validators that runs them in insertion order, stops at the first
 * failure and keeps that validator's message for display. Lookup helpers find validators by exact
 * class, by name, or by supertype through isAssignableFrom. filterAndOrderDateValidators sorts
 * date bounds of one kind. reset clears both the stored message and every validator's error flag.
 */
package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class manages and aggregates the validators of an input field.
 *
 */
public class ValidatorList extends ArrayList<Validator> {

    private static final long serialVersionUID = -5404784540318075538L;
    private static final String TAG = "ValidatorList";
    private static final String VALUE_PLACEHOLDER = "%value%";

    /**
     * Set by validateInput when a validator fails; a later passing run leaves it unchanged, and
     * only reset or setErrorMessage replace it.
     */
    private String mValidatorErrorMessage;

    /**
     * Returns the first validator whose class equals validatorType, or null.
     */
    public <T extends Validator> T getValidatorByClass(Class<T> validatorType) {
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            // Exact class match: asking for DateValidator.class finds nothing, because that class
            // is abstract and only its subclasses have instances.
            if (validator.getClass().equals(validatorType)) {
                return (T) validator;
            }
        }
        return null;
    }

    public <T extends Validator> T getValidatorByName(String validatorName) {
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            // validatorName must not be null; validators built without a name have a null name and
            // never match.
            if (validatorName.equals(validator.getName())) {
                return (T) validator;
            }
        }
        return null;
    }

    /**
     * @param viewType
     *            view type for which the validator checks its value
     *
     * @return error message of the last invalid validator
     */
    public String getValidatorErrorMessage(ViewType viewType) {
        if (mValidatorErrorMessage != null) {
            // The placeholder is replaced with the value read with true and the result is stored
            // back, so later calls return the already filled text. Example: "%value% is too long"
            // with "abcdef" becomes "abcdef is too long".
            if (mValidatorErrorMessage.contains(VALUE_PLACEHOLDER)) {
                String value = viewType.getValueToValidate(true);
                if (value == null) {
                    value = "";
                }
                mValidatorErrorMessage = mValidatorErrorMessage.replace(VALUE_PLACEHOLDER, value);
            }
        }
        return mValidatorErrorMessage;
    }

    public int getValidatorIndexByClass(Class<? extends Validator> validatorClass) {
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            if (validator.getClass().equals(validatorClass)) {
                return i;
            }
        }
        return -1;
    }

    public <T extends Validator> List<T> getValidatorListByClass(final Class<T> validClass) {
        final List<T> validators = new ArrayList<T>();
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            LogCat.v(TAG, "valiClass =" + validator.getClass());
            // Subclasses match too, so DateValidator.class returns every absolute and relative
            // date validator.
            if (validClass.isAssignableFrom(validator.getClass())) {
                validators.add((T) validator);
                LogCat.i(TAG, "isInstance = true");
            }
        }
        return validators;
    }

    /**
     * Returns true if any validator has an validation error.
     *
     * @return true if any validator has an validation error.
     */
    public boolean hasValidationError() {
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            if (validator.hasError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reset the error and error values of all validators
     */
    public void reset() {
        setErrorMessage(null);
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            validator.setHasError(false);
        }
    }

    public void setErrorMessage(String errorMessage) {
        this.mValidatorErrorMessage = errorMessage;
    }

    public boolean validateInput(ViewType viewType, boolean isValidateValue) {
        for (int i = 0; i < this.size(); i++) {
            Validator validator = this.get(i);
            // Validators after the first failing one are not run, so their hasError flags keep
            // their earlier state.
            if (!validator.isValid(viewType, isValidateValue)) {
                setErrorMessage(validator.getErrorMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list sorted ascending by validation date. For min bounds of 2000 and 2005, the
     * last one, 2005, is the one that binds; for max bounds, the first one binds.
     */
    public static List<DateValidator> filterAndOrderDateValidators(List<DateValidator> dateValidators, boolean min) {
        ArrayList<DateValidator> dateList = new ArrayList<DateValidator>(dateValidators.size());
        // A validator that is neither min nor max is left out of both lists.
        for (DateValidator validator : dateValidators) {
            // keep only min or only max validators
            if (min && validator.isMin()) {
                dateList.add(validator);
            }

            if (!min && validator.isMax()) {
                dateList.add(validator);
            }
        }

        // sort Validators
        Collections.sort(dateList, new DateValidatorComperator());

        return dateList;
    }
}
