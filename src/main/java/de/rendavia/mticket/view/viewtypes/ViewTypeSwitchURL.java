/*
 * Switch whose label can contain a link. After the parent builds the view, the label is replaced
 * by HTML taken from the model's label HTML, or by a link built from the "url" content value
 * around the plain label, or by the plain label alone. The label view is then set up to handle
 * link taps and to use the theme link colour.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.SwitchViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeSwitchURL extends ViewTypeSwitch
{
    private LayoutFieldView view;
    public static final String URL = "url";

    public ViewTypeSwitchURL(LayoutFieldView fieldView)
    {
        super(fieldView);
        view = fieldView;
    }



    @Override
    protected SwitchViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField field) {


        SwitchViewHolder switchViewHolder = super.onCreateView(layoutInflater, field);

        final StringBuilder html = new StringBuilder();
        if(field.hasLabelHtml())
        {
            html.append(field.getLabelHtml());
        } else if(field.getContent().has(URL))
        {
            // The value is inserted as it stands; for example url "terms.html" with label "Terms"
            // yields <a href="terms.html">Terms</a>.
            String urlString = field.getContent().get(URL).getAsString();
            html.append("<a href=\"")
                    .append(urlString)
                    .append("\">")
                    .append(field.getLabel())
                    .append("</a>");
        }
        else
        {
            html.append(field.getLabel());
        }

        // The context is cast to TickeosActivity, so this row must be hosted by one.
        switchViewHolder.setLabelText(SpanUtils.getHTMLSpannable((TickeosActivity)getContext(), html.toString()));

        // LinkMovementMethod makes the links in the label respond to taps instead of the text
        // being inert.
        switchViewHolder.getLabelView().setMovementMethod(LinkMovementMethod.getInstance());
        switchViewHolder.getLabelView().setLinkTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_link));

        return switchViewHolder;


    }

}
