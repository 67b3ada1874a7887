/*
 * Remembers the last used payment on the device by passing only its id to the injected repository.
 * Loading returns that id as a string rather than a Payment, and deleting clears it, so the caller
 * must map the id back to a payment itself.
 */
package de.rendavia.mticket.buyticket.payment;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.payment.Payment;

public class PaymentStoringManager {
    private static final String TAG = "PaymentStoringManager";

    private QuickCheckoutPaymentRepositoryInterface quickCheckoutPaymentRepository;

    public PaymentStoringManager(QuickCheckoutPaymentRepositoryInterface quickCheckoutPaymentRepository) {
        this.quickCheckoutPaymentRepository = quickCheckoutPaymentRepository;
    }

    /**
     * The payment must not be null because its id is read at once. How and when the id is written
     * is left entirely to the repository.
     */
    public void storeLastUsedPaymentLocal(@NonNull Payment payment) {
        quickCheckoutPaymentRepository.saveLocalDefaultPaymentId(payment.getId());
    }

    public String loadLastUsedPaymentIdLocal() {
        return quickCheckoutPaymentRepository.getLocalDefaultPaymentId();
    }

    public void deleteLastUsedPaymentLocal() {
        quickCheckoutPaymentRepository.deleteLocalDefaultPaymentId();
    }
}
