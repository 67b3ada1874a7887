/*
 * Presents the choices read from the field model's "choices" JSON array in an alert dialog and
 * keeps the one the user picks in mSelectedChoice. getChoices builds the list lazily.
 * getChoiceByKey and getChoiceByValue check the current selection first and then scan that list. A
 * stored value string is either a key or key|field2Value: parseChoice splits it,
 * setChoiceByKeyString resolves it against the list, and getValue builds it again through
 * toValueString. Tapping an entry either selects it or, when the choice has a second field, opens
 * showField2Dialog, whose OK handler checks the input before it commits through setValueChoice.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.rendavia.mticket.view.viewtypes.content.Choice;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ViewTypeDialog supporting single choice with optional second argument for each choice option
 */
public class ViewTypeDialogSingleChoice extends ViewTypeAlertDialog {

    private static final String TAG = "ViewTypeDialogSingleChoice";

    /**
     * Separates a choice key from its second-field value in value strings; parseChoice splits at
     * the first occurrence only.
     */
    private static final String DELIMETER = "|";
    private static final String KEY_SINGLE_CHOICE = "choices";

    /**
     * Bundle key suffix under which saveInstanceState stores the selected choice's key and
     * restoreInstanceState reads it back.
     */
    private static final String TAG_CHOICE_KEY = ViewTypeDialogSingleChoice.class.getName() + ".TAG_CHOCIE_KEY";

    /**
     * Null until getChoices first builds it through createChoices; after that it is the cached
     * list.
     */
    private List<Choice> mChoices;
    /**
     * Current selection, or null when nothing is chosen; the lookup methods also check it first to
     * skip scanning the list.
     */
    private Choice mSelectedChoice;

    // Field2 Inputs:
    private EditText mField2Input;
    /**
     * View of the field2 dialog; it and the input and root views are replaced each time
     * showField2Dialog inflates a new layout.
     */
    private TextView mField2Error;
    private ViewGroup mField2RootView;

    public ViewTypeDialogSingleChoice(LayoutFieldView fieldView) {
        super(fieldView);

        // Runs after the superclass constructor, so the validators have to exist by then for a
        // RequiredValidator to be found.
        addChoosenValidator();
    }

    /**
     * Gives an existing RequiredValidator the generic field_required message when its own message
     * contains no graphic characters; does nothing when no such validator is registered.
     */
    private void addChoosenValidator() {
        int index = getValidators().getValidatorIndexByClass(RequiredValidator.class);
        if (index >= 0) {
            RequiredValidator validator = (RequiredValidator) getValidators().get(index);
            if (!StringUtils.isGraphic(validator.getErrorMessage()))
                validator.setErrorMessage(getContext().getString(R.string.field_required));
        }
    }

    /**
     * gets choice by given value
     * @param value value of choice
     * @return the first choice with the given value.
     */
    @Nullable
    private Choice getChoiceByValue(@Nullable final String value) {
        if (null == value) {
            return null;
        }

        // When two choices share a display value, the selected one is returned here rather than
        // the first one in the list.
        if (mSelectedChoice != null && mSelectedChoice.getValue().equals(value)) {
            return mSelectedChoice;
        }

        for (Choice choice : getChoices()) {
            if (choice.getValue().equals(value)) {
                return choice;
            }
        }
        return null;
    }

    /**
     * True when the key part of choiceString names a known choice; any second-field part is
     * ignored, e.g. "student|123" is valid if key "student" exists. choiceString must not be null,
     * because parseChoice calls indexOf on it.
     */
    private boolean isValidChoice(@NonNull final String choiceString) {
        return getChoiceByKey(parseChoice(choiceString).getKey()) != null;
    }

