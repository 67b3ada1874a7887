/*
 * Holds the views of a field row that shows its value in a text input layout, adding label, value
 * and additional info views to the shared field views. Any of them is null when the layout lacks
 * its id.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.tickeos.mobile.android.R;

public class DialogViewHolder extends FieldViewHolder {

    private final TextView mLabelView;
    private final TextInputLayout mTextInputLayout;
    private final TextView mValueView;
    private final TextView mAdditionalInfoView;

    public DialogViewHolder(ViewGroup inflatedView) {
        super(inflatedView);

        mLabelView = inflatedView.findViewById(R.id.tickeos_layout_field_label);
        mTextInputLayout = inflatedView.findViewById(R.id.tickeos_layout_field_textinputlayout);
        mValueView = inflatedView.findViewById(R.id.tickeos_layout_field_value);
        mAdditionalInfoView = inflatedView.findViewById(R.id.tickeos_layout_field_additional_info);
        // A fresh id per holder keeps rows inflated from the same layout from sharing one value
        // view id within a hierarchy.
        if (mValueView != null) {
            mValueView.setId(ViewCompat.generateViewId());
        }
    }

    @Override
    public TextView getAdditionalInfoView() {
        return mAdditionalInfoView;
    }

    @Override
    public TextView getLabelView() {
        return mLabelView;
    }

    public TextInputLayout getTextInputLayout() {
        return mTextInputLayout;
    }

    @Override
    public TextView getValueView() {
        return mValueView;
    }

}
