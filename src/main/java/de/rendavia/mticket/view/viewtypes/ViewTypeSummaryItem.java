/*
 * Renders a read-only summary row for one cart entry, with the label, a price built from the field
 * model's JSON content and a multi-line description built from its "parameter" list. onCreateView
 * reads price, quantity, price_total and currency and writes the formatted amount into the holder.
 * updateView later shows either a value or an error and then applies the enabled or disabled
 * colour. Clicks do nothing, long clicks are declined and the request-building methods are empty,
 * so subclasses add the cart actions and the row puts nothing into a request.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ViewTypeSummaryItem extends ViewType implements View.OnLongClickListener
{
    private static final String TAG = "ViewTypeSummaryItem";

    public ViewTypeSummaryItem(LayoutFieldView fieldView)
    {
        super(fieldView);
        // The row registers itself as long-click listener, so subclasses only have to override
        // onLongClick to react.
        getView().setOnLongClickListener(this);
    }

    @Override
    protected String getDescription()
    {
        // Joins the entries of the "parameter" array one per line as "key: value". The key and
        // colon are left out when the key is empty, and the value when it is empty, so entries
        // ("a","1") and ("","2") give "a: 1\n2". Returns null when the content has no "parameter"
        // key.
        final JsonObject content = getFieldView().getModel().getContent();
        String description = null;
        if (content.has("parameter"))
        {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds a
            // list of KeyValueParam objects rather than generic maps.
            Type listType = new TypeToken<ArrayList<KeyValueParam>>()
            {
            }.getType();

            List<KeyValueParam> params = GsonUtils.getGson().fromJson(content.get("parameter"), listType);

            final StringBuilder sb = new StringBuilder();
            boolean isFirst = true;

            for (KeyValueParam param : params)
            {
                // The newline goes before every entry except the first, so there is no trailing
                // separator; an entry with both parts empty still produces an empty line.
                if (!isFirst)
                {
                    sb.append("\n");
                }

                if (!param.isKeyEmpty())
                {
                    sb.append(param.getKey());
                    sb.append(": ");
                }

                if (!param.isValueEmpty())
                {
                    sb.append(param.getValue());
                }
                isFirst = false;
            }
            description = sb.toString();
        }

        return description;
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Returning false leaves the long click unconsumed; subclasses return true once they have
        // shown a dialog.
        return false;
    }

    @Override
    protected void onViewClick(ViewHolder holder)
    {
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField model)
    {
        final ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.tickeos_layoutfield_summary,
                getFieldView(), false);

        final ViewHolder holder = new DialogViewHolder(rootView);
        holder.setLabelText(model.getLabel());

        if (model.getContent() != null)
        {
            final JsonElement priceElement = model.getContent().get("price");
            final JsonElement quantityElement = model.getContent().get("quantity");
            final JsonElement priceTotalElement = model.getContent().get("price_total");
            final JsonElement currencyElement = model.getContent().get("currency");

            // Only JSON primitives are read. A missing key, a JSON null, an object or an array
            // gives null for the prices and the currency and 1 for the quantity.
            BigDecimal unitPrice = (priceElement instanceof JsonPrimitive) ? priceElement.getAsBigDecimal() : null;
            String currency = (currencyElement instanceof JsonPrimitive) ? currencyElement.getAsString() : null;
            int quantity = (quantityElement instanceof JsonPrimitive) ? quantityElement.getAsInt() : 1;
            BigDecimal total = (priceTotalElement instanceof JsonPrimitive) ? priceTotalElement.getAsBigDecimal() : null;

            // An explicit price_total wins; otherwise the total is derived, for example price 2.50
            // with quantity 3 gives 7.50. With neither value, no price is shown.
            if (null == total && null != unitPrice)
            {
                total = unitPrice.multiply(new BigDecimal(quantity));
            }

            // Without a currency the value text is never set, even when a total is known.
            if (null != total && null != currency)
            {
                final String summaryLine = FormatUtils.formatPrice(total, currency);
                CharSequence text = summaryLine;
                // Display quantity only if it is greater 1
                if (quantity > 1 && null != unitPrice && unitPrice.signum() > 0)
                {
                    // The breakdown line also needs a positive unit price, so a zero or negative
                    // unit price, or a total given without a unit price, shows only the total.
                    final String singlePrice = FormatUtils.formatPrice(unitPrice, currency);
                    // The length of the total line is where the two spans split: the first span
                    // enlarges only the total by 1.18, and the second colours the newline and the
                    // "(3 x unit price)" part in the description colour.
                    final int summaryLineLength = summaryLine.length();

                    SpannableString spannedText = new SpannableString(text + "\n(" + quantity + " x " + singlePrice
                            + ")");
                    spannedText.setSpan(new RelativeSizeSpan(1.18f), 0, summaryLineLength,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    final int descriptionColor = EosViewUtils.getThemeColor(getContext(),
                            R.attr.tickeos_text_color_description);
                    spannedText.setSpan(new ForegroundColorSpan(descriptionColor), summaryLineLength,
                            spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text = spannedText;
                }
                holder.setValueText(text);
            }
        }

        return holder;
    }

    @Override
    protected void updateView(ViewHolder holder, String displayString, int tag)
    {
        // ID_VALUE shows the value and clears any error. ID_ERROR shows only the error. The
        // enabled colour below is applied after these and overrides the value colour from
        // ID_VALUE.
        if (tag == ID_VALUE)
        {
            // Set content value text
            holder.setValueText(displayString);
            holder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));

            // Reset error field (if an error has been displayed)
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
        }
        else if (tag == ID_ERROR)
        {
            // Show error field and set error text
            holder.setErrorTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
            holder.setErrorText(displayString);
            holder.setErrorVisibility(View.VISIBLE);
        }

        // Enable / Disable the layoutFieldView (and the layoutFieldView.viewType)
        if (mEnabled)
        {
            holder.getRootView().setEnabled(true);
            holder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
        }
        else
        {
            holder.getRootView().setEnabled(false);
            holder.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_disabled));
        }
    }

    /**
     * There is no editable value to initialise for a summary row.
     */
    @Override
    public void initValue()
    {
    }

    /**
     * Left empty, so a summary row adds nothing to the request block.
     */
    @Override
    public void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite)
    {

    }
}
