/*
 * Fills in the buy button's tracking identifier and label from the purchase state. A caller runs
 * one of the two invoke methods and then reads both getters, which stay null until then. Both
 * methods choose between the same zero-price labels: validate for credit-only carts and the
 * price-zero label otherwise, so a change to that choice belongs in both.
 */
package de.rendavia.mticket.buyticket.summary;

import android.app.Activity;

import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;

/**
 * Text and tracking identifier of the buy button on the summary screen.
 */
public class BuyButtonParameters {

    /**
     * Set only by the invoke methods; setButtonText can override the label afterwards but not this
     * identifier.
     */
    private String mButtonIdent;
    private String mButtonText;

    public String getButtonIdent() {
        return mButtonIdent;
    }

    public String getButtonText() {
        return mButtonText;
    }

    public void setButtonText(String buttonText) {
        mButtonText = buttonText;
    }

    /**
     * For a logged-in user who still has to confirm the purchase with a login. The price only
     * tells apart free carts; a free cart that holds only credits is validated.
     */
    public void invokeLoggedIn(Activity activity, BigDecimal totalPrice, boolean hasOnlyCredits) {
        mButtonIdent = activity.getString(R.string.tickeos_tracking_summary_button_login);
        // compareTo, so that 0.00 counts as zero as well
        if (totalPrice != null && totalPrice.compareTo(BigDecimal.ZERO) == 0) {
            // Example: a total of 0.00 with only credits gives the validate label, the same total
            // with a ticket gives the price-zero label, and a null total falls through to the
            // short label.
            mButtonText = activity.getString(hasOnlyCredits ? R.string.login_btn_buy_validate : R.string.login_btn_buy_price_zero);
        } else {
            mButtonText = activity.getString(R.string.login_btn_buy_short);
        }
    }

    /**
     * For a purchase that needs no further login. The price shown is the fee's total price if the
     * payment has one, else the cart's total price.
     */
    public void invokeUnregistered(Payment payment, Activity activity, CartContextProvider cartContextProvider, CartContext globalCartContext) {
        mButtonIdent = activity.getString(R.string.tickeos_tracking_summary_button_buy);

        CartPriceResponse cartPriceResponse = cartContextProvider.getCartContext().getCartPriceResponse();
        // An extra payment step takes precedence over any price, so the label then never shows an
        // amount.
        if (payment.hasAdditionalStep()) {
            mButtonText = activity.getString(R.string.button_continue);
        } else if (cartPriceResponse != null && cartPriceResponse.getCart() != null) {
            Cart cart = cartPriceResponse.getCart();
            // The zero case looks only at the cart total, before any fee is considered.
            if (cart.getTotalPrice().compareTo(BigDecimal.ZERO) == 0) {
                boolean hasOnlyCredits = globalCartContext != null && globalCartContext.hasOnlyCredits();
                mButtonText = activity.getString(hasOnlyCredits ? R.string.login_btn_buy_validate : R.string.login_btn_buy_price_zero);
            } else {
                // Example: a cart total of 10.00 and a fee total price of 10.50 put 10.50 on the
                // button, formatted with the cart's currency.
                BigDecimal price = (payment.hasFee() && payment.getFee().hasTotalPrice())
                        ? payment.getFee().getTotalPrice() : cart.getTotalPrice();
                mButtonText = activity.getString(R.string.login_btn_buy_for, FormatUtils.formatPrice(price, cart.getCurrency()));
            }
        } else {
            // There is no priced cart yet, so the label carries no amount.
            mButtonText = activity.getString(R.string.button_buy_without_price);
        }
    }
}
