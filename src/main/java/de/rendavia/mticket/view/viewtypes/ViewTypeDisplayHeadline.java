/*
 * Displays a headline: onCreateView inflates the headline layout and then applies the label,
 * display text and additional info from the model through the inherited setters.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

/**
 * Shows a headline
 * 
 */
public class ViewTypeDisplayHeadline extends ViewTypeDisplayText {
    /**
     * Both flags start false; ViewTypeDisplayLink.setLabel sets exisitsLabel once it has shown a
     * non-empty label.
     */
    protected boolean exisitsLabel = false;
    protected boolean existsValue  = false;

    public ViewTypeDisplayHeadline(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        ViewGroup viewRoot;
        DialogViewHolder viewHolder;

        // Inflated with the field view as parent for layout parameters but not attached; the
        // holder wraps this root.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display_headline, getFieldView(), false);

        viewHolder = new DialogViewHolder(viewRoot);
        setLabel(viewHolder, model);
        setDisplayText(viewHolder, model);
        setAdditionalInfo(viewHolder, model);        
        return viewHolder;
    }
}
