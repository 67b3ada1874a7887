/*
 * Shows the selected payment method as a name, a logo and a hint in its own view, and opens the
 * payment list when clicked. setValue parses a Payment from JSON and refreshes the view, and
 * putJsonValue sends only the payment's id under the field name "id". The field is not saved to
 * favourites.
 */
package de.rendavia.mticket.view.viewtypes;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.PaymentChoiceViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypePaymentChoice extends ViewTypeText {

    private static final String TAG = ViewTypePaymentChoice.class.getSimpleName();

    private Payment mPayment;
    private PaymentChoiceViewHolder mViewHolder;

    public ViewTypePaymentChoice(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Looks for a logo first as a bundled resource by its identifier, then through the URL cache,
     * and finally uses the unknown-logo drawable; TextUtils.isGraphic rejects empty and
     * whitespace-only strings. With no payment, the hint is not touched. Needs the holder created
     * in onCreateView.
     */
    private void updateViewHolder() {
        if (mPayment != null) {
            getViewHolder().setPaymentName(mPayment.getName());
            Drawable paymentLogo = null;
            String logoResourceIdt = mPayment.getLogoResourceIdentifier();
            if (logoResourceIdt != null && TextUtils.isGraphic(logoResourceIdt)) {
                paymentLogo = TickeosLibraryInternal.getDrawableByIdentifier(getContext(), logoResourceIdt);
            }
            if(paymentLogo == null) {
                if(mPayment.getLogoUrl() != null && TextUtils.isGraphic(mPayment.getLogoUrl())) {
                    paymentLogo = UrlDrawableCache.getDefault().getDrawableOrLoad(mPayment.getLogoUrl());
                }
                if(paymentLogo == null) {
                    paymentLogo = getResources().getDrawable(R.drawable.payment_logo_unknown);
                }
            }
            getViewHolder().setPaymentLogo(paymentLogo);
            // A stored payment shows its own hint text, and any other payment shows a prompt to
            // change it.
            if (mPayment.isStored()) {
                getViewHolder().setPaymentHint(mPayment.getHintText());
            } else {
                getViewHolder().setPaymentHint(getContext().getString(R.string.tickeos_payment_change));
            }
        } else {
            getViewHolder().setPaymentName(getContext().getString(R.string.tickeos_no_payment_selected));
            getViewHolder().setPaymentLogo(getContext().getResources().getDrawable(R.drawable.payment_logo_unknown));
        }
    }

    @Override
    public void initValue() {
        updateViewHolder();
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_payment_choice, getFieldView(), false);

        mViewHolder = new PaymentChoiceViewHolder(view);
        return mViewHolder;
    }

    @Override
    public void onViewClick(ViewHolder viewHolder) {
        // Clears focus from whichever view holds it before the payment list opens.
        View currentFocus = getFieldView().getBlock().getFragment().getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        PaymentListFragment fragment = new PaymentListFragment(false);
        startFragment(fragment, "PaymentListFragment");
    }

    @Override
    public String getJsonFieldName() {
        return "id";
    }

    @Override
    public void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite) {
        // With no payment chosen, no id is added to the request.
        if (mPayment != null) {
            addPropertyToRequestBlock(requestBlock, mPayment.getId());
        }
    }

    @Override
    public void setValue(String rawValue) {
        // A null string gives a null payment, so the view shows that no payment is selected.
        // Malformed JSON is only logged, and the previous payment and view stay as they were.
        try {
            mPayment = GsonUtils.getGson().fromJson(rawValue, Payment.class);
            updateViewHolder();
        } catch (JsonSyntaxException exception) {
            LogCat.w(TAG, JsonSyntaxException.class.getName() + exception.getMessage());
        }
    }

    @Override
    public boolean saveToFavoutries() {
        // Leaves this field out of favourites.
        return false;
    }

    @Override
    public PaymentChoiceViewHolder getViewHolder() {
        // Returns the concrete holder type, so updateViewHolder can call the payment setters
        // without a cast.
        return mViewHolder;
    }

}
