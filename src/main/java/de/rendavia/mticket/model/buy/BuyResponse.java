/*
 * Holds the server's answer to a buy or confirm request: the order, error lists per area, account
 * fields, credits, and what to do next, either an app call or a browser redirect. The list getters
 * that wrap fields in ListUtils.safe, together with the has* checks, let callers test each error
 * area without null checks. getCredits returns the raw field instead, so hasCredits guards it.
 */
package de.rendavia.mticket.model.buy;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.app.App;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;

/**
 * Response of the buy/confirm request.
 */
public class BuyResponse {

    private Order order;

    private App app;

    private BrowserData browser;
    private Payment payment_object;
    private List<ValidationError> customer_consent_errors;
    private List<ValidationError> payment_errors;
    private List<ValidationError> product_errors;
    /**
     * General errors not tied to one area, read through getGeneralErrors and hasGeneralErrors.
     */
    private List<ValidationError> errors;
    private List<ValidationError> account_errors;
    private List<BaseLayoutBlock> account_fields;
    private boolean transaction_repeated;
    private List<CreditInfo> credits;

    public List<ValidationError> getAccountErrors() {
        return ListUtils.safe(account_errors);
    }

    public List<BaseLayoutBlock> getAccountFields() {
        return ListUtils.safe(account_fields);
    }

    public App getAppData() {
        return app;
    }

    public BrowserData getBrowserData() {
        return browser;
    }

    public List<CreditInfo> getCredits() {
        // Unlike the error-list getters, this may return null, so check hasCredits first.
        return credits;
    }

    public List<ValidationError> getCustomerConsentErrors() {
        return ListUtils.safe(customer_consent_errors);
    }

    public List<ValidationError> getGeneralErrors() {
        return ListUtils.safe(errors);
    }

    public Order getOrder() {
        return order;
    }

    public Payment getPayment() {
        return payment_object;
    }

    public List<ValidationError> getPaymentErrors() {
        return ListUtils.safe(payment_errors);
    }

    /**
     * Returns an empty list instead of null
     *
     * @return List of {@link ValidationError}s.
     */
    public List<ValidationError> getProductErrors() {
        return ListUtils.safe(product_errors);
    }

    public boolean hasAccountErrors() {
        return !ListUtils.isListEmpty(account_errors);
    }
    /*****************************************
     * Helper Methods to bundle the error checks.
     ******************************************/
    public boolean hasCredits() { return ((credits != null) && (credits.size() > 0)); }

    public boolean hasCustomerConsentErrors() {
        return !ListUtils.isListEmpty(customer_consent_errors);
    }

    public boolean hasGeneralErrors() {
        return !ListUtils.isListEmpty(errors);
    }

    public boolean hasPaymentErrors() {
        return !ListUtils.isListEmpty(payment_errors);
    }

    public boolean hasProductErrors() {
        return !ListUtils.isListEmpty(product_errors);
    }

    public boolean isTransactionRepeated() {
        return transaction_repeated;
    }

    public boolean requiresAppCall() {
        // Any app object at all means an app call is required, whatever its contents.
        return (app != null);
    }

    public boolean requiresBrowserRequest() {
        // A browser object without a redirect URL does not count as a browser request.
        return (browser != null) && (browser.getRedirectUrl() != null);
    }
}
