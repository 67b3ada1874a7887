/*
 * Picks the payment to preselect: a lone selectable entry, else the first selectable customer
 * default, else null for a null or empty list or when neither applies.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.payment.Payment;

import java.util.List;

public class PaymentMethodHandler {

    private PaymentMethodHandler() {
    }

    private static Payment getCustomerDefaultPaymentMethod(final List<Payment> payments) {
        if (payments != null) {
            for (final Payment payment : payments) {
                // Both flags must hold, so a default that is not selectable is passed over and the
                // scan goes on.
                if (payment.isCustomerDefault() & payment.isSelectable()) {
                    return payment;
                }
            }
        }

        return null;
    }

    public static Payment getPreselectedPayment(final List<Payment> payments) {

        if (!ListUtils.isListEmpty(payments)) {

            // A lone entry that is not selectable falls through to the default search, which also
            // rejects it.
            if (payments.size() == 1 && payments.get(0).isSelectable()) {
                return payments.get(0);

            } else if (hasDefaultPaymentMethod(payments)) {
                return getCustomerDefaultPaymentMethod(payments);
            }
        }

        return null;
    }

    private static boolean hasDefaultPaymentMethod(final List<Payment> payments) {
        return getCustomerDefaultPaymentMethod(payments) != null;
    }
}
