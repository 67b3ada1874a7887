/*
 * Binds a payment method row with a logo, a name and an optional hint line, on top of the shared
 * field views. With no label, value or additional info view, the inherited label and value setters
 * change nothing, and the payment setters write to their views directly.
 */
package de.rendavia.mticket.view.viewholder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.buyticket.payment.PaymentLogoView;
import de.tickeos.mobile.android.R;

public class PaymentChoiceViewHolder extends FieldViewHolder {
    private static final String TAG = PaymentChoiceViewHolder.class.getSimpleName();

    private final PaymentLogoView mPaymentLogo;
    private final TextView mPaymentName;
    private final TextView mPaymentHint;

    @Override
    public TextView getAdditionalInfoView() {
        return null;
    }

    public PaymentChoiceViewHolder(ViewGroup inflatedView) {
        super(inflatedView);

        mPaymentLogo = inflatedView.findViewById(R.id.payment_logo);
        mPaymentName = inflatedView.findViewById(R.id.tv_payment_name);
        mPaymentHint = inflatedView.findViewById(R.id.tv_payment_hint);
    }

    @Override
    public TextView getLabelView() {
        return null;
    }

    @Override
    public TextView getValueView() {
        return null;
    }

    public void setPaymentHint(CharSequence hint) {
        // isGraphic is false for whitespace-only text, so null, "" or "  " hide the hint with GONE
        // while "Fee" shows it; hiding keeps the old text in the view.
        if (hint != null && TextUtils.isGraphic(hint)) {
            mPaymentHint.setVisibility(View.VISIBLE);
            mPaymentHint.setText(hint);
        } else {
            mPaymentHint.setVisibility(View.GONE);
        }
    }

    public void setPaymentLogo(Drawable drawable) {
        mPaymentLogo.setPaymentLogo(drawable);
    }

    public void setPaymentName(CharSequence name) {
        mPaymentName.setText(name);
    }
}