    /**
     * Splits at the first delimiter: "student|12345" gives key "student" and field value "12345",
     * "a|b|c" gives key "a" and "b|c", and "student" gives key "student" with a null field value.
     * The result only carries the parsed parts and is not an entry of the choice list.
     */
    @NonNull
    private static Choice parseChoice(@NonNull final String choiceString) {
        final int index = choiceString.indexOf(DELIMETER);

        String key;
        String field2Value = null;
        if (index >= 0) {
            key = choiceString.substring(0, index);
            field2Value = choiceString.substring(index + 1);
        } else {
            key = choiceString;
        }

        final Choice choice = new Choice(key, null);
        choice.setSelectedFieldValue(field2Value);
        return choice;
    }

    /**
     * Null clears the selection. Otherwise the string is first matched by key, and the parsed
     * second-field value is copied onto the found choice. If the key is unknown and the string has
     * no delimiter, it is tried as a display value. A string that still has no match is logged and
     * clears the selection.
     */
    private void setChoiceByKeyString(@Nullable final String choiceString) {

        if (choiceString == null) {
            setSelectedChoice(null);
        } else {

            final Choice choiceKeyWithFieldValue = parseChoice(choiceString);

            // look for choice only by key
            Choice choice = getChoiceByKey(choiceKeyWithFieldValue.getKey());

            if (choice != null) {
                // This writes into the shared choice object from the list, so the value stays on
                // it and prefills a later field2 dialog.
                choice.setSelectedFieldValue(choiceKeyWithFieldValue.getSelectedFieldValue());
            } else if (!choiceString.contains(DELIMETER)) {
                // choice string may be a value instead of a key
                choice = getChoiceByValue(choiceString);
            }

            if (choice == null) {
                LogCat.w(TAG, "setChoiceByKeyString: No choice found!" + " choice=" + choice + ""
                    + " keyString=" + choiceString);
            }
            setSelectedChoice(choice);
        }
    }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
        // A required field gets no Delete or Cancel button, so the dialog offers no way to clear
        // its value.
        if (!getFieldView().isRequired()) {
            builder.setNegativeButton(getResources().getString(R.string.dialog_delete), this);
            builder.setNeutralButton(getResources().getString(R.string.dialog_cancel), this);
        }

