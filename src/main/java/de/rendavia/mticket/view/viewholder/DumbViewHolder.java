package de.rendavia.mticket.view.viewholder;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * this view holder does nothing it is just a dumb empty view holder
 */

public class DumbViewHolder extends FieldViewHolder {

    /**
     * No views of its own are bound here. Any shared field views found in the layout still go
     * through FieldViewHolder.
     */
    public DumbViewHolder(ViewGroup inflatedView) {
        super(inflatedView);
    }

    @Override
    public TextView getLabelView() {
        return null;
    }

    @Override
    public TextView getValueView() {
        return null;
    }

    @Override
    public TextView getAdditionalInfoView() {
        return null;
    }
}
