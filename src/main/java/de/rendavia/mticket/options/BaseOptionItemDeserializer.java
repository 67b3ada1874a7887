/*
 * A Gson deserializer that turns each JSON option object into the BaseOptionItem subclass named by
 * its "type" string. It hands the same JSON back to the Gson context to be read as that concrete
 * class. Every item it builds is then tied to the context and fragment given to the constructor,
 * and its texts are resolved from resources. A non-object element, a missing type or an unmatched
 * type value yields null.
 */
package de.rendavia.mticket.options;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.gson.GsonHelper;
import de.rendavia.mticket.options.items.BackendOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.BrowserOptionItem;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerCreditOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.EmailOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LinkExternalEntitlementOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.options.items.PlayStoreOptionItem;
import de.rendavia.mticket.options.items.PrefillCustomerDataAtUnregisteredPurchaseOptionItem;
import de.rendavia.mticket.options.items.SeasonTicketManagementOptionItem;
import de.rendavia.mticket.options.items.TConnectOptionItem;
import de.rendavia.mticket.options.items.WebViewOptionItem;

import java.lang.reflect.Type;

public class BaseOptionItemDeserializer implements JsonDeserializer<BaseOptionItem> {

    private static final String TAG = "BaseOptionItemDeserializer";
    /**
     * Values are matched with equals, so spelling and case must be exact; "externalEntitlement" is
     * camel case while the other values use underscores.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_TYPE_BACKEND = "backend";
    private static final String KEY_TYPE_CUSTOMER_DATA = "customer_data";
    private static final String KEY_TYPE_CUSTOMER_CREDIT = "customer_credit";
    private static final String KEY_TYPE_EMAIL = "email";
    private static final String KEY_TYPE_LOGIN = "login";
    private static final String KEY_TYPE_BIOMETRIC = "biometric";
    private static final String KEY_TYPE_PASSWORD_CHANGE = "change_credentials";
    private static final String KEY_TYPE_PAYMENT = "payment";
    private static final String KEY_TYPE_PLAYSTORE = "playstore";
    private static final String KEY_TYPE_WEBVIEW = "webview";
    private static final String KEY_TYPE_BROWSER = "browser";
    private static final String KEY_TYPE_PREFILL_UNREGISTERED = "customer_data_prefill";
    private static final String KEY_TYPE_TCONNECT_PERMISSIONS = "tconnect_permissions";
    private static final String KEY_TYPE_EXTERNAL_ENTITLEMENT = "externalEntitlement";
    private static final String KEY_TYPE_GEOLOCATION = "location";
    private static final String KEY_TYPE_SEASON_TICKET_MANAGEMENT = "season_ticket_management";

    /**
     * Both fields are shared by every item this deserializer produces.
     */
    private Context mContext;
    private BaseOptionFragment mFragment;

    public BaseOptionItemDeserializer(Context context, BaseOptionFragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    @Override
    public BaseOptionItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        BaseOptionItem item = null;

        if (json.isJsonObject()) {

            JsonObject typeObject = json.getAsJsonObject();
            // Each comparison puts the constant first, so a null type fails every branch and
            // leaves item null instead of throwing.
            String type = GsonHelper.getString(typeObject, KEY_TYPE);

            if (KEY_TYPE_BACKEND.equals(type)) {
                // Delegating with the concrete class lets Gson fill that subclass's fields from
                // the same JSON object.
                item = context.deserialize(json, BackendOptionItem.class);

            } else if (KEY_TYPE_CUSTOMER_DATA.equals(type)) {
                item = context.deserialize(json, CustomerDataOptionItem.class);

            } else if (KEY_TYPE_CUSTOMER_CREDIT.equals(type)) {
                item = context.deserialize(json, CustomerCreditOptionItem.class);

            } else if (KEY_TYPE_EMAIL.equals(type)) {
                item = context.deserialize(json, EmailOptionItem.class);

            } else if (KEY_TYPE_LOGIN.equals(type)) {
                item = context.deserialize(json, LoginOptionItem.class);

            } else if (KEY_TYPE_BIOMETRIC.equals(type)) {
                // Type names do not always match class names: "biometric" maps to
                // FingerprintOptionItem, "location" to GeolocationOptionItem and
                // "tconnect_permissions" to TConnectOptionItem.
                item = context.deserialize(json, FingerprintOptionItem.class);

            } else if (KEY_TYPE_GEOLOCATION.equals(type)) {
                item = context.deserialize(json, GeolocationOptionItem.class);

            } else if (KEY_TYPE_PASSWORD_CHANGE.equals(type)) {
                item = context.deserialize(json, CredentialsChangeOptionItem.class);

            } else if (KEY_TYPE_PAYMENT.equals(type)) {
                item = context.deserialize(json, PaymentOptionItem.class);

            } else if (KEY_TYPE_PLAYSTORE.equals(type)) {
                item = context.deserialize(json, PlayStoreOptionItem.class);

            } else if (KEY_TYPE_WEBVIEW.equals(type)) {
                item = context.deserialize(json, WebViewOptionItem.class);

            } else if (KEY_TYPE_BROWSER.equals(type)) {
                item = context.deserialize(json, BrowserOptionItem.class);

            } else if (KEY_TYPE_PREFILL_UNREGISTERED.equals(type)) {
                item = context.deserialize(json, PrefillCustomerDataAtUnregisteredPurchaseOptionItem.class);

            } else if (KEY_TYPE_TCONNECT_PERMISSIONS.equals(type)) {
                item = context.deserialize(json, TConnectOptionItem.class);

            } else if (KEY_TYPE_EXTERNAL_ENTITLEMENT.equals(type)) {
                item = context.deserialize(json, LinkExternalEntitlementOptionItem.class);

            } else if (KEY_TYPE_SEASON_TICKET_MANAGEMENT.equals(type)) {
                item = context.deserialize(json, SeasonTicketManagementOptionItem.class);
            }

        }

        // Only a successfully built item is wired up; null results are returned unchanged.
        if (item != null) {
            resolveResourceStrings(mFragment, mContext, item);
        }

        return item;
    }

    /**
     * The fragment and context are set before the texts are resolved, and text resolution uses the
     * resources of the context passed in.
     */
    private <T extends BaseOptionItem> void resolveResourceStrings(BaseOptionFragment fragment, Context context, T option) {
        if (option == null) {
            return;
        }

        option.setOptionFragment(fragment);
        option.setContext(context);
        option.resolveTextAndInfo(context.getResources());
    }
}
