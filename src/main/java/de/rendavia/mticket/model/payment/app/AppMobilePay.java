/*
 * An App that also holds its mobile pay initialization parameters.
 */
package de.rendavia.mticket.model.payment.app;

public class AppMobilePay extends App {
    private InitParametersMobilePay parameters;

    public InitParametersMobilePay getInitParameters() {
        return parameters;
    }
}
