package de.rendavia.mticket.buyticket.payment;

import androidx.annotation.NonNull;

import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.session.MobileShopAuthType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which fetches the payments that should be shown in the quick buy checkout fragment
 * depending on the available payment methods of the product, the local payment id and available features
 */
public class QuickCheckoutPaymentMethodManager {
    private static final String TAG = "QuickCheckoutPaymentMethodManager";

    public QuickCheckoutPaymentMethodManager() {
    }

    /**
     * Checks which payment contains the local payment id and returns it
     *
     * @param payments         Possible payments for quick checkout
     * @param localPaymentId   id of the default payment which was saved in the local shared
     *                         preference
     * @return The payment which contains the local payment id
     */
    private Payment getLocalPayment(List<Payment> payments, String localPaymentId) {
        for (Payment payment : payments) {
            if (payment.getId().equals(localPaymentId)) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Returns the default payment of the customer.
     *
     * @param payments List of available payment methods.
     * @return Returns the default customer payment method or null if there is no default payment
     * of the customer.
     */
    private Payment getCustomerDefaultPayment(List<Payment> payments) {
        for (Payment payment : payments) {
            if (payment.isCustomerDefault()) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Returns the first payment which is marked as system default.
     *
     * @param payments List of available payment methods.
     * @return Returns the system default payment method or null if there is no
     * default payment.
     */
    private Payment getSystemDefaultPayment(List<Payment> payments) {
        for (Payment payment : payments) {
            if (payment.isSystemDefault()) {
                return payment;
            }
        }
        return null;
    }

    /**
     * If there is only one payment possible for the product, then this is returned
     *
     * @param validPaymentsForQuickCheckout All payments which are valid for the product and
     *                                      for quick checkout
     * @return Payment object if there is only one payment possible, otherwise null
     */
    private Payment getSinglePayment(List<Payment> validPaymentsForQuickCheckout) {
        if (validPaymentsForQuickCheckout.size() == 1) {
            return validPaymentsForQuickCheckout.get(0);
        } else {
            return null;
        }
    }

    /**
     * Get single payment object which should be shown in quick checkout fragment
     *
     * @param validPaymentsForQuickCheckout All payments which are valid for the product and
     *                                      need no further action towards it (e.g. change data
     *                                      field of credit assurance)
     * @param localPaymentId                local payment id of the default quick checkout payment
     * @return The payment object which should be quick checkout, otherwise null
     */
    public Payment getQuickCheckoutPayment(List<Payment> validPaymentsForQuickCheckout, String localPaymentId) {
        Payment quickCheckoutPayment = null;

        //1. try to get the local quick checkout payment
        if (localPaymentId != null && !localPaymentId.equals("")) {
            quickCheckoutPayment = getLocalPayment(validPaymentsForQuickCheckout, localPaymentId);
        }

        //2. try to get the customer default payment
        if (quickCheckoutPayment == null) {
            quickCheckoutPayment = getCustomerDefaultPayment(validPaymentsForQuickCheckout);
        }

        //3. try to get the system default payment
        if (quickCheckoutPayment == null) {
            quickCheckoutPayment = getSystemDefaultPayment(validPaymentsForQuickCheckout);
        }

        //4. try to get a single payment
        if (quickCheckoutPayment == null) {
            quickCheckoutPayment = getSinglePayment(validPaymentsForQuickCheckout);
        }

        return quickCheckoutPayment;
    }

    /**
     * Returns an empty list when quick buy is unavailable for the cart or login state, without
     * checking any payment.
     */
    public List<Payment> getValidQuickCheckoutPayments(List<Payment> possiblePayments, @NonNull CartPriceResponse cartPriceResponse, MobileShopAuthType authType,
                                                       String productToPerformQuickCheckout, Boolean anonymousPurchasePreferEserviceLogin, FeatureChecker mFeatureChecker, String startupLoginMode) {
        QuickBuyValidator validator = new QuickBuyValidator();
        List<Payment> validPaymentsForQuickCheckout = new ArrayList<>();
        // A new validator is created per call because its flag never resets.
        if (validator.isQuickBuyAvailable(authType, anonymousPurchasePreferEserviceLogin, productToPerformQuickCheckout, cartPriceResponse, startupLoginMode)) {
            for (Payment payment : possiblePayments) {
                // remove all payment methods which are either not selectable or need further action towards them
                // remove all payment methods whose needed features are not available
                if ((payment.isQuickCheckoutSupported() || payment.isCustomerDefault()) && !payment.hasChangeableFields() && payment.isSelectable()
                        && mFeatureChecker.isAvailable(payment.getNeededFeatures()) == FeatureChecker.AVAILABLE) {
                    validPaymentsForQuickCheckout.add(payment);
                }
            }
        }
        return validPaymentsForQuickCheckout;
    }

}
