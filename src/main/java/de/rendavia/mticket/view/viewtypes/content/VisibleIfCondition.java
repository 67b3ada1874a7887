package de.rendavia.mticket.view.viewtypes.content;

import android.view.View;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Visible only while the named field's value matches the pattern. It also sets the view's
 * visibility and clears the value on hiding.
 */
public class VisibleIfCondition extends VisibleIf implements LayoutFieldView.OnFieldValueChangedListener {

    private static final String TAG = "VisibleIfCondition";
    private Pattern mPattern;
    private String mEqualFieldName;
    private LayoutFieldView equalToField;

    public VisibleIfCondition(ViewType viewType, Pattern pattern, String equalFieldName) {
        super(viewType);
        mPattern = pattern;
        mEqualFieldName = equalFieldName;
        // The referenced field is resolved once; if it is missing, this stays hidden and is never
        // notified.
        equalToField = viewType.getFieldView().getBlock().getFieldByName(mEqualFieldName);
        if (equalToField != null) {
            equalToField.addOnFieldValueChangedListener(this);
        }
    }

    @Override
    public boolean isVisible() {
        // start visible
        int visibility = View.VISIBLE;
        if (equalToField != null) {
            // get the value of the field this should be equal to
            String value = equalToField.getViewType().getValueToValidate(false);
            if (value != null) {
                // check if the value matches our pattern
                Matcher matcher = mPattern.matcher(value);
                // find() means a match anywhere in the value suffices; anchor the pattern to
                // require a full match.
                if (!matcher.find()) {
                    // no match so we hide ourselves
                    visibility = View.GONE;
                }
            } else {
                visibility = View.GONE;
            }
        } else {
            visibility = View.GONE;
        }

        // set the visibility of our view accordingly
        getViewType().getView().setVisibility(visibility);
        // reset the value on hiding so a previous filled value wont be sent.
        if (visibility == View.GONE) {
            // Clearing also happens on every check while hidden, not only on the change to hidden.
            getViewType().forceSetValue(null);
        }
        return visibility == View.VISIBLE;
    }

    @Override
    public void onFieldValueChanged(LayoutFieldView fieldView) {
        getViewType().isVisible();
        // Re-validates after the visibility change so errors follow the new state.
        getViewType().hasLocalErrors(true, null);
    }
}
