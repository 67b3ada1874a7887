package de.rendavia.mticket.view.buttons;

import android.content.Context;
import android.util.AttributeSet;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.NextStepValidator;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class ProceedButton extends ThemeButton {

    private static final String TAG = "ProceedButton";

    /**
     * Starts empty and keeps the last value if an unknown step is passed.
     */
    private String mTrackProceedButtonIdentifier = "";


    public ProceedButton(Context context) {
        super(context);
    }

    public ProceedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProceedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Updates the text on proceed button depending on the product and the shopping cart.
     *
     * @param nextStep    the next step, which selects the text on the proceed button
     * @param price       the price; a price of zero selects the label for free products
     * @param identifier  the product identifier to identify a product that is already paid
     * @param hasChanges  true, if there has been changes on the shopping cart
     * @param creditInfos the credit info to know if ticket is free and already payed
     */
    public void updateProceedButton(int nextStep, BigDecimal price, final ProductIdentifier identifier, boolean hasChanges, List<CreditInfo> creditInfos) {
        // Steps 0 to 6 are mapped below; any other value only logs a warning and leaves both the
        // text and the tracking identifier as they were.
        switch (nextStep) {
            case NextStepValidator.NEXT_STEP_LOGIN:
                setText(R.string.button_proceed_login);
                mTrackProceedButtonIdentifier = getContext().getString(R.string.tickeos_tracking_product_button_login);
                break;

            case NextStepValidator.NEXT_STEP_CUSTOMER_DATA:
                setText(R.string.button_proceed_customer_data);
                mTrackProceedButtonIdentifier = getContext().getString(R.string.tickeos_tracking_product_button_personal_data);
                break;

            case NextStepValidator.NEXT_STEP_PAYMENT_LIST:
                setText(R.string.button_proceed_payment_list);
                mTrackProceedButtonIdentifier = getContext().getString(R.string.tickeos_tracking_product_button_payment_list);
                break;

            // Steps 3, 4 and 5 share one label choice that depends on the shopping cart, the price
            // and the credit infos.
            case NextStepValidator.NEXT_STEP_PAYMENTS_MISSING:
            case NextStepValidator.NEXT_STEP_SUMMARY:
            case NextStepValidator.NEXT_STEP_UNKNOWN:
                handleUnknownNextStep(price, identifier, hasChanges, creditInfos);
                mTrackProceedButtonIdentifier = getContext().getString(R.string.tickeos_tracking_product_button_summary);
                break;

            case NextStepValidator.NEXT_STEP_RELATION_PRODUCT:
                setText(R.string.button_proceed_relation_product);
                // Step 6 shares the summary tracking identifier with steps 3 to 5 but has its own
                // label.
                mTrackProceedButtonIdentifier = getContext().getString(R.string.tickeos_tracking_product_button_summary);
                break;

            default:
                LogCat.w(TAG, "updateProceedButton: unknown nextStep=" + nextStep);
                break;
        }
    }

    // set the right proceed button text, if next step unknown
    private void handleUnknownNextStep(BigDecimal price, final ProductIdentifier identifier, boolean hasChanges, List<CreditInfo> creditInfos) {
        // With a shopping cart the label depends only on hasChanges; price and credit infos are
        // ignored.
        if (BackendManager.getActiveBackend().hasFeatureShoppingCart()) {
            if (hasChanges) {
                // Changes in shopping cart
                setText(R.string.button_proceed_summary_cart_changes);

            } else {
                // No changes in shopping cart
                setText(R.string.button_proceed_summary_cart);
            }
        } else {
            if (hasChanges) {
                // Changes in shopping cart
                setText(R.string.button_proceed_summary_cart_changes);

            } else if (price != null && price.compareTo(BigDecimal.ZERO) == 0 && creditInfos != null) {

                // check, if product is already payed
                boolean isFreeAndPayed = false;
                if (!creditInfos.isEmpty()) {

                    for (CreditInfo creditInfo : creditInfos) {

                        // A null identifier never matches, so a free product without an identifier
                        // always gets the price-zero label.
                        if (identifier != null && identifier.equals(creditInfo.getProductIdentifier())) {
                            isFreeAndPayed = true;
                            break;
                        }
                    }
                }

                if (isFreeAndPayed) {
                    setText(R.string.button_proceed_summary_no_cart_validate);
                } else {
                    setText(R.string.button_proceed_summary_no_cart_price_zero);
                }

            } else {
                // label for proceed button if no shopping cart exists
                setText(R.string.button_proceed_summary_no_cart);
            }
        }
    }


    /**
     * @return the tracking parameter for the proceed button
     */
    public String getTrackProceedButtonIdentifier() {
        return mTrackProceedButtonIdentifier;
    }
}
