/*
 * Binds a checkbox field row. The root row receives the given click listener, while the checkbox
 * only shows and reports the checked state. The checkbox doubles as the value view, and there is
 * no additional info view.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.tickeos.mobile.android.R;

public class CheckboxViewHolder extends FieldViewHolder {
    private final TextView mLabelView;
    private final CheckBox mValueView;

    @Override
    public TextView getAdditionalInfoView() {
        return null;
    }

    public CheckboxViewHolder(ViewGroup inflatedView, View.OnClickListener clickListener) {
        super(inflatedView);
        getRootView().setOnClickListener(clickListener);

        mLabelView = inflatedView.findViewById(R.id.tickeos_layout_field_checkbox_label);

        mValueView = inflatedView.findViewById(R.id.tickeos_layout_field_checkbox_value);
        // With state saving off, the checked mark comes only from setChecked. With clicks off,
        // taps reach the root row's listener instead of the checkbox.
        mValueView.setSaveEnabled(false);
        mValueView.setClickable(false);
    }

    @Override
    public TextView getLabelView() {
        return mLabelView;
    }

    @Override
    public TextView getValueView() {
        return mValueView;
    }

    public boolean isChecked() {
        return mValueView.isChecked();
    }

    public void setChecked(boolean checked) {
        mValueView.setChecked(checked);
    }

    public void setEnabled(boolean enabled) {
        getRootView().setEnabled(enabled);
        mValueView.setEnabled(enabled);
    }

}
