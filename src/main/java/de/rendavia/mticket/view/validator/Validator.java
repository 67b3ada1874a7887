package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * Abstract Validator class implements input validation
 *
 */
public abstract class Validator {
    private final String mName;
    private final ViewType mViewType;
    private String mMessage;
    private boolean mHasError = false;

    /**
     * The name is null when created through the two-argument constructor, so getValidatorByName
     * cannot find such validators.
     */
    public Validator(String name, ViewType viewType, String errorMessage) {
        this.mName = name;
        this.mViewType = viewType;
        this.mMessage = errorMessage;
    }

    public Validator(ViewType viewType, String errorMessage) {
        this(null, viewType, errorMessage);
    }

    /**
     * Implementation of the validation rule for a specific type. Subclasses should implement the
     * actual rule in this method, and return {@code true} if validation was successful or
     * {@code false} if the validation failed.
     *
     * @param viewType
     *            - view type to validate its input / content
     * @return {@code true} in case the validation was successful, {@code false} otherwise
     */
    public abstract boolean onValidate(ViewType viewType, boolean isValidateValue);

    /**
     * @return The error message which is to be shown if the validator failed.
     */
    public String getErrorMessage() {
        return mMessage;
    }

    /**
     * @return The name of the validation, according to which the validation was created.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The view type for this validator
     */
    public ViewType getViewType() {
        return mViewType;
    }

    /**
     * @return {@code true} in case the validator has failed,{@code false} otherwise
     */
    public boolean hasError() {
        return mHasError;
    }

    /**
     * Executes the validation for this validator.
     * The validation result (true means success) is returned.
     * Furthermore {@link #hasError()} can be used to determine if the validation was successful
     * if the return value is ignored.
     *
     * @param viewType
     *            - view type to validate its input / content
     * @return {@code true} if the validation was successful, {@code false} otherwise
     */
    public final boolean isValid(ViewType viewType, boolean isValidateValue) {
        // The flag is cleared first so a failure from an earlier run does not persist after a
        // passing run.
        setHasError(false);
        if (!onValidate(viewType, isValidateValue)) {
            setHasError(true);
            return false;
        }
        return true;
    }

    /**
     * Sets the message which is to be shown if the validator failed
     *
     * @param errorMessage
     *            to be shown if the validation failed
     */
    public void setErrorMessage(String errorMessage) {
        this.mMessage = errorMessage;
    }

    /**
     * Sets the flag which indicates if there was an error during the validation along with
     * {@link #hasError()}.
     *
     * @param bool
     *            indicates if there was an error during the validation
     */
    public void setHasError(boolean bool) {
        this.mHasError = bool;
    }
}