        // Item labels are the display values in list order, so the index that onClick receives
        // maps straight to getChoices().get(which).
        List<Choice> choices = getChoices();
        final int size = choices.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            items[i] = choices.get(i).getValue();
        }
        builder.setItems(items, this);
        return builder;
    }

    /**
     * creates choices from json data parsed from manifest
     *
     * @return list of choices created from content
     */
    protected List<Choice> createChoices() {
        // Entries rejected by Choice.fromJson are logged and skipped, so the list can be shorter
        // than the JSON array. Missing, null or non-array content gives an empty list. mChoices is
        // assigned here so that a subclass calling this method also fills the cache.
        final List<Choice> choices = new ArrayList<Choice>();
        final JsonElement json = getFieldView().getModel().getContent().get(KEY_SINGLE_CHOICE);
        if (!GsonUtils.isNull(json)) {
            if (json.isJsonArray()) {
                for (JsonElement jsonElement : json.getAsJsonArray()) {
                    try {
                        choices.add(Choice.fromJson(jsonElement));
                    } catch (JsonParseException e) {
                        LogCat.stackTrace(TAG, "createChoices", e);
                    }
                }
            }
        }
        mChoices = choices;
        return choices;
    }

    @Override
    public void fillSummary(Map<String, String> summary, boolean onlyFavorites) {
        // Nothing is added without a selection; when onlyFavorites is set, only fields for which
        // saveToFavoutries returns true are added.
        if (getSelectedChoice() != null && (!onlyFavorites || saveToFavoutries())) {
            summary.put(getSummaryKey(), getSummaryValue());
        }
    }

    @Override
    public void forceSetValue(String value) {
        // The superclass stores the raw string first, then the selection is resolved from it; an
        // unresolvable string leaves the selection null even though the string was stored.
        super.forceSetValue(value);
        setChoiceByKeyString(value);
    }

    /**
     * Returns the selected choice if its key matches, otherwise the first list entry with that
     * key, or null for a null or unknown key.
     */
    public Choice getChoiceByKey(String key) {
        if (key == null) {
            return null;
        }
        // shortcut
        if (mSelectedChoice != null && mSelectedChoice.getKey().equals(key)) {
            return mSelectedChoice;
        }

        for (Choice item : getChoices()) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Lazy initialisation: the first call builds the list from the model content, and later calls
     * return the cached list.
     */
    public List<Choice> getChoices() {
        if (mChoices == null) {
            mChoices = createChoices();
        }

        return mChoices;
    }

    /**
     * The dialog result is the value string of the selection, i.e. the key or key|field2Value, or
     * null.
     */
    @Override
    public String getDialogResult() {
        return getValue();
    }

    public Choice getSelectedChoice() {
        return mSelectedChoice;
    }

    /**
     * Gets a value string for use in summaries
     */
    @Override
    protected String getSummaryValue() {
        if (getSelectedChoice() != null) {
            return getSelectedChoice().toUserString();
        } else {
            return null;
        }
    }

    @Override
    public String getValue() {
        // Builds the value string from the selection through toValueString; null when nothing is
        // selected.
        return mSelectedChoice != null ? mSelectedChoice.toValueString() : null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Cancel keeps the current value; the standard AlertDialog closes itself after a
            // button click.
            case DialogInterface.BUTTON_NEUTRAL:
                break;

            // Delete clears both the stored value and the selection.
            case DialogInterface.BUTTON_NEGATIVE:
                setValueChoice(null);
                dialog.dismiss();
                break;

            // Non-negative values are list indices. The bounds check filters out the negative
            // button constants that end up here, e.g. BUTTON_POSITIVE, and any index beyond the
            // current list.
            default:
                // user has clicked on an entry
                if (which >= 0 && which < getChoices().size()) {
                    resetError();

                    final Choice choice = getChoices().get(which);
                    // A choice with a second field always opens the field2 dialog, even when it is
                    // already selected, so its value can be edited. A plain choice is only set
                    // when it is a different object from the current selection.
                    if (choice != null && choice.hasField()) {
                        showField2Dialog(choice);
                    } else if(choice != mSelectedChoice) {
                        setValueChoice(choice);
                    }
                }
                break;
        }

    }

    @Override
    public void putJsonValue(JsonObject jsonObject, boolean ignoreLocalErrors, final boolean forFavourite) {
        final Choice choice = getSelectedChoice();
        // Without a selection nothing is written; otherwise the property holds the value string,
        // e.g. "student|12345".
        if (null != choice) {
            addPropertyToRequestBlock(jsonObject, choice.toValueString());
        }
    }

    @Override
    public void restoreInstanceState(Bundle stateToRestore) {
        super.restoreInstanceState(stateToRestore);
        // Only the key was saved, so the choice is looked up by key; a missing or unknown key
        // leaves the selection as it is.
        String choiceString = stateToRestore.getString(getStateTag(ViewTypeDialogSingleChoice.class, TAG_CHOICE_KEY));
        if (choiceString != null) {
            final Choice choice = getChoiceByKey(choiceString);
            if (choice != null) {
                setSelectedChoice(choice);
                // ID_VALUE makes updateView show the choice's display value instead of its key.
                updateView(getViewHolder(), choice.getValue(), ID_VALUE);
            }
        }
    }

    @Override
    public void saveInstanceState(Bundle instanceStateToSave) {
        super.saveInstanceState(instanceStateToSave);
        if (getSelectedChoice() != null) {
            // Only the key is stored; the second-field value is not part of the saved string.
            String choiceKey = getSelectedChoice().getKey();
            instanceStateToSave.putString(getStateTag(ViewTypeDialogSingleChoice.class, TAG_CHOICE_KEY), choiceKey);
        }
    }

    /**
     * Sets the field only; it neither stores a value string nor refreshes the view, which
     * setValueChoice and forceSetValue do around it.
     */
    public void setSelectedChoice(Choice selectedChoice) {
        this.mSelectedChoice = selectedChoice;
    }

    @Override
    public void setValue(String value) {
        // Strings whose key is unknown are ignored, so unlike forceSetValue this never clears or
        // replaces the selection with an unresolvable value. value must not be null.
        if (isValidChoice(value)) {
            forceSetValue(value);
        }
    }

    public void setValueChoice(Choice choice) {
        // Calls the superclass methods directly and so skips this class's forceSetValue override
        // and setChoiceByKeyString; the selection is assigned explicitly afterwards.
        if (null == choice) {
            super.forceSetValue(null);
        } else {
            super.setValue(choice.toValueString());
        }

        setSelectedChoice(choice);
    }

    /**
     * Shows field2 dialog for a choice. Dismisses dialog on Ok by saving value if it is valid, otherwise shows an
     * error. Cancel just dismisses the dialog.
     */
    protected void showField2Dialog(final Choice choice) {
        // The dialog title is the second field's label; a new dialog and layout are built on every
        // call.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(choice.getField().getLabel());

        mField2RootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.field2_dialog, getFieldView(), false);
        final String hint = choice.getField().getHint();
        // The hint view is made visible only for a non-empty hint; otherwise it keeps the layout's
        // visibility.
        if (hint != null && hint.length() > 0) {
            final TextView hintView = ((TextView)mField2RootView.findViewById(R.id.field2_hint));
            hintView.setText(choice.getField().getHint());
            hintView.setVisibility(View.VISIBLE);
        }
        mField2Input = (EditText) mField2RootView.findViewById(R.id.field2_input);
        // Prefills the input with the value last entered for this choice, if any.
        mField2Input.setText(choice.getSelectedFieldValue());
        mField2Error = (TextView) mField2RootView.findViewById(R.id.field2_error);

        builder.setView(mField2RootView);
        final DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int id) {
                String field2Value = mField2Input.getText().toString();
                // A length of 0 means no limit; with length 5, "123456" shows field2_too_long. A
                // null or empty pattern skips the regex check. Otherwise the pattern is converted
                // by RegexFormatter.createPatternFromPHP, and matches() requires the whole input
                // to match. On either error the dialog stays open and the choice is unchanged.
                if (choice.getField().getLength() != 0 && field2Value.length() > choice.getField().getLength()) {
                    mField2Error.setText(R.string.field2_too_long);
                } else if (choice.getField().getPattern() != null && choice.getField().getPattern().length() > 0 && !RegexFormatter.createPatternFromPHP(choice.getField().getPattern()).matcher(field2Value).matches()) {
                    mField2Error.setText(R.string.field2_no_regex_match);
                } else {
                    choice.setSelectedFieldValue(field2Value);
                    setValueChoice(choice);
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.dialog_set, okButtonClickListener);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }

        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        EosViewUtils.setKeyboardFocusAndCursorToEnd(mField2Input);

        // An AlertDialog dismisses itself after a standard positive-button click. Replacing the
        // button's click listener lets the OK handler keep the dialog open on errors and dismiss
        // it only on success. getButton is called after show() because the buttons exist only once
        // the dialog is created.
        ViewTypeDialog.DialogOnClickDelegate onClickDelegate = new ViewTypeDialog.DialogOnClickDelegate(alertDialog, okButtonClickListener, DialogInterface.BUTTON_POSITIVE);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onClickDelegate);
    }

    @Override
    protected void updateView(ViewHolder viewHolder, String rawValue, int tag) {
        // A key is replaced by its display value only for ID_VALUE; other tags keep rawValue
        // unchanged.
        Choice choice = getChoiceByKey(rawValue);
        // A key|field2Value string matches no key, so it passes through unchanged even with
        // ID_VALUE.
        if (choice != null && tag == ID_VALUE) {
            rawValue = choice.getValue();
        }

        super.updateView(viewHolder, rawValue, tag);
    }


}
