/*
 * Turns a display field into a link: the label is drawn underlined, and a click opens the
 * content's "url" in a ViewInformationFragment through the hosting activity's fragment manager.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.ViewHolder;

/**
 * Shows a Display with an underlined text as link. Needs a Content with an URL.
 * 
 * 
 */
public class ViewTypeDisplayLink extends ViewTypeDisplayText {

    private static final String TAG = "ViewTypeDisplayLink";

    public ViewTypeDisplayLink(LayoutFieldView fieldView) {
        super(fieldView);

        // Enabling the view lets clicks reach onViewClick.
        setViewEnabled(true);
    }

    @Override
    protected void onViewClick(ViewHolder view) {
        // Without a "url" entry the click only logs an error and nothing opens.
        if (getFieldView().getModel().getContent().has("url")) {
            final String url = getModel().getContent().get("url").getAsString();
            final ViewInformationFragment bf = new ViewInformationFragment(url, "", true, true);

            // The fragment transaction needs a TickeosActivity; any other context throws
            // IllegalStateException.
            if (getContext() instanceof TickeosActivity) {
                ((TickeosActivity) getContext()).getEosFragmentManager().performFragmentTransaction(bf, "BaseWebFragment");
            } else {
                throw new IllegalStateException("invalid context");
            }
        } else {
            LogCat.e(TAG, "Content does not contain required key \"url\"");
        }
    }

    /*
     * (non-Javadoc)
     * @see de.rendavia.mticket.view.viewtypes.ViewTypeDisplayText#setLabel(de.rendavia.mticket.view.viewholder.ViewHolder, de.rendavia.mticket.model.product.BaseLayoutField)
     */
    @Override
    protected void setLabel(ViewHolder viewHolder, BaseLayoutField model) {
        // A null or empty label sets nothing and leaves exisitsLabel unchanged. Otherwise the
        // underline spans the whole text, e.g. 0 to 5 for "Terms".
        if(model.getLabel() != null && model.getLabel().length() > 0) {
            final SpannableString link = new SpannableString(model.getLabel());
            link.setSpan(new UnderlineSpan(), 0, model.getLabel().length(), 0);
            viewHolder.setLabelText(link);
            // Records that a label is shown, using the flag declared in ViewTypeDisplayHeadline.
            exisitsLabel = true;
        }
    }
}
