/*
 * Renders the consent fields of a cart as one HTML text with tappable links, or hides itself when
 * there is nothing to show. Both update methods build the HTML through getConsentHtml, which walks
 * the consent fields of the cart summary's layout blocks and joins their labels with blank lines.
 * The quick checkout variant also filters fields by the personalization condition and appends the
 * escaped payment hint. showConsent turns the HTML into spans through the hosting TickeosActivity.
 */
package de.rendavia.mticket.view.container;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.modelutils.CustomerConsentHelper;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * Shows the required customer consent fields of the cart as text above the buy buttons, with the
 * links of their labels, for backends that accept the consent with the purchase instead of asking
 * for it in a dialog (ShowCustomerConsentInline).
 */
public class CustomerConsentView extends LinearLayout {

    /**
     * A conditional field is checked against ticketForMe only if its condition names this field.
     */
    private static final String FIELD_PERSONALIZATION_SWITCH = "personalization_switch";

    /**
     * Created once in init and the only child of this layout.
     */
    private AppCompatTextView mTextView;

    public CustomerConsentView(@NonNull Context context) {
        super(context);
        init();
    }

    public CustomerConsentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        mTextView = new AppCompatTextView(getContext());
        mTextView.setTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description));
        mTextView.setLinkTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_link));
        // Without LinkMovementMethod the links show but do not react to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the required consent fields of the cart summary.
     */
    public void updateCustomerConsent(Activity activity, CartPriceResponse cartPriceResponse) {
        // A null ticketForMe turns the visibility filter off, so every returned consent field is
        // listed.
        showConsent(activity, getConsentHtml(cartPriceResponse, null));
    }

    /**
     * Shows the required consent fields for a quick checkout, followed by the payment hint. There
     * are no field views, so a field shown only under a condition on the personalization switch
     * is checked against ticketForMe.
     */
    public void updateQuickCheckoutCustomerConsent(Activity activity, CartPriceResponse cartPriceResponse, Payment payment,
            String paymentHintText, boolean ticketForMe) {
        StringBuilder html = getConsentHtml(cartPriceResponse, ticketForMe);
        // The hint is added only when a payment is given. It is escaped because it is plain text
        // put into markup.
        if (payment != null && !TextUtils.isEmpty(paymentHintText)) {
            // The separator goes only between non-empty parts, so a hint on its own starts without
            // blank lines.
            if (html.length() > 0) {
                html.append("<br/><br/>");
            }
            html.append(TextUtils.htmlEncode(paymentHintText));
        }
        showConsent(activity, html);
    }

    private StringBuilder getConsentHtml(CartPriceResponse cartPriceResponse, Boolean ticketForMe) {
        StringBuilder html = new StringBuilder();
        // Without a cart or summary the HTML stays empty, which makes showConsent clear and hide
        // the view.
        if (cartPriceResponse.getCart() == null || cartPriceResponse.getCart().getSummary() == null) {
            return html;
        }
        // The returned list is iterated directly, so the helper must not return null.
        List<BaseLayoutField> fields = CustomerConsentHelper.getCustomerConsentFields(
                cartPriceResponse.getCart().getSummary().getLayoutBlocks(), true);
        for (BaseLayoutField field : fields) {
            // Only the quick checkout path passes a flag. Hidden fields are skipped before a
            // separator is written, so they leave no gap.
            if (ticketForMe != null && !isVisibleForTicketForMe(field, ticketForMe)) {
                continue;
            }
            if (html.length() > 0) {
                html.append("<br/><br/>");
            }
            // Same label as ViewTypeCheckboxURL: label HTML first, else the label linked to "url".
            if (field.hasLabelHtml()) {
                html.append(field.getLabelHtml());
            } else if (field.getContent().has("url")) {
                html.append("<a href=\"").append(field.getContent().get("url").getAsString()).append("\">");
                html.append(field.getLabel()).append("</a>");
            } else {
                html.append(field.getLabel());
            }
        }
        return html;
    }

    private static boolean isVisibleForTicketForMe(BaseLayoutField field, boolean ticketForMe) {
        // Fields without a visibility condition always count as visible.
        if (!"condition".equals(field.getVisibleType())) {
            return true;
        }
        JsonObject visibleIf = field.getContent().getAsJsonObject("visibleif");
        // A condition on another field, or one without a pattern, cannot be judged here, so the
        // field stays visible.
        if (!visibleIf.has("field") || !FIELD_PERSONALIZATION_SWITCH.equals(visibleIf.get("field").getAsString())
                || !visibleIf.has("pattern")) {
            return true;
        }
        // The pattern is converted from PHP regex syntax and searched in the text "true" or
        // "false"; a pattern "true" shows the field only when ticketForMe is true.
        return RegexFormatter.createPatternFromPHP(visibleIf.get("pattern").getAsString())
                .matcher(String.valueOf(ticketForMe)).find();
    }

    private void showConsent(Activity activity, StringBuilder html) {
        // Empty HTML clears the text and sets the view to GONE.
        if (html.length() == 0) {
            mTextView.setText(null);
            setVisibility(GONE);
            return;
        }
        // The cast fails with ClassCastException if the activity is not a TickeosActivity.
        SpannableStringBuilder text = SpanUtils.getHTMLSpannable((TickeosActivity) activity, html.toString());
        mTextView.setText(text);
    }
}
