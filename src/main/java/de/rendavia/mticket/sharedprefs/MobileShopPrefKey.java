/*
 * Lists every preference entry of the shop session, from login and tConnect data to cart state,
 * sync timestamps, content hashes, server time values and UI state. Each constant is paired with
 * its fixed storage string. Callers pass the constant, and the string is read through getKey.
 */
package de.rendavia.mticket.sharedprefs;

/**
 * Keys of the values kept in {@link SharedPrefs}. The key string is the name in the preferences
 * file and also seeds the encryption key of its value, so it must never change.
 */
public enum MobileShopPrefKey {
    /**
     * No two constants may share a string, or they would read and write the same preference entry.
     */
    ACTIVE_BACKEND("active_backend"),
    ANONYMOUS_TYPE("anonymous_type"),
    AUTHORIZATION("authorization"),
    AUTH_TYPE("auth_type"),
    CART_CONTEXT("cart_context"),
    CART_LAST_CHANGE_DATE("cart_last_change_date"),
    CATEGORIES_TREE("categories_tree"),
    CHECKBOX_CONFIRM_PURCHASE("checkbox_confirm_purchase"),
    CHECKBOX_FINGERPRINT_CONFIRMATION("checkbox_fingerprint_confirmation"),
    CHECKBOX_LOGIN("checkbox_login"),
    CHECKBOX_STATION_GEOLOCATION("checkbox_station_geolocation"),
    CUSTOMER_CONFIRMED_PURCHASE("customer_confirmed_purchase"),
    CUSTOMER_LANGUAGE("customer_language"),
    CUSTOMER_LOGIN_TIMESTAMP("customer_login_timestamp"),
    CUSTOMER_PASSWORD("customer_password"),
    CUSTOMER_USERNAME("customer_username"),
    DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable"),
    DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY("default_quick_checkout_payment_key"),
    DYNAMIC_CONTENT_REQUIRED("dynamic_content_required"),
    KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_sec"),
    KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_sec"),
    LAST_ACTIVE_PRODUCT_TAB("last_active_product_tab"),
    LAST_ACTIVE_TAB("last_active_tab"),
    LAST_MANIFEST_SYNC("last_manifest_sync"),
    LAST_TICKET_SYNC("last_ticket_sync"),
    MESSAGES_HASH("messages_hash"),
    PRODUCT_HASH("product_hash"),
    PRODUCT_PRESETS_HASH("product_presets_hash"),
    SELECTED_PRODUCT_CATEGORY_ID("selected_product_category_id"),
    SERVER_TIME("server_time"),
    SERVER_TIME_ELAPSED_SYSTEM("server_time_elapsed_system"),
    SERVER_TIME_OFFSET("server_time_offset"),
    SHOW_VALIDITY_HINT("show_validity_hint"),
    TCONNECT_ACCESS_TOKEN("tconnect_access_token"),
    TCONNECT_FIRST_NAME("tconnect_first_name"),
    TCONNECT_LAST_NAME("tconnect_last_name"),
    TCONNECT_USERNAME("tconnect_username"),
    TEMP_BUY_RESPONSE("temp_buy_response"),
    TICKEOS_INSTANCE("tickeos_instance"),
    TICKEOS_VERSION("tickeos_version"),
    TICKEOS_VERSION_DATE("tickeos_version_date"),
    UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA("unregistered_customer_checkbox_prefill_personaldata"),
    UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL("unregistered_customer_fields_for_prefill"),
    VOUCHER_LINK_URI("voucher_link_uri"),
    WIDGET_UPDATE_UPTIME("widget_update_uptime");

    /**
     * Kept apart from name(), so the stored string does not depend on the Java constant name;
     * SERVER_TIME_ELAPSED_SYSTEM, for example, maps to "server_time_elapsed_system".
     */
    private final String key;

    MobileShopPrefKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
