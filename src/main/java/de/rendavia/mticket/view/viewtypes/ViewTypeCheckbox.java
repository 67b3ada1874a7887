/*
 * Backs a form field with a checkbox whose value is kept as the text "true" or "false".
 * onCreateView inflates the layout, builds the CheckboxViewHolder held in mCheckboxHolder and
 * applies the model's "checked" entry. Clicks flip the value through setValue, and updateView
 * pushes values back into the widget or shows an error. A required field gets a RequiredValidator
 * that treats an unchecked box as empty, and the checked state survives saved instance state under
 * a class-derived key. Several methods use mCheckboxHolder without a null check, so they rely on
 * onCreateView having run first.
 */
package de.rendavia.mticket.view.viewtypes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.viewholder.CheckboxViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeCheckbox extends ViewType {

    /**
     * Key is built from this class's name, so renaming or moving it changes the saved-state
     * key and drops restored values.
     */
    private static final String TAG_IS_CHECKED = ViewTypeCheckbox.class.getName() + ".IS_CHECKED";
    /**
     * Assigned only in onCreateView and returned by getViewHolder, so the null check in
     * setViewEnabled tests this field.
     */
    private CheckboxViewHolder mCheckboxHolder;

    public ViewTypeCheckbox(final LayoutFieldView view) {
        super(view);
        addCheckboxValidator();
    }

    private void addCheckboxValidator() {
        // The checkbox message is added only when no RequiredValidator exists yet, so a field
        // never gets a second required check and an existing one keeps its own message.
        if (isRequired() && getValidators().getValidatorIndexByClass(RequiredValidator.class) < 0) {
            String errorMessage = getContext().getString(R.string.validator_checkbox);
            getValidators().add(new RequiredValidator(this, errorMessage));
        }
    }

    public boolean isChecked() {
        // Reads the widget rather than the stored value text, so the view must exist.
        return mCheckboxHolder.isChecked();
    }

    @Override
    public boolean isEmpty(boolean isValidateValue) {
        // While a candidate value is validated the field never counts as empty, so the required
        // check cannot fail then.
        if (isValidateValue) {
            return false;
        }
        // Boolean.parseBoolean gives true only for "true" in any case and false for null, so
        // "false", a missing value or any other text counts as empty.
        return !Boolean.parseBoolean(getValueToValidate(isValidateValue));
    }

    @Override
    public void putJsonValue(final JsonObject block, final boolean ignoreLocalErrors, final boolean forFavourite) {
        // Sends the widget state as a JSON boolean whatever ignoreLocalErrors and forFavourite
        // say.
        addPropertyToRequestBlock(block, isChecked());
    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    @Override
    protected void onViewClick(final ViewHolder viewHolder) {
        // Any shown error is cleared before the toggle.
        resetError();
        // The new value is the negation of the widget state, so a checked box yields "false".
        setValue(String.valueOf(!isChecked())); // update value from view
    }

    @Override
    public void resetError() {
        super.resetError();

        getViewHolder().setErrorVisibility(View.GONE);
        // Resets the label to the theme's primary text colour.
        mCheckboxHolder.setLabelTextColor(EosViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
    }

    @Override
    public void restoreInstanceState(final Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        final String tag = getStateTag(ViewTypeCheckbox.class, TAG_IS_CHECKED);
        // Bundle.getBoolean returns false for a missing key, so an absent entry restores an
        // unchecked box.
        final boolean isChecked = savedInstanceState.getBoolean(tag);
        setCurrentValue(String.valueOf(isChecked));
        // ID_VALUE pushes the value into the checkbox; setCurrentValue alone would leave the
        // widget unchanged.
        updateView(getViewHolder(), String.valueOf(isChecked), ID_VALUE);
    }

    @Override
    public void saveInstanceState(final Bundle savedInstanceState) {
        super.saveInstanceState(savedInstanceState);

        final String tag = getStateTag(ViewTypeCheckbox.class, TAG_IS_CHECKED);
        // Written under the same tag that restoreInstanceState reads.
        savedInstanceState.putBoolean(tag, isChecked());
    }

    protected void setInitalState() {
        // Only an explicit "checked" entry sets the initial state; without it the widget keeps its
        // layout default.
        if (getModel().getContent().has("checked")) {
            boolean checked = getModel().getContent().get("checked").getAsBoolean();
            setValue(String.valueOf(checked));
        }
    }

    @Override
    public void setViewEnabled(final boolean enabled) {
        super.setViewEnabled(enabled);

        // getViewHolder returns mCheckboxHolder, so the widget is skipped while the view has not
        // been created.
        if (getViewHolder() != null) {
            mCheckboxHolder.setEnabled(enabled);
        }
    }

    @Override
    protected void updateView(final ViewHolder viewHolder, final String value, final int tag) {
        // ID_VALUE sets the checked state, ID_ERROR shows value as error text; an empty ID_VALUE
        // value leaves the widget unchanged.
        if (tag == ID_VALUE && value != null && value.length() > 0) {
            // Any text other than "true" in any case leaves the box unchecked.
            mCheckboxHolder.setChecked(Boolean.parseBoolean(value));
        } else if (tag == ID_ERROR) {
            viewHolder.setErrorVisibility(View.VISIBLE);
            viewHolder.setErrorText(value);
        }
    }

    @Override
    public void initValue() {
        // nothing to init here
    }

    @Override
    public CheckboxViewHolder getViewHolder() {
        return mCheckboxHolder;
    }

    // region Creating view

    @Override
    protected CheckboxViewHolder onCreateView(final LayoutInflater inflater, final BaseLayoutField model) {
        // Inflated without attaching to the field view; attaching is left to the caller.
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.tickeos_layoutfield_checkbox, getFieldView(), false);
        mCheckboxHolder = new CheckboxViewHolder(itemView, this);
        mCheckboxHolder.setLabelText(model.getLabel());
        // Runs only after mCheckboxHolder is assigned and labelled, so the initial value lands on
        // a fully built holder.
        setInitalState();
        return mCheckboxHolder;
    }

    // endregion
}
