/*
 * An App variant that carries its Google Pay initialization parameters.
 */
package de.rendavia.mticket.model.payment.app;

public class GooglePayApp extends App {
    private InitParametersGooglePay parameters;

    public InitParametersGooglePay getInitParametersGooglePay() {
        return parameters;
    }
}
