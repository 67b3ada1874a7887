/*
 * Read-only field that shows a label and a display text in the default field layout, using a
 * DialogViewHolder and the parent's setLabel, setDisplayText and optimizeLayout.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeCreditAmount extends ViewTypeDisplayText {


    private static final String TAG = "ViewTypeCreditAmount";


    public ViewTypeCreditAmount(final LayoutFieldView view) {
        super(view);
    }


    @Override
    protected ViewHolder onCreateView(final LayoutInflater inflater, final BaseLayoutField model) {
        // Inflated unattached to the field view; the returned holder is attached by the caller.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        DialogViewHolder holder = new DialogViewHolder(mainView);
        setLabel(holder, model);
        setDisplayText(holder, model);
        // Runs last, after both the label and the display text are set.
        optimizeLayout(holder);
        return holder;
    }
}
