package de.rendavia.mticket.buyticket.payment;

/**
 * Storage for a single quick checkout payment id; saving replaces any previous id.
 */
public interface QuickCheckoutPaymentRepositoryInterface {
    /**
     * Store the given id of the payment as default payment for quick checkout
     *
     * @param defaultPaymentId id of the payment which should be stored as default payment for
     *                         quick checkout
     */
    void saveLocalDefaultPaymentId(String defaultPaymentId);

    /**
     * Get the default stored payment id for the quick checkout from local storage (shared
     * preferences)
     *
     * @return the id of the default quick checkout payment
     */
    String getLocalDefaultPaymentId();

    /**
     * Delete the default payment id of the local storage
     */
    void deleteLocalDefaultPaymentId();
}
