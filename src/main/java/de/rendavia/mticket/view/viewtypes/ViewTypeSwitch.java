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
import de.rendavia.mticket.view.viewholder.SwitchViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

/**
 * View type showing a labelled switch.<br>
 * A click toggles the checked state.
 */
public class ViewTypeSwitch extends ViewType {

    /**
     * Key used to generate a state tag specific to this class.<br>
     * It saves the current checked state.
     */
    private static final String TAG_IS_CHECKED = ViewTypeSwitch.class.getName() + ".TAG_IS_CHECKED";

    private LayoutFieldView view;
    private SwitchViewHolder switchViewHolder;

    public ViewTypeSwitch(LayoutFieldView fieldView) {
        super(fieldView);
        view = fieldView;
        // Runs in the constructor, before the view holder exists. Only the validator list and
        // context are used here.
        addCheckboxValidator();


    }


    /**
     * Adds validator to switch layoutFieldView
     */
    private void addCheckboxValidator() {
        if (isRequired()) {
            // only add the required validator if none is present yet
            int validatorIndex = getValidators().getValidatorIndexByClass(RequiredValidator.class);
            // Skipped if a RequiredValidator is already present, so the same required message is
            // never added twice.
            if (validatorIndex < 0) {
                final String message = getContext().getString(R.string.validator_checkbox);
                getValidators().add(new RequiredValidator(this, message));
            }
        }
    }

    public boolean isChecked() {
        // Valid only after onCreateView has built the holder; before that this throws
        // NullPointerException.
        return switchViewHolder.isChecked();
    }

    @Override
    public boolean isEmpty(boolean isValidateValue) {
        // while a candidate value is validated the switch is never considered empty
        if (isValidateValue) {
            return false;
        } else {
            // Otherwise a switch counts as empty when unchecked, which lets a required
            // switch demand being turned on.
            return !Boolean.valueOf(getValueToValidate(isValidateValue));
        }
    }


    @Override
    protected void onViewClick(ViewHolder holder) {
        resetError();
        // Toggling goes through setValue so subclasses such as the personalization switch can
        // react to the change.
        setValue(String.valueOf(!isChecked()));
    }


    /**
     * If you override this method make sure to call addPropertyToRequestBlock(requestBlock, String.valueOf(isChecked()));
     *
     * @param ignoreLocalErrors true if fields with local errors are included as well
     * @param forFavourite true if the values are put for saving as a favourite
     */
    @Override
    public void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite) {

        // ensures the current state is sent
        addPropertyToRequestBlock(requestBlock, String.valueOf(isChecked()));

    }

    @Override
    public void resetError()
    {
        super.resetError();
        getViewHolder().setErrorVisibility(View.GONE);
        switchViewHolder.setLabelTextColor(EosViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        final boolean isChecked = savedInstanceState
                .getBoolean(getStateTag(ViewTypeSwitch.class, TAG_IS_CHECKED));

        // A missing key reads as false, so restoring without a saved state leaves the switch
        // unchecked.
        setCurrentValue(String.valueOf(isChecked));
        updateView(getViewHolder(), String.valueOf(isChecked), ID_VALUE);

    }



    @Override
    public void saveInstanceState(Bundle savedInstanceState) {
        super.saveInstanceState(savedInstanceState);
        savedInstanceState
                .putBoolean(getStateTag(ViewTypeSwitch.class, TAG_IS_CHECKED), switchViewHolder.isChecked());
    }

    protected void setInitalState() {
        // The initial state comes from "checked" in the content. If it is absent the switch keeps
        // the layout default.
        if (getModel().getContent().has("checked")) {
            boolean check = getModel().getContent().get("checked").getAsBoolean();
            setValue(String.valueOf(check));
        }
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
        // The enabled state is skipped until the holder exists; later updates reach it through
        // setViewEnabled.
        if (getViewHolder() != null) {
            switchViewHolder.setEnabled(enabled);
        }
    }


    @Override
    public void initValue() {
    }

    @Override
    protected void updateView(ViewHolder viewHolder, String displayValue, int tag) {
        // An empty or null display value leaves the switch unchanged instead of parsing to false.
        if (tag == ID_VALUE && displayValue != null && displayValue.length() > 0) {
            // Set current displayValue
            final boolean isChecked = Boolean.parseBoolean(displayValue);
            switchViewHolder.setChecked(isChecked);
        } else if (tag == ID_ERROR) {
            viewHolder.setErrorVisibility(View.VISIBLE);
            viewHolder.setErrorText(displayValue);
        }
    }

    @Override
    public boolean isFocusable() {
        return false;
    }


    @Override
    public SwitchViewHolder getViewHolder()
    {
        return switchViewHolder;
    }

    @Override
    protected SwitchViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField field) {

        final LinearLayout rootView = (LinearLayout) layoutInflater
                .inflate(R.layout.tickeos_layoutfield_switch, getFieldView(),
                        false);
        switchViewHolder = new SwitchViewHolder(rootView, this);
        switchViewHolder.setLabelText(field.getLabel());
        // Runs after the holder is assigned because setInitalState writes through it.
        setInitalState();

        return switchViewHolder;
    }
}
