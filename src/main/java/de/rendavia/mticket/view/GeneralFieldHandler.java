package de.rendavia.mticket.view;

import android.content.Context;

import java.util.List;

/**
 * FieldHandler that initializes its field views on construction and optionally registers
 * a listener for value changes.
 */
public class GeneralFieldHandler extends FieldHandler {

    public GeneralFieldHandler(Context context, List<LayoutBlockView> blocks, List<LayoutFieldView> fields) {
        this(context, blocks, fields, null);
    }

    public GeneralFieldHandler(Context context, List<LayoutBlockView> blocks, List<LayoutFieldView> fields,
                               LayoutFieldView.OnFieldValueChangedListener listener) {
        super(context, blocks, fields);
        // A listener is added only when one is given, and it is added before initLayoutFieldViews,
        // so it can see changes made while values are initialized.
        if (listener != null) {
            setOnFieldValueChangedListener(listener);
        }
        // Construction initializes all values and resumes the fields, so a new handler is already
        // in the resumed state.
        initLayoutFieldViews();
    }
}
