package de.rendavia.mticket.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;

import java.math.BigDecimal;

/**
 * A class to control the supported Google Pay features of this application.
 */
public final class GooglePayAccessor {
    private static final String
            TAG = "GooglePayAccessor";

    /**
     * Lazily created singleton; clear() drops it so the next getInstance() builds a new one.
     */
    private static GooglePayAccessor sInstance = null;

    /**
     * The context is not kept.
     */
    private GooglePayAccessor(Context context) {

    }

    public static void clear() {
        sInstance = null;
    }

    public static GooglePayAccessor getInstance(Context context) {
        // create the instance on demand
        if(sInstance == null) {
            sInstance = new GooglePayAccessor(context);
        }
        return sInstance;
    }

    public JsonElement getGooglePayPaymentData() {
        // No payment data is available here, so a Json null is returned.
        return JsonNull.INSTANCE;
    }

    public JsonElement getGooglePayPersonData() {
        return JsonNull.INSTANCE;
    }

    /**
     * Always reports the same fixed availability state, as Google Pay is not supported here.
     */
    public static int isAvailable(Context activity) {
        // The fixed value does not depend on the device or the given context.
        return 3;
    }

    public boolean handleAppResult(int resultCode, Intent data) {
        // Only RESULT_OK counts as success; the intent data is ignored.
        return resultCode == Activity.RESULT_OK;
    }

    public boolean isReadyToPay() {
        // Never ready, so callers should not start a payment.
        return false;
    }

    public void startPayment(Activity activity, InitParametersGooglePay data, int requestCode, BigDecimal price) {
        // nothing to handle
    }
}
