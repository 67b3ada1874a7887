package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;
import de.rendavia.mticket.BrowserUris;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.modelutils.BlockUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class PaymentUtil {

    private PaymentUtil() {
    }

    /**
     * Fill the hidden fields for this payment provider.
     * <p>
     * The hidden fields are:
     * <ul>
     * <li>done_url</li>
     * <li>cancel_url</li>
     * <li>magnes_guid</li>
     * <li>google_pay_payment_data</li>
     * <li>redirectUri (MobilePay only)</li>
     * </ul>
     *
     * @param tickeosActivity activity used to generate the URIs, must not be null
     * @param payment         payment whose layout fields are checked
     * @param values          map receiving the hidden field values
     */
    public static void fillHiddenFields(TickeosActivity tickeosActivity, Payment payment,
                                        Map<String, String> values) {
        // Verify parameters and initialize output map
        if (tickeosActivity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        // A map created here is local, so the filled values are lost to the caller; pass a map to
        // receive them.
        if (values == null) {
            values = new HashMap<>(3);
        }

        // Checked after the activity and map checks, so a null activity still throws even without
        // a payment.
        if (payment == null) {
            return;
        }

        // Fill in the URIs
        BaseLayoutField doneURIField = BlockUtils.getFieldByName(payment.getLayoutBlocks(),
                "done_url");
        BaseLayoutField cancelURIField = BlockUtils.getFieldByName(payment.getLayoutBlocks(),
                "cancel_url");

        // One pair serves both URLs so done and cancel come from the same generateUriPair call.
        if (doneURIField != null || cancelURIField != null) {
            // Just create an URI pair here
            BrowserUris.UriPair uriPair = tickeosActivity.generateUriPair();

            if (doneURIField != null) {
                values.put("done_url", uriPair.getDoneUri().toString());
            }
            if (cancelURIField != null) {
                values.put("cancel_url", uriPair.getCancelUri().toString());
            }
        }

        // Fill in Magnes GUID
        if (BlockUtils.getFieldByName(payment.getLayoutBlocks(), "magnes_guid") != null) {
            // Initialised right before reading the pairing id so the id exists even if Magnes was
            // not set up earlier.
            MagnesAccessor.init(tickeosActivity, null);
            values.put("magnes_guid", MagnesAccessor.getPairingId());
        }

        // Fill in Google Pay payment data
        // Only use Google Pay payment data, if the payment has a field for it
        if (BlockUtils.getFieldByName(payment.getLayoutBlocks(), "google_pay_payment_data") != null) {
            final GooglePayAccessor googlePayAccessor = GooglePayAccessor.getInstance(tickeosActivity);
            final JsonElement paymentData = googlePayAccessor.getGooglePayPaymentData();
            // A JSON null is skipped as well, so the field is left out instead of being sent as
            // the text "null".
            if (paymentData != null && !paymentData.isJsonNull()) {
                values.put("google_pay_payment_data",
                        GsonUtils.getGson().toJson(paymentData));
            }
        }


        // Fill in MobilePay redirect URI
        if ("mobile_pay_mobile_pay".equals(payment.getId())) {
            BrowserUris.UriPair uriPair = tickeosActivity.generateUriPair();
            values.put("redirectUri", uriPair.getDoneUri().toString());
        }
    }

    static Drawable getLogoDrawable(Payment payment, Context context) {
        return TickeosLibraryInternal.getDrawableByIdentifier(context, payment.getLogoResourceIdentifier());
    }
}
