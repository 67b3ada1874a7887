/*
 * Base for form field rows: it looks up the description, correction, error, error divider and
 * divider views of the field layouts and hands them to the ViewHolder setters, which skip any that
 * are null. Subclasses add their own label, value and additional info views.
 */
package de.rendavia.mticket.view.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.tickeos.mobile.android.R;

public abstract class FieldViewHolder extends ViewHolder {
    private final View mDividerView;
    private final TextView mDescriptionView;
    private final TextView mCorrectionView;
    private final TextView mErrorView;
    private final View mErrorDividerView;

    public FieldViewHolder(ViewGroup inflatedView) {
        super(inflatedView);

        mDescriptionView = inflatedView.findViewById(R.id.tickeos_layout_field_description);
        mCorrectionView = inflatedView.findViewById(R.id.tickeos_layout_field_correction);
        mErrorView = inflatedView.findViewById(R.id.tickeos_layout_field_error);
        mErrorDividerView = inflatedView.findViewById(R.id.tickeos_layout_field_error_divider);
        mDividerView = inflatedView.findViewById(R.id.tickeos_layout_field_divider);

        // Error and correction views get generated ids, so several rows built from one layout do
        // not share these ids within a hierarchy. A layout without these views is left as it is.
        if (mErrorView != null) {
            mErrorView.setId(ViewCompat.generateViewId());
        }
        if (mCorrectionView != null) {
            mCorrectionView.setId(ViewCompat.generateViewId());
        }
    }

    @Override
    public TextView getCorrectionView() {
        return mCorrectionView;
    }

    @Override
    public TextView getDescriptionView() {
        return mDescriptionView;
    }

    @Override
    public View getDividerView() {
        return mDividerView;
    }

    @Override
    public View getErrorDividerView() {
        return mErrorDividerView;
    }

    @Override
    public TextView getErrorView() {
        return mErrorView;
    }

}
