/*
 * A FrameLayout that inflates six checkout buttons and shows one of them for the selected payment,
 * reporting taps and completed swipes to one ActionCallback as a QuickBuyButtonType.
 * updateQuickCheckoutButton picks the button: Google Pay by payment id, a PayPal variant by type,
 * stored state and app language, and otherwise a swipe or plain quick-buy button depending on a
 * backend feature flag. For those last two it builds the label from the cart price and the payment
 * hint, scales the payment logo to fixed bounds and applies the payment's tint and text colors.
 * buttonMap, filled once in init, drives visibility, enabling and listener wiring. setCallback
 * must be called before any button is used, because the handlers call the callback directly.
 */
package de.rendavia.mticket.view.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.modelutils.CustomerConsentHelper;
import de.rendavia.mticket.view.buttons.SwipeButton;
import de.tickeos.mobile.android.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class QuickCheckOutContainer extends FrameLayout implements View.OnClickListener, SwipeButton.ActionCallback {

    /**
     * Receives the type of the button that was tapped, or SWIPE once a slide completes.
     */
    public interface ActionCallback {
        void onQuickCheckoutAction(QuickBuyButtonType quickBuyButtonType);
    }

    public enum QuickBuyButtonType {GOOGLE_PAY, PAY_PAL_BUY, PAY_PAL_CONTINUE_RIGHT, PAY_PAL_CONTINUE_LEFT, SWIPE, QUICK_BUY}

    /**
     * Filled in init with a view for every constant, so loops over it reach all six buttons, in
     * enum declaration order.
     */
    EnumMap<QuickBuyButtonType, View> buttonMap = new EnumMap<QuickBuyButtonType, View>(QuickBuyButtonType.class);

    private AppCompatButton btnQuickBuy;
    private ViewGroup btnGooglePay;
    private RelativeLayout btnPayPalBuy;
    private RelativeLayout btnPayPalContinueLeft;
    private RelativeLayout btnPayPalContinueRight;
    private SwipeButton btnSwipe;

    private ActionCallback callback;

    public QuickCheckOutContainer(@NonNull Context context) {
        super(context);
        init();
    }

    public QuickCheckOutContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickCheckOutContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * If the selected product is not in the cart, the price line is skipped and the text may hold
     * only the hint line, or be empty.
     */
    private SpannableStringBuilder getButtonText(final Payment payment, CartPriceResponse cartPriceResponse, String selectedProductId) {
        CartProduct product = cartPriceResponse.getCart().getProduct(selectedProductId);
        List<BaseLayoutBlock> allBlocks = cartPriceResponse.getCart().getSummary().getLayoutBlocks();

        SpannableStringBuilder text = new SpannableStringBuilder();

        if (product != null) {
            // The fee total overrides the product price when present, e.g. a product at 2.50 with
            // a fee total of 2.75 shows 2.75, both in the product's currency.
            String price = FormatUtils.formatPrice(product.getPrice(), product.getCurrency());

            if (payment.hasFee() && payment.getFee().hasTotalPrice()) {
                price = FormatUtils.formatPrice(payment.getFee().getTotalPrice(), product.getCurrency());
            }

            // The consent label replaces the normal buy label when the backend does not show
            // consent inline and the summary blocks require consent.
            if (!BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()
                    && CustomerConsentHelper.isCustomerConsentRequired(allBlocks, true)) {
                text.append(getContext().getString(R.string.tickeos_btn_quickbuy_customer_consent, price));
            } else {
                // on API 21-25 the button text is upper-cased manually unless the backend disables all caps
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !BackendManager.getActiveBackend().hasFeatureButtonTextNotAllCaps()) {
                    text.append(getContext().getString(R.string.tickeos_btn_quickbuy, price).toUpperCase());
                } else {
                    text.append(getContext().getString(R.string.tickeos_btn_quickbuy, price));
                }
            }
        }


        // The hint goes on a second line only for stored payments that have a hint and are neither
        // PayPal nor the Google Pay wallet, since those get their own buttons.
        if (payment.isStored() && payment.hasHintText() && !payment.getType().equalsIgnoreCase("paypal") && !payment.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
            text.append("\n");

            // Taken after the newline, so the small-text span below covers only the hint.
            int start = text.length();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !BackendManager.getActiveBackend().hasFeatureButtonTextNotAllCaps()) {
                text.append(getPaymentHintText(payment).toUpperCase());
            } else {
                text.append(getPaymentHintText(payment));
            }
            text.setSpan(SpanUtils.SPAN_SMALL2, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return text;
    }

    /**
     * Returns "name (hint)", or an empty string when the payment has no hint.
     */
    private String getPaymentHintText(final Payment payment) {
        String text = "";

        if (payment.hasHintText()) {
            text = payment.getName() + " (" + payment.getHintText() + ")";
        }

        return text;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // With attachToRoot true the layout is added into this container, so the lookups below
        // find the children inside it.
        View containerView = inflater.inflate(R.layout.quick_check_out_container, this, true);

        btnGooglePay = containerView.findViewById(R.id.btn_google_pay);
        btnPayPalContinueRight = containerView.findViewById(R.id.btn_proceed_paypal_logo_right);
        btnPayPalBuy = containerView.findViewById(R.id.btn_buy_paypal_logo_left);
        btnPayPalContinueLeft = containerView.findViewById(R.id.btn_proceed_paypal_logo_left);
        btnSwipe = containerView.findViewById(R.id.btn_quickbuy_swipe);
        btnQuickBuy = containerView.findViewById(R.id.btn_quickbuy);

        buttonMap.put(QuickBuyButtonType.GOOGLE_PAY, btnGooglePay);
        buttonMap.put(QuickBuyButtonType.PAY_PAL_BUY, btnPayPalBuy);
        buttonMap.put(QuickBuyButtonType.PAY_PAL_CONTINUE_RIGHT, btnPayPalContinueRight);
        buttonMap.put(QuickBuyButtonType.PAY_PAL_CONTINUE_LEFT, btnPayPalContinueLeft);
        buttonMap.put(QuickBuyButtonType.SWIPE, btnSwipe);
        buttonMap.put(QuickBuyButtonType.QUICK_BUY, btnQuickBuy);

        for (Map.Entry<QuickBuyButtonType, View> entry : buttonMap.entrySet()) {
            // The swipe button reports through SwipeButton.ActionCallback, which ends in
            // onSlideCompleted, instead of a click listener.
            if (entry.getKey().equals(QuickBuyButtonType.SWIPE)) {
                ((SwipeButton) entry.getValue()).setCallback(this);
            } else {
                entry.getValue().setOnClickListener(this);
            }
        }
    }

    /**
     * A null drawable is left alone; the caller then passes null on, and no icon is set.
     */
    private void setupPaymentButtonDrawableBounds(final Drawable paymentButtonDrawable) {
        if (paymentButtonDrawable == null) {
            return;
        }

        final int drawableWidth = paymentButtonDrawable.getIntrinsicWidth();
        final int drawableHeight = paymentButtonDrawable.getIntrinsicHeight();

        // Pixel sizes are held as floats so the ratios below use floating-point division.
        final float maxWidth = getResources().getDimensionPixelSize(R.dimen.tickeos_payment_button_icon_bounds_width);
        final float maxHeight = getResources().getDimensionPixelSize(R.dimen.tickeos_payment_button_icon_bounds_height);

        // The smaller ratio keeps the aspect ratio and fits both limits, e.g. a 200x100 logo in
        // 100x40 bounds gives ratios 0.5 and 0.4, so scale 0.4 and 80x40.
        final float scale = Math.min(maxWidth / (float) drawableWidth, maxHeight / (float) drawableHeight);

        // The int casts truncate, so the result never exceeds the bound sizes.
        final int newDrawableWidth = (int) ((float) drawableWidth * scale);
        final int newDrawableHeight = (int) ((float) drawableHeight * scale);

        paymentButtonDrawable.setBounds(0, 0, newDrawableWidth, newDrawableHeight);
    }

    /**
     * Every other button is set to GONE, so after this call only the requested button is visible.
     */
    private void showButton(QuickBuyButtonType quickBuyButtonType) {
        for (Map.Entry<QuickBuyButtonType, View> entry : buttonMap.entrySet()) {
            if (entry.getKey().equals(quickBuyButtonType)) {
                entry.getValue().setVisibility(VISIBLE);
            } else {
                entry.getValue().setVisibility(GONE);
            }
        }
    }

    private void updateQuickBuyButton(CartPriceResponse cartPriceResponse, String selectedProductId, Payment payment, Drawable paymentButtonDrawable) {
        SpannableStringBuilder buttonText = getButtonText(payment, cartPriceResponse, selectedProductId);

        // Bounds must be set before setCompoundDrawables, which draws with the drawable's existing
        // bounds.
        setupPaymentButtonDrawableBounds(paymentButtonDrawable);

        if (payment.hasTintColor()) {
            Drawable sourceDrawable = btnQuickBuy.getBackground();

            if (sourceDrawable != null) {
                // mutate gives this background its own state, so the color filter does not reach
                // other views sharing the same drawable.
                sourceDrawable.mutate();
                // The tint color is stored without the leading '#'; parseColor throws
                // IllegalArgumentException for text it cannot read.
                sourceDrawable.setColorFilter(Color.parseColor("#" + payment.getTintColor()), PorterDuff.Mode.SRC_OVER);
            }
        }

        if (payment.hasTextColor()) {
            btnQuickBuy.setTextColor(Color.parseColor("#" + payment.getTextColor()));
        }

        btnQuickBuy.setCompoundDrawables(null, null, paymentButtonDrawable, null);
        btnQuickBuy.setText(buttonText);
    }

    /**
     * Same steps as updateQuickBuyButton, applied to the swipe button, with the logo passed to
     * setButtonDrawable.
     */
    private void updateSwipeButton(CartPriceResponse cartPriceResponse, String selectedProductId, Payment payment, Drawable paymentButtonDrawable) {
        SpannableStringBuilder buttonText = getButtonText(payment, cartPriceResponse, selectedProductId);

        setupPaymentButtonDrawableBounds(paymentButtonDrawable);

        if (payment.hasTintColor()) {
            Drawable sourceDrawable = btnSwipe.getBackground();
            sourceDrawable.mutate();

            sourceDrawable.setColorFilter(Color.parseColor("#" + payment.getTintColor()), PorterDuff.Mode.SRC_OVER);
        }

        if (payment.hasTextColor()) {
            btnSwipe.setTextColor(Color.parseColor("#" + payment.getTextColor()));
        }

        btnSwipe.setButtonDrawable(paymentButtonDrawable);
        btnSwipe.setText(buttonText);
    }

    @Override
    public void onClick(View view) {
        // Only the five click-wired buttons are matched; other ids are ignored, and the swipe
        // reports through onSlideCompleted.
        int id = view.getId();

        if (id == R.id.btn_google_pay) {
            callback.onQuickCheckoutAction(QuickBuyButtonType.GOOGLE_PAY);
        } else if (id == R.id.btn_proceed_paypal_logo_right) {
            callback.onQuickCheckoutAction(QuickBuyButtonType.PAY_PAL_CONTINUE_RIGHT);
        } else if (id == R.id.btn_proceed_paypal_logo_left) {
            callback.onQuickCheckoutAction(QuickBuyButtonType.PAY_PAL_CONTINUE_LEFT);
        } else if (id == R.id.btn_buy_paypal_logo_left) {
            callback.onQuickCheckoutAction(QuickBuyButtonType.PAY_PAL_BUY);
        } else if (id == R.id.btn_quickbuy) {
            callback.onQuickCheckoutAction(QuickBuyButtonType.QUICK_BUY);
        }

    }

    @Override
    public void onSlideCompleted() {
        callback.onQuickCheckoutAction(QuickBuyButtonType.SWIPE);
    }

    /**
     * Puts the swipe button back to its start after a completed slide, so it can be slid again.
     */
    public void resetSwipeButton() {
        ((SwipeButton) buttonMap.get(QuickBuyButtonType.SWIPE)).resetButton();
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each button is enabled or disabled too, hidden ones included, so the state holds when
        // another button is shown.
        super.setEnabled(enabled);

        for (Map.Entry<QuickBuyButtonType, View> entry : buttonMap.entrySet()) {
            entry.getValue().setEnabled(enabled);
        }
    }

    /**
     * Changes only the logo on the quick-buy and swipe buttons and leaves their text and colors as
     * they are.
     */
    public void setPaymentButtonDrawable(final Drawable paymentButtonDrawable) {
        setupPaymentButtonDrawableBounds(paymentButtonDrawable);

        btnQuickBuy.setCompoundDrawables(null, null, paymentButtonDrawable, null);
        btnSwipe.setButtonDrawable(paymentButtonDrawable);

        btnQuickBuy.setCompoundDrawables(null, null, paymentButtonDrawable, null);
    }

    public void updateQuickCheckoutButton(CartPriceResponse response, Payment payment, String selectedProductId) {
        // The Google Pay wallet is matched by payment id before the type checks, so it never
        // reaches the PayPal or generic branches.
        if (payment.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
            showButton(QuickBuyButtonType.GOOGLE_PAY);
        } else if (payment.getType().equalsIgnoreCase("paypal")) {
            final Context context = getContext();
            // PayPal buttons change only when the feature check returns 0; otherwise button
            // visibility stays as it was.
            if (new FeatureChecker(context).isAvailable(payment.getNeededFeatures()) == 0) {
                if (payment.isStored()) {
                    showButton(QuickBuyButtonType.PAY_PAL_BUY);
                } else {
                    // German app language uses the variant with the logo on the right, any other
                    // language the one with it on the left.
                    if (ResourceUtils.getAppLanguageISO(getResources()).equals("de")) {
                        showButton(QuickBuyButtonType.PAY_PAL_CONTINUE_RIGHT);
                    } else {
                        showButton(QuickBuyButtonType.PAY_PAL_CONTINUE_LEFT);
                    }
                }
            }
        } else {
            // Payments of any other type get a logo looked up by its identifier, which may be null
            // and then leaves the button without an icon.
            Drawable drawable = TickeosLibraryInternal.getDrawableByIdentifier(getContext(), payment.getLogoResourceIdentifierQuickcheckout());

            if (BackendManager.getActiveBackend().hasFeatureQuickCheckoutSwipeToBuy()) {
                updateSwipeButton(response, selectedProductId, payment, drawable);
                showButton(QuickBuyButtonType.SWIPE);
            } else {
                updateQuickBuyButton(response, selectedProductId, payment, drawable);
                showButton(QuickBuyButtonType.QUICK_BUY);
            }
        }

        // The container is made visible on every path, including when no button was switched.
        setVisibility(VISIBLE);
    }
}
