/*
 * Checkbox field whose label can carry a link. After the parent builds the holder, the label is
 * replaced by HTML: the model's own HTML label when it has one, otherwise the plain label wrapped
 * in an anchor to the content's "url" entry, otherwise the plain label alone. A link movement
 * method and the theme's link colour then make those links usable.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.CheckboxViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeCheckboxURL extends ViewTypeCheckbox {

    public static final String URL = "url";

    public ViewTypeCheckboxURL(final LayoutFieldView view) {
        super(view);
    }

    @Override
    protected CheckboxViewHolder onCreateView(final LayoutInflater inflater, final BaseLayoutField model) {
        CheckboxViewHolder holder = super.onCreateView(inflater, model);
        StringBuilder labelBuilder = new StringBuilder();
        // The HTML label wins over the url entry; for example, a label Terms with url u becomes <a
        // href="u">Terms</a>.
        if (model.hasLabelHtml()) {
            labelBuilder.append(model.getLabelHtml());
        } else if (model.getContent().has(URL)) {
            String url = model.getContent().get(URL).getAsString();
            labelBuilder.append("<a href=\"").append(url).append("\">");
            labelBuilder.append(model.getLabel()).append("</a>");
        } else {
            labelBuilder.append(model.getLabel());
        }
        // The context is cast to TickeosActivity, so this field must be hosted in one.
        holder.setLabelText(SpanUtils.getHTMLSpannable((TickeosActivity) getContext(), labelBuilder.toString()));
        // LinkMovementMethod lets link spans in the label respond to taps.
        holder.getLabelView().setMovementMethod(LinkMovementMethod.getInstance());
        holder.getLabelView().setLinkTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_link));
        return holder;
    }
}
