/*
 * Binds a switch field row the same way the checkbox row does, looking up the same label and value
 * ids, so its layout must define them. The root row receives the click listener, and the switch,
 * returned as the value view, only shows and reports the checked state.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.tickeos.mobile.android.R;

public class SwitchViewHolder extends FieldViewHolder {
    private final TextView mLabelView;
    private final SwitchCompat mValueView;

    @Override
    public TextView getAdditionalInfoView() {
        return null;
    }

    public SwitchViewHolder(ViewGroup inflatedView, View.OnClickListener clickListener) {
        super(inflatedView);
        getRootView().setOnClickListener(clickListener);

        mLabelView = inflatedView.findViewById(R.id.tickeos_layout_field_checkbox_label);

        mValueView = inflatedView.findViewById(R.id.tickeos_layout_field_checkbox_value);
        // With state saving off, the shown position comes only from setChecked. With clicks off,
        // taps go to the root row.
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
