/*
 * Holds the current customer's profile fields, read from JSON and exposed only through getters
 * with no setters. Missing keys stay null.
 */
package de.rendavia.mticket.model.customer;

/**
 * The current customer's data from GET customer/current, handed to the host app through
 * CustomerDataRequestCallback.onSuccess. Nothing in the library reads its fields.
 */
public class CustomerData {
    private String username;
    /**
     * The snake-case names match the JSON keys; the getters give the camel-case names.
     */
    private String customer_code;
    private String email;
    private String first_name;
    private String last_name;

    public CustomerData() {
    }

    public String getUsername() {
        return username;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }
}
