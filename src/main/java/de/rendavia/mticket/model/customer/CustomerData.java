package de.rendavia.mticket.model.customer;

/**
 * The current customer's data from GET customer/current, handed to the host app through
 * CustomerDataRequestCallback.onSuccess. Nothing in the library reads its fields.
 */
public class CustomerData {

    public CustomerData() {
    }
}
