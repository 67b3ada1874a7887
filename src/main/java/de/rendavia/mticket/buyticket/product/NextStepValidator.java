/*
 * Picks the next checkout step for a priced cart as one of the NEXT_STEP constants, testing
 * conditions in a fixed priority order.
 */
package de.rendavia.mticket.buyticket.product;

import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;

public class NextStepValidator {
    public final static int NEXT_STEP_LOGIN = 0;
    public final static int NEXT_STEP_CUSTOMER_DATA = 1;
    public final static int NEXT_STEP_PAYMENT_LIST = 2;
    public final static int NEXT_STEP_PAYMENTS_MISSING = 3;
    public final static int NEXT_STEP_SUMMARY = 4;
    public final static int NEXT_STEP_UNKNOWN = 5;
    public final static int NEXT_STEP_RELATION_PRODUCT = 6;

    private NextStepValidator() {
    }

    /**
     * Priority order: missing data gives UNKNOWN, needLogin gives LOGIN, account errors give
     * CUSTOMER_DATA, then the payment checks run, and anything left over gives SUMMARY.
     */
    static int getNextStep(CartPriceResponse data, CartContextProvider fragmentProvider, boolean needLogin) {

        if (data == null) {
            return NEXT_STEP_UNKNOWN;
        }
        if (needLogin) {
            return NEXT_STEP_LOGIN;
        }
        if (data.hasAccountErrors()) {
            return NEXT_STEP_CUSTOMER_DATA;
        }
        //If we selected a payment don't open this step
        if (fragmentProvider != null && (fragmentProvider.getCartContext() == null || fragmentProvider.getCartContext().getPayment() == null)) {
            if (!data.hasPaymentMethods()) {
                return NEXT_STEP_PAYMENTS_MISSING;
            }

            if (PaymentMethodHandler.getPreselectedPayment(data.getPaymentMethods()) == null) {
                return NEXT_STEP_PAYMENT_LIST;
            }
        }
        return NEXT_STEP_SUMMARY;
    }
}
