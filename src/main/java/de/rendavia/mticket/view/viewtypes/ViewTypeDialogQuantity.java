/*
 * Offers each whole number from the content's min to max, inclusive, as a single-choice dialog
 * entry. A required field defaults to the first entry, which is min.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.DialogInterface;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.content.Choice;

import java.util.ArrayList;
import java.util.List;

public class ViewTypeDialogQuantity extends ViewTypeDialogSingleChoice {

    private static final String KEY_MAX = "max";
    private static final String KEY_MIN = "min";

    public ViewTypeDialogQuantity(LayoutFieldView layoutFieldView) {
        super(layoutFieldView);
    }

    @Override
    protected List<Choice> createChoices() {
        int min = getModel().getContent().get(KEY_MIN).getAsInt();
        int max = getModel().getContent().get(KEY_MAX).getAsInt();

        // The capacity is the number of values; for example, min 1 and max 4 give the choices 1,
        // 2, 3 and 4.
        List<Choice> choices = new ArrayList<>(max - min + 1);

        for (int i = min; i <= max; i++) {
            String value = String.valueOf(i);
            Choice choice = new Choice(value);
            choices.add(choice);
        }
        return choices;
    }

    @Override
    protected String getDefaultValue() {
        if (getFieldView().isRequired()) {
            List<Choice> choices = getChoices();
            // A required field with an empty range falls back to the parent default.
            if (choices.size() > 0) {
                return choices.get(0).toValueString();
            }
            return super.getDefaultValue();
        } else {
            return super.getDefaultValue();
        }
    }

    /**
     * Only delegates to the parent's handling.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

}
