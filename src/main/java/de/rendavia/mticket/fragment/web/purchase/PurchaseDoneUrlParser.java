/*
 * Reads the customer code and the purchase id from the query of a URL given at construction. Each
 * getter rebuilds the query map and throws its own checked exception, with the URL in the message,
 * when its key is absent. A present value is URL-decoded as UTF-8, and an encoding failure yields
 * an empty string.
 */
package de.rendavia.mticket.fragment.web.purchase;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public class PurchaseDoneUrlParser {
    private static final String TAG = "PurchaseDoneUrlParser";

    private static final String CUSTOMER_CODE = "customer_code";
    private static final String PURCHASE_ID = "purchase_id";

    private URL mUrl;

    public PurchaseDoneUrlParser(String url) throws MalformedURLException {
        super();

        // Throws MalformedURLException before any getter can run when the text is not a valid URL.
        mUrl = new URL(url);

    }

    public String getCustomerCode() throws CustomerCodeNotFoundInUrlException {
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        // Only the presence of the key is checked; an empty value passes and decodes to an empty
        // string.
        if (!queryValue.containsKey(CUSTOMER_CODE))
            throw new CustomerCodeNotFoundInUrlException(mUrl.toString());
        try {
            return URLDecoder.decode(queryValue.get(CUSTOMER_CODE), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
            return "";
        }
    }

    public String getPurchaseId() throws PurchaseIdNotFoundInUrlException {
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        // Same lookup as getCustomerCode, with the purchase_id key; a raw value of "a%2Fb" decodes
        // to "a/b".
        if (!queryValue.containsKey(PURCHASE_ID))
            throw new PurchaseIdNotFoundInUrlException(mUrl.toString());
        try {
            return URLDecoder.decode(queryValue.get(PURCHASE_ID), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
            return "";
        }
    }

    class PurchaseIdNotFoundInUrlException extends Exception {
        public PurchaseIdNotFoundInUrlException(String url) {
            super("The url called after the purchase does not contain an PurchaseId: " + url);
        }
    }

    class CustomerCodeNotFoundInUrlException extends Exception {
        public CustomerCodeNotFoundInUrlException(String url) {
            super("The url called after the purchase does not contain an CustomerCode: " + url);
        }
    }
}
