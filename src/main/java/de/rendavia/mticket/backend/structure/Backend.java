/*
 * Holds the settings of one shop server and builds every server address the client uses from them.
 * Service endpoints go through getUrl, which joins the protocol, the effective host, an optional
 * port, the effective route and a path name. Cached static resources go through getStaticUrl,
 * which adds a hashed file name under the static route. Web view pages are built with Uri.Builder
 * from the host and the product list route, sometimes with a Base64 authorization parameter taken
 * from the session. The feature checks are exact lookups in the license list. Host, route and port
 * overrides set through the setters apply to every URL built afterwards.
 */
package de.rendavia.mticket.backend.structure;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.HashAlgorithms;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.TimeZone;

/**
 * Each instance describes one server setup. The only setters here are for host, route, port, API
 * key, client name and position, so every other value keeps the default written on its field
 * unless it is assigned elsewhere.
 */
public class Backend {
    /**
     * Log tag, used by addAuthorizationParameter.
     */
    private static final String TAG = Backend.class.getSimpleName();
    private String vuIdentifier;
    private String vuFullName;

    /**
     * Has no initializer, so getServiceOptionsFilename returns null until a value is assigned; the
     * same holds for infoOptionsFilename below.
     */
    private String serviceOptionsFilename;
    private String infoOptionsFilename;
    /**
     * Default resource name, returned unchanged by getTicketUserFilename.
     */
    private String ticketUserFilename = "tickeos_ticketuser_fields";

    // {{ webservice
    private String webservice_protocol = "https";
    /**
     * Path names that getUrl appends directly after the route. The route ends with a slash, so
     * these names carry no leading slash.
     */
    private String webservice_path_manifest = "manifest";
    private String webservice_path_product = "product";
    /**
     * The query part travels inside the name. URL keeps it in its file part, so
     * getProductStorableUrl yields a URL whose query is storable=true.
     */
    private String webservice_path_product_storable = "product?storable=true";
    private String webservice_path_messages = "messages";
    private String webservice_path_login = "login";
    private String webservice_path_logout = "logout";
    private String webservice_path_claimTicket = "claimTicket";
    /**
     * Multi-segment paths like this one are appended as they are, slashes included, because getUrl
     * only concatenates strings.
     */
    private String webservice_path_external_entitlement = "customer/external_entitlement/link";
    private String webservice_path_contingent = "contingent";
    private String webservice_external_entitlement_fields = "customer/external_entitlement/fields";
    /**
     * This is not a path. It is the query parameter name under which the web view URLs carry the
     * encoded authorization.
     */
    private String webservice_key_authorization = "authorization";
    private String webservice_path_customer_storages = "customer/storages";
    private String webservice_path_customer_data = "customer/current";
    // }} webservice

    private String iosOnly;
    private String androidOnly;
    /**
     * When this is null or empty, getTimeZone falls back to a fixed zone instead of using this
     * value.
     */
    private String timezone;
    private String clientName;
    /**
     * Read by getAPIKey and replaced by setAPIKey.
     */
    private String applicationKey;

    /**
     * A non-null value switches usesWebviewRegistration on. The URL is handed out exactly as
     * stored, with no host or route added.
     */
    private String optionExtraWebviewRegistrationUrl;
    private String optionExtraWebviewRegistrationDoneUrl;
    /**
     * A non-null value switches usesWebviewForgotPassword on.
     */
    private String optionExtraWebviewForgotPasswordUrl;
    private String optionExtraWebviewForgotPasswordDoneUrl;
    /**
     * Default name of the username key, returned unchanged by getWebviewRegistrationKeyUsername.
     */
    private String optionExtraWebviewRegistrationKeyUsername = "username";

    /**
     * Serves two purposes. A non-null value makes usesWebViewProductList true, and the value is
     * the first path segment of every web view URL built below.
     */
    private String optionExtraWebViewProductListRoute;
    /**
     * Returned as is by usesWebViewExternalPreconfiguration. A boolean field defaults to false.
     */
    private boolean optionWebViewExternalPreconfiguration;

    /**
     * Epoch time in milliseconds, passed out unchanged by getSignatureEnforceDate.
     */
    private long signatureEnforceDate = 1483225200000L; // 2017-01-01 Timestamp in milliseconds

    /**
     * Milliseconds, passed out unchanged by getDelayForPurchaseRetry.
     */
    private long delayForPurchaseRetry = 10000; // ten seconds

    /**
     * Milliseconds. It is exposed under the name getCartProductDeleteOffset.
     */
    private long cartDeleteOffset = 86400000; // one day

    /**
     * Default prefix, returned by getTrackerEventPrefix.
     */
    private String optionExtraTrackerEventPrefix = "TICKeosMobileShop.";

    /**
     * Every hasFeature check and shouldReportCrash call contains on this list directly, so it must
     * be filled before any of them is asked. Matching uses String.equals, which is exact and
     * case-sensitive.
     */
    private List<String> licenses;

    /**
     * getHost returns overriddenHost whenever it is non-empty, and backendHost otherwise. setHost
     * writes only the override.
     */
    private String backendHost, overriddenHost = null;
    /**
     * Null means no explicit port. getUrl and getStaticUrl then use the URL constructor without a
     * port, so the protocol's default port applies. The web view builders never read this field.
     */
    private Port mPort = null;
    /**
     * getRoute resolves overriddenRoute over backendRoute in the same way the host is resolved.
     * The static route below has no override.
     */
    private String backendRoute = "/index.php/mobileService/", overriddenRoute = null;
    /**
     * Base path for getStaticUrl. The resource id and the hashed file name are appended after it.
     */
    private String backendStaticRoute = "/uploads/mobile/";
    /**
     * isValid requires this to be non-empty.
     */
    private String appTheme;
    private boolean backendIsDefault;
    /**
     * Stored as text. setPosition formats an int into it and getPosition parses it back, so a
     * missing or non-numeric value makes getPosition throw NumberFormatException.
     */
    private String backendPosition;
    private String optionExtraMatomoUrl;
    /**
     * Kept as text and parsed on each call to getMatomoSiteId. The dispatch interval below is
     * handled the same way with Long.parseLong.
     */
    private String optionExtraMatomoSiteId;
    private String optionExtraMatomoDispatchInterval;
    private String optionExtraMatomoEventPrefix;
    /**
     * isLiveEnvironment calls equals on this field, so it must be non-null before that check.
     */
    private String backendType;
    /**
     * Returned by getKey. It is required by isValid and is the fourth element of the user agent.
     */
    private String identifier;
    private String displayName;

    /**
     * Default layout resource names, returned by their getters. bottomNavigationLayoutFile has no
     * default.
     */
    private String layoutBlockFile = "tickeos_layoutblock_default";
    private String layoutBlockFileNoBackground = "tickeos_layoutblock_default_no_bg";
    private String bottomNavigationLayoutFile;

    private String statusBarFile = "tickeos_status_bar_bg";

    /**
     * Default returned by getExternalProductServiceFallback.
     */
    private String optionExternalProductServiceFallback = "hafas";

    // static files are named after a hash of client name, API version and resource name
    private String getFilenameAsSHA1(String name) {
        // The pipe separator keeps the parts apart. For example, client "x" and name "manifest"
        // hash the text "x|2021.01|manifest". Changing the client name or getAPIVersion therefore
        // changes every static file name.
        return HashAlgorithms.getSha1(getClientName() + "|" + getAPIVersion() + "|" + name);
    }

    /**
     * Builds protocol, host, optional port and then static route + id + "/" + hash. For example,
     * id "7" gives "/uploads/mobile/7/" followed by the SHA-1 of the combined name. The static
     * route is not affected by setRoute.
     */
    private URL getStaticUrl(String name, String id) {
        URL url = null;
        try {
            String filenameAsSHA1 = getFilenameAsSHA1(name);
            // Only the constructor with a port takes an explicit port number, so the null check
            // selects between the two constructors.
            if (mPort != null)
                url = new URL(this.webservice_protocol, getHost(), mPort.get(),
                        getStaticRoute() + id + "/" + filenameAsSHA1);
            else
                url = new URL(this.webservice_protocol, getHost(),
                        getStaticRoute() + id + "/" + filenameAsSHA1);

        } catch (MalformedURLException e) {
            // no valid URL, null is returned
        }
        // Null when URL rejects the parts. Callers of the static getters have to handle that
        // result.
        return url;
    }

    /**
     * Concatenates the effective route with the name. For example, with the default route and name
     * "login", the file part is "/index.php/mobileService/login". The host is chosen by getHost,
     * so a current override takes effect at once.
     */
    private URL getUrl(String name) {
        URL url = null;
        try {
            if (getPort() != null)
                url = new URL(this.webservice_protocol, getHost(), getPort().get(), getRoute() + name);
            else
                url = new URL(this.webservice_protocol, getHost(), getRoute() + name);
        } catch (MalformedURLException e) {
            // no valid URL, null is returned
        }
        // Null when the URL cannot be built. Every endpoint getter below passes this result
        // through unchanged.
        return url;
    }

    /**
     * Adds the current authorization, if available, as parameter to the given URI builder with given parameter name
     *
     * @param builder       the builder to add the authorization as parameter to
     * @param parameterName the name with the authorization should be appended
     */
    protected void addAuthorizationParameter(Context context, Uri.Builder builder, String parameterName) {
        // Adds the parameter only for a session that is both authenticated and of type
        // AUTHORIZATION. In every other case the builder is left untouched.
        if (MobileShopSession.isAuthenticated(context) && MobileShopSession.getAuthType(context) == MobileShopAuthType.AUTHORIZATION) {
            // A fresh LoginResponse is filled only with the session authorizations, so the
            // serialized JSON carries just that data from the session.
            LoginResponse loginResponse = new LoginResponse();
            loginResponse.setAuthorizations(MobileShopSession.getAuthorization(context));
            String authParameter = GsonUtils.getGson().toJson(loginResponse);
            LogCat.v(TAG, "addAuthorizationParameter");

            String authEncoded = null;
            try {
                // UTF-8 bytes are encoded with NO_WRAP, so the Base64 text contains no line
                // breaks.
                authEncoded = Base64.encodeToString(authParameter.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // appendQueryParameter percent-encodes the value, so Base64 characters such as '+',
            // '/' and '=' arrive encoded in the final URL.
            builder.appendQueryParameter(parameterName, authEncoded);
        }
    }

    public String getTicketUserFilename() {
        return ticketUserFilename;
    }

    public long getDelayForPurchaseRetry() {
        return delayForPurchaseRetry;
    }

    public long getCartProductDeleteOffset() {
        return cartDeleteOffset;
    }

    public long getSignatureEnforceDate() {
        return signatureEnforceDate;
    }

    public String getInfoOptionsFilename() {
        return infoOptionsFilename;
    }

    public String getServiceOptionsFilename() {
        return serviceOptionsFilename;
    }

    public String getWebViewExternalPreconfigurationUrl(Context context, TickeosLibraryProduct product) {

        // The authority is getHost alone. Port and route are not part of web view URLs, and the
        // route field is appended as one encoded path segment.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getProtocol())
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("external_preconfiguration");

        // Each product value becomes a query parameter only when it is present. Absent values are
        // left out entirely rather than sent empty.
        if (product.getProductIdentifier() != null) {
            builder.appendQueryParameter("productIdentifier", product.getProductIdentifier());
        }

        if (product.getValidityBegin() > 0) {
            // The validity begin is converted from milliseconds to seconds by integer division.
            // For example, 90500 is sent as "90". A value of zero or less omits the parameter.
            builder.appendQueryParameter("validityBegin", Long.toString(product.getValidityBegin() / 1000));
        }
        if (product.getStartLocation() != null) {
            builder.appendQueryParameter("startLocation", product.getStartLocation().getId());
        }
        // Only the first tariff zone is sent, as viaZone. An empty or null zone list adds nothing.
        if (product.getTariffZoneIdentifiers() != null && product.getTariffZoneIdentifiers().size() >= 1) {
            builder.appendQueryParameter("viaZone", product.getTariffZoneIdentifiers().get(0));
        }
        if (product.getDestinationLocation() != null) {
            builder.appendQueryParameter("destinationLocation", product.getDestinationLocation().getId());
        }

        // Authorization is appended after the product parameters, and only under the conditions
        // checked in addAuthorizationParameter.
        addAuthorizationParameter(context, builder, webservice_key_authorization);

        return builder.toString();
    }

    /**
     * Built like the other web view URLs but without authorization. It ends in the fixed segment
     * login_success.
     */
    public String getWebViewLoginSuccessUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getProtocol())
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("login_success");

        return builder.toString();
    }

    public String getWebViewProductListRoute() {
        return optionExtraWebViewProductListRoute;
    }

    /**
     * The only web view URL besides the external preconfiguration one that carries the
     * authorization parameter.
     */
    public String getWebViewProductListUrl(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getProtocol())
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("product_list");

        addAuthorizationParameter(context, builder, webservice_key_authorization);

        return builder.toString();
    }

    /**
     * The purchase success and cancel URLs differ only in their last segment and carry no
     * authorization.
     */
    public String getWebViewPurchaseSuccessUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getProtocol())
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("purchase_success");

        return builder.toString();
    }

    public String getWebViewPurchaseCancelUrl() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getProtocol())
                .authority(getHost())
                .appendPath(optionExtraWebViewProductListRoute)
                .appendPath("purchase_cancel");

        return builder.toString();
    }

    public String getWebviewRegistrationUrl() {
        return optionExtraWebviewRegistrationUrl;
    }

    public String getWebviewRegistrationDoneUrl() {
        return optionExtraWebviewRegistrationDoneUrl;
    }

    public String getWebviewForgotPasswordUrl() {
        return optionExtraWebviewForgotPasswordUrl;
    }

    public String getWebviewForgotPasswordDoneUrl() {
        return optionExtraWebviewForgotPasswordDoneUrl;
    }

    public String getWebviewRegistrationKeyUsername() {
        return optionExtraWebviewRegistrationKeyUsername;
    }

    public String getProtocol() {
        return this.webservice_protocol;
    }

    /**
     * TextUtils.isEmpty is true for null too. A host override of "" therefore falls back to
     * backendHost just as null does.
     */
    public String getHost() {
        if ((this.overriddenHost != null) && (!TextUtils.isEmpty(this.overriddenHost)))
            return this.overriddenHost;
        return this.backendHost;
    }

    public Port getPort() {
        return this.mPort;
    }

    /**
     * Resolves the route the same way getHost resolves the host. An empty override restores
     * backendRoute.
     */
    public String getRoute() {
        if ((this.overriddenRoute != null) && (!TextUtils.isEmpty(this.overriddenRoute)))
            return this.overriddenRoute;
        return this.backendRoute;
    }

    public String getStaticRoute() {
        return this.backendStaticRoute;
    }

    public URL getManifestUrl() {
        return getUrl(webservice_path_manifest);
    }

    public URL getProductUrl() {
        return getUrl(webservice_path_product);
    }

    /**
     * Uses the name that contains "?storable=true", so this URL differs from getProductUrl only by
     * that query.
     */
    public URL getProductStorableUrl() {
        return getUrl(webservice_path_product_storable);
    }

    public URL getMessagesUrl() {
        return getUrl(webservice_path_messages);
    }

    public URL getCustomerDataUrl() {
        return getUrl(webservice_path_customer_data);
    }

    /**
     * Some endpoints pass an inline path instead of a field. Both kinds go through getUrl and obey
     * the same host, port and route rules.
     */
    public URL getCustomerConfirmationSendUrl() {
        return getUrl("customer/confirmation/email/send");
    }

    public URL getCustomerDataSaveUrl() {
        return getUrl("customer/save");
    }

    public URL getCustomerDataFieldsUrl() {
        return getUrl("customer/fields");
    }

    public URL getCustomerLoginCredentialsSaveUrl() {
        return getUrl("customer/login/credentials/save");
    }

    public URL getCustomerLoginCretentialsFieldsUrl() {
        return getUrl("customer/login/credentials/fields");
    }

    public URL getCustomerForgotPasswordUrl() {
        return getUrl("customer/password/reset");
    }

    public URL getContingentUrl() {
        return getUrl(webservice_path_contingent);
    }

    public URL getLoginUrl() {
        return getUrl(webservice_path_login);
    }

    public URL getLogoutUrl() {
        return getUrl(webservice_path_logout);
    }

    public URL getBuyUrl() {
        return getUrl("buy");
    }

    public URL getTicketUrl() {
        return getUrl("ticket");
    }

    public URL getSyncUrl() {
        return getUrl("sync");
    }

    public URL getLogUrl() {
        return getUrl("log");
    }

    public URL getProductRelationUrl() {
        return getUrl("product/external");
    }

    public URL getReceiptRequestUrl() {
        return getUrl("requestReceipt");
    }

    public URL getTClientAuthUrl() {
        return getUrl("connect/create_access_token");
    }

    public URL getTConnectAuthUrl() {
        return getUrl("connect/authorize");
    }

    public URL getTConnectRevokeUrl() {
        return getUrl("connect/revoke");
    }

    public URL getTConnectListUrl() {
        return getUrl("connect/list");
    }

    public URL getProductPresetsUrl() {
        return getUrl("productPresets");
    }

    public URL getResourceListUrl() {
        return getUrl("resource_list");
    }

    public URL getCartPriceUrl() {
        return getUrl("cartPrice");
    }

    public URL getClaimUrl() {
        return getUrl(webservice_path_claimTicket);
    }

    public URL getExternalEntitlementUrl() {
        return getUrl(webservice_path_external_entitlement);
    }

    public URL getExternalEntitlementFieldsUrl() {
        return getUrl(webservice_external_entitlement_fields);
    }

    /**
     * The static getters take an id that becomes a directory under the static route. The resource
     * name is hashed instead of being used directly.
     */
    public URL getStaticManifestUrl(String id) {
        return getStaticUrl(webservice_path_manifest, id);
    }

    public URL getStaticProductUrl(String id) {
        return getStaticUrl(webservice_path_product, id);
    }

    public URL getStaticMessagesUrl(String id) {
        return getStaticUrl(webservice_path_messages, id);
    }

    public URL getPaymentMethodListUrl() {
        return getUrl("payment_method/list");
    }

    public URL getPaymentMethodAddUrl() {
        return getUrl("payment_method/add");
    }

    public URL getPaymentMethodEvalUrl() {
        return getUrl("payment_method/eval");
    }

    public URL getPaymentMethodRemoveUrl() {
        return getUrl("payment_method/remove");
    }

    public URL getPaymentMethodSetDefaultUrl() {
        return getUrl("payment_method/set_default");
    }

    public URL getCustomerCreditUrl() {
        return getUrl("customer/credit");
    }

    /**
     * The path here is absolute and fixed. Route overrides and the port are ignored; only protocol
     * and host are shared with the other endpoints.
     */
    public URL getReEntryFallbackUrl() {
        URL url = null;
        try {
            url = new URL(this.webservice_protocol, getHost(), "/index.php/mobile/webViews/appReEntryFallback");
        } catch (MalformedURLException e) {
            // no valid URL, null is returned
        }
        return url;
    }

    /**
     * A null or empty id addresses the storage collection itself. Any other id is appended as one
     * more path segment, for example "customer/storages/5".
     */
    public URL getCustomerStorageUrl(String customerStorageId) {
        if ((customerStorageId == null) || ("".equals(customerStorageId))) {
            return getUrl(webservice_path_customer_storages);
        } else {
            return getUrl(webservice_path_customer_storages + "/" + customerStorageId);
        }
    }

    /**
     * Valid only if key, client name, theme, app version and host are all non-null and non-empty.
     * The host check uses the effective host, so an override can make a backend valid.
     */
    public boolean isValid(Context c) {
        return (!(getKey() == null || getKey().length() == 0 ||
                getClientName() == null || getClientName().length() == 0 ||
                getTheme() == null || getTheme().length() == 0 ||
                getAppVersion(c) == null || getAppVersion(c).length() == 0 ||
                getHost() == null || getHost().length() == 0));
    }

    public String getKey() {
        return identifier;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * A fixed string. It appears in the user agent and in every static file name hash, so changing
     * it also changes all static URLs.
     */
    public String getAPIVersion() {
        return "2021.01";
    }

    public String getAppVersion(Context context) {
        return Helper.getHostAppVersionName(context);
    }

    public String getOS() {
        return "Android";
    }

    public String getOSVersion() {
        // Combines the release name and SDK level, for example "<release>, SDK: <level>".
        return android.os.Build.VERSION.RELEASE + ", SDK: " + android.os.Build.VERSION.SDK_INT;
    }

    public String getDevice() {
        // Format: manufacturer, space, device, " - ", and the model in single quotes.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE + " - '" + android.os.Build.MODEL + "'";
    }

    /**
     * Yields client/appVersion/apiVersion/key followed by device, OS and OS version in
     * parentheses, separated by "; ". Any null part appears as the text "null".
     */
    public String getUserAgent(Context context) {
        return
                getClientName() + "/" +
                        getAppVersion(context) + "/" +
                        getAPIVersion() + "/" +
                        getKey() + " (" +
                        getDevice() + "; " +
                        getOS() + "; " +
                        getOSVersion() + ")";
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored text is null or not a number.
     */
    public int getPosition() {
        return Integer.parseInt(backendPosition);
    }

    /**
     * Only the presence of the route matters here; an empty string still counts as in use.
     */
    public boolean usesWebViewProductList() {
        return getWebViewProductListRoute() != null;
    }

    public boolean usesWebViewExternalPreconfiguration() {
        return optionWebViewExternalPreconfiguration;
    }

    public boolean usesWebviewRegistration() {
        return getWebviewRegistrationUrl() != null;
    }

    public boolean usesWebviewForgotPassword() {
        return getWebviewForgotPasswordUrl() != null;
    }

    /**
     * Every feature check below is a single contains lookup of its license string. Renaming a
     * license on either side silently turns the feature off.
     */
    public boolean hasFeatureFilterStrings() {
        return licenses.contains("mobileShop.ExternalProductInterface");
    }

    public boolean hasFeatureFingerprint() {
        return licenses.contains("mobileShop.BiometricConfirmation");
    }

    public boolean hasFeatureRegistration() {
        return licenses.contains("mobileShop.Registration");
    }

    public boolean hasFeatureOverviewList() {
        return licenses.contains("mobileShop.InAppWidget");
    }

    public boolean hasFeatureSeasonTicketManagement() {
        return licenses.contains("mobileShop.SeasonTicketManagement");
    }

    public boolean hasFeatureSecureTicketing() {
        return licenses.contains("mobileShop.SecureTicketing");
    }

    public boolean hasFeatureForgotPassword() {
        return licenses.contains("mobileShop.RestorePassword");
    }

    public boolean hasFeatureProductVoucherQRCodeScan() {
        return licenses.contains("mobileShop.QRCodeScanner");
    }

    public boolean hasFeatureProductVoucher() {
        return licenses.contains("mobileShop.ProductVoucher");
    }

    public boolean hasFeaturePersonalTopseller() {
        return licenses.contains("mobileShop.PersonalTopseller");
    }

    public boolean hasFeatureTicketUser() {
        return licenses.contains("mobileShop.ProductUserProfiles");
    }

    public boolean hasFeatureAnonymousPurchase() {
        return licenses.contains("mobileShop.GuestCheckout");
    }

    public boolean hasFeatureSkipPurchaseConfirmation() {
        return licenses.contains("mobileShop.SkipPurchaseConfirmation");
    }

    public boolean hasFeatureTitleTextAllCaps() {
        return licenses.contains("mobileShop.TitleTextAllCaps");
    }

    public boolean hasFeatureMajorCustomer() {
        return licenses.contains("mobileShop.IndividualProductRange");
    }

    public boolean hasFeatureButtonTextNotAllCaps() {
        return licenses.contains("mobileShop.ButtonTextNotAllCaps");
    }

    public boolean hasFeatureJumpToJourneyPlanner() {
        return licenses.contains("mobileShop.JumpToJourneyPlannerOnPurchaseList");
    }

    public boolean hasFeatureJourneyPlannerButtonOnDashboard() {
        return licenses.contains("mobileShop.JumpToJourneyPlannerOnDashboard");
    }

    public boolean hasFeatureReverseLogicForPurchaseViaJourneyPlanner() {
        return licenses.contains("mobileShop.ReverseLogicForPurchaseViaJourneyPlanner");
    }

    public boolean hasFeatureMobilePay() {
        return licenses.contains("mobileShop.MobilePay");
    }

    public boolean hasFeatureKeepUnregisteredTicketsOnBackendChange() {
        return licenses.contains("mobileShop.KeepUnregisteredTicketsOnBackendChange");
    }

    public boolean hasFeatureQuickBuy() {
        return licenses.contains("mobileShop.QuickCheckout");
    }

    public boolean hasFeatureQuickCheckoutSwipeToBuy() {
        return licenses.contains("mobileShop.QuickCheckoutSwipeToBuy");
    }

    public boolean hasFeatureGooglePay() {
        return licenses.contains("mobileShop.GooglePay");
    }

    public boolean hasFeaturePaypal() {
        return licenses.contains("mobileShop.PayPal");
    }

    public boolean hasFeatureBuyAgain() {
        return licenses.contains("mobileShop.RepurchaseTicket");
    }

    public boolean hasFeatureHideValidityHintNeverShowAgainButton() {
        return licenses.contains("mobileShop.InstantValidityHintHideNeverShowAgain");
    }

    public boolean hasFeatureFillWithContactData() {
        return licenses.contains("mobileShop.AddressBook");
    }

    public boolean hasFeatureRequestReceipt() {
        return licenses.contains("mobileShop.RequestReceipt");
    }

    public boolean hasFeatureKeepDuplicateTarifZones() {
        return licenses.contains("mobileShop.KeepDuplicateTarifZones");
    }

    public boolean hasFeatureSortTicketZones() {
        return licenses.contains("mobileShop.SortTicketZones");
    }

    public boolean hasFeatureHidePurchaseFinishedDialog() {
        return licenses.contains("mobileShop.PurchaseDialog");
    }

    public boolean hasFeatureCreateFavoriteFromTicket() {
        return licenses.contains("mobileShop.CreateFavouriteFromPurchase");
    }

    public boolean hasFeaturePaymentManager() {
        return licenses.contains("mobileShop.PaymentManager");
    }

    public boolean hasFeatureFavorites() {
        return licenses.contains("mobileShop.ProductFavourites");
    }

    public boolean hasFeatureShoppingCart() {
        return licenses.contains("mobileShop.MultipleCartProducts");
    }

    public boolean hasFeatureCanUpdateCartProducts() {
        return licenses.contains("mobileShop.CanUpdateCartProducts");
    }

    public boolean hasFeatureTicketNotifications() {
        return licenses.contains("mobileShop.TicketNotifications");
    }

    public boolean hasFeatureTickeosConnect() {
        return licenses.contains("mobileShop.Connect");
    }

    public boolean hasFeatureTracking() {
        return licenses.contains("mobileShop.Tracking");
    }

    public boolean hasFeatureProductDataReverseSearch() {
        return licenses.contains("mobileShop.ProductDataReverseSearch");
    }

    public boolean hasFeatureTicketsAppWidget() {
        return licenses.contains("mobileShop.TicketsAppWidget");
    }

    public boolean hasFeatureProductsAppWidget() {
        return licenses.contains("mobileShop.ProductsAppWidget");
    }

    public boolean hasFeatureNativeLogin() {
        return licenses.contains("mobileShop.NativeLogin");
    }

    public boolean hasFeatureStayLoggedIn() {
        return licenses.contains("mobileShop.StayLoggedIn");
    }

    public boolean hasFeatureChangeCredentials() {
        return licenses.contains("mobileShop.LoginData");
    }

    public boolean hasFeatureLinkExternalEntitlement() {
        return licenses.contains("mobileShop.LinkExternalEntitlement");
    }

    public boolean hasFeatureBeaconTicketInspection() {
        return licenses.contains("mobileShop.BeaconTicketInspection");
    }

    public boolean hasFeatureCardIo() {
        return licenses.contains("mobileShop.CreditCardScan");
    }

    public boolean hasFeatureProductList() {
        return !licenses.contains("mobileShop.ShowProductList");
    }

    public boolean hasFeatureCustomLocationPicker() {
        return licenses.contains("mobileShop.ExternalStationInterface");
    }

    public boolean hasFeatureDashboard() {
        return licenses.contains("mobileShop.Dashboard");
    }

    public boolean hasFeatureDefaultPaymentMethodSettable() {
        return licenses.contains("mobileShop.DefaultPaymentSettable");
    }

    public boolean hasFeatureDisplaySwitchesInsteadOfCheckboxes() {
        return licenses.contains("mobileShop.DisplaySwitchesInsteadOfCheckboxes");
    }

    public boolean hasFeaturePrefillCustomerDataAtUnregisteredPurchase() {
        return licenses.contains("mobileShop.PrefillCustomerDataGuestCheckout");
    }

    public boolean hasFeatureCertificatePinning() {
        return licenses.contains("mobileShop.CertificatePinning");
    }

    public boolean hasFeatureGeolocationStation() {
        return licenses.contains("mobileShop.StationLocator");
    }

    public boolean hasFeatureTicketAllwaysFullbrightness() {
        return licenses.contains("mobileShop.TicketAlwaysFullBrightness");
    }

    public boolean hasFeatureAppShortcuts() {
        return licenses.contains("mobileShop.ApplicationShortcuts");
    }

    public boolean hasFeatureLoginButtonAtBottom() {
        return licenses.contains("mobileShop.LoginButtonAtBottom");
    }

    public boolean hasFeatureDisableAppWidgetProgressBitmap() {
        return licenses.contains("mobileShop.DisableAppWidgetProgressBitmap");
    }

    public boolean hasFeatureCustomerCredit() {
        return licenses.contains("mobileShop.Credit");
    }

    /**
     * Decided the same way as the feature checks, by a single license lookup.
     */
    public boolean shouldReportCrash() {
        return licenses.contains("mobileShop.ReportCrashToGraylog");
    }

    public boolean hasFeatureDarkMode() {
        return licenses.contains("mobileShop.DarkMode");
    }

    public boolean hasFeatureCustomerData() {
        return licenses.contains("mobileShop.CustomerData");
    }

    public boolean hasFeatureShowCustomerConsentInline() {
        return licenses.contains("mobileShop.ShowCustomerConsentInline");
    }

    public boolean hasFeatureDashboardLink() {
        return licenses.contains("mobileShop.DashboardLink");
    }

    public boolean hasFeatureProductListStartingPrice() {
        return licenses.contains("mobileShop.ProductListStartingPrice");
    }

    public String getAPIKey() {
        return applicationKey;
    }

    public String getBottomNavigationLayoutFile() {
        return bottomNavigationLayoutFile;
    }

    /**
     * Kept as an alias that returns getClientName.
     */
    @Deprecated
    public String getAppName() {
        return getClientName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTheme() {
        return appTheme;
    }

    public boolean isDefault() {
        return backendIsDefault;
    }

    public boolean isLiveEnvironment() {
        // Compares against the exact text "live"; any other value, including a different letter
        // case, is not live.
        return backendType.equals("live");
    }

    public String getVuIdentifier() {
        return vuIdentifier;
    }

    public String getVuName() {
        return vuFullName;
    }

    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognize, so an invalid
        // configured value quietly yields GMT instead of failing.
        if (timezone == null || TextUtils.isEmpty(timezone)) {
            return TimeZone.getTimeZone("Europe/Berlin");
        } else {
            return TimeZone.getTimeZone(timezone);
        }
    }

    public String getTrackerEventPrefix() {
        return optionExtraTrackerEventPrefix;
    }

    public String getMatomoUrl() {
        return optionExtraMatomoUrl;
    }

    /**
     * Parses on every call, so a null or malformed stored value throws NumberFormatException here.
     */
    public int getMatomoSiteId() {
        return Integer.parseInt(optionExtraMatomoSiteId);
    }

    /**
     * Same parsing rule as the site id, but as a long.
     */
    public long getMatomoDispatchInterval() {
        return Long.parseLong(optionExtraMatomoDispatchInterval);
    }

    public String getMatomoEventPrefix() {
        return optionExtraMatomoEventPrefix;
    }

    public String getType() {
        return backendType;
    }

    /**
     * Only the override is stored; backendHost stays unchanged. Passing null or "" makes getHost
     * return backendHost again.
     */
    public void setHost(String givenHost) {
        this.overriddenHost = givenHost;
    }

    /**
     * Works like setHost. Null or "" restores backendRoute, and the static route is never
     * affected.
     */
    public void setRoute(String givenRoute) {
        this.overriddenRoute = givenRoute;
    }

    public void setAPIKey(String APIKey) {
        this.applicationKey = APIKey;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Stores the int as text, so getPosition returns the same number later.
     */
    public void setPosition(int givenPosition) {
        this.backendPosition = Integer.toString(givenPosition);
    }

    /**
     * Null removes the explicit port, and later URLs use the protocol default.
     */
    public void setPort(Port port) {
        this.mPort = port;
    }

    /**
     * Shows stored fields only. The host and route overrides and the port are not printed, so the
     * output can differ from the URLs actually built.
     */
    @Override
    public String toString() {
        return "Backend{" +
                "webservice_protocol='" + webservice_protocol + '\'' +
                ", webservice_path_manifest='" + webservice_path_manifest + '\'' +
                ", webservice_path_product='" + webservice_path_product + '\'' +
                ", webservice_path_messages='" + webservice_path_messages + '\'' +
                ", webservice_path_login='" + webservice_path_login + '\'' +
                ", webservice_path_logout='" + webservice_path_logout + '\'' +
                ", webservice_path_claimTicket='" + webservice_path_claimTicket + '\'' +
                ", webservice_path_external_entitlement='" + webservice_path_external_entitlement + '\'' +
                ", webservice_path_contingent='" + webservice_path_contingent + '\'' +
                ", webservice_external_entitlement_fields='" + webservice_external_entitlement_fields + '\'' +
                ", webservice_key_authorization='" + webservice_key_authorization + '\'' +
                ", androidOnly='" + androidOnly + '\'' +
                ", iosOnly='" + iosOnly + '\'' +
                ", vuIdentifier='" + vuIdentifier + '\'' +
                ", vuFullName='" + vuFullName + '\'' +
                ", identifier='" + identifier + '\'' +
                ", displayName='" + displayName + '\'' +
                ", backendType='" + backendType + '\'' +
                ", signatureEnforceDate=" + signatureEnforceDate +
                ", timezone='" + timezone + '\'' +
                ", clientName='" + clientName + '\'' +
                ", applicationKey='" + applicationKey + '\'' +
                ", optionExtraWebviewRegistrationUrl='" + optionExtraWebviewRegistrationUrl + '\'' +
                ", optionExtraWebviewRegistrationDoneUrl='" + optionExtraWebviewRegistrationDoneUrl + '\'' +
                ", optionExtraWebviewForgotPasswordUrl='" + optionExtraWebviewForgotPasswordUrl + '\'' +
                ", optionExtraWebviewForgotPasswordDoneUrl='" + optionExtraWebviewForgotPasswordDoneUrl + '\'' +
                ", optionExtraWebviewRegistrationKeyUsername='" + optionExtraWebviewRegistrationKeyUsername + '\'' +
                ", optionExtraWebViewProductListRoute='" + optionExtraWebViewProductListRoute + '\'' +
                ", optionWebViewExternalPreconfiguration=" + optionWebViewExternalPreconfiguration +
                ", serviceOptionsFilename='" + serviceOptionsFilename + '\'' +
                ", infoOptionsFilename='" + infoOptionsFilename + '\'' +
                ", ticketUserFilename='" + ticketUserFilename + '\'' +
                ", delayForPurchaseRetry=" + delayForPurchaseRetry +
                ", cartDeleteOffset=" + cartDeleteOffset +
                ", optionExtraTrackerEventPrefix='" + optionExtraTrackerEventPrefix + '\'' +
                ", licenses=" + licenses +
                ", backendHost='" + backendHost + '\'' +
                ", backendRoute='" + backendRoute + '\'' +
                ", backendStaticRoute='" + backendStaticRoute + '\'' +
                ", appTheme='" + appTheme + '\'' +
                ", backendIsDefault=" + backendIsDefault +
                ", backendPosition='" + backendPosition + '\'' +
                ", optionExtraMatomoUrl='" + optionExtraMatomoUrl + '\'' +
                ", optionExtraMatomoSiteId='" + optionExtraMatomoSiteId + '\'' +
                ", optionExtraMatomoDispatchInterval='" + optionExtraMatomoDispatchInterval + '\'' +
                ", optionExtraMatomoEventPrefix='" + optionExtraMatomoEventPrefix + '\'' +
                ", layoutBlockFile='" + layoutBlockFile + '\'' +
                ", layoutBlockFileNoBackground='" + layoutBlockFileNoBackground + '\'' +
                ", bottomNavigationLayoutFile='" + bottomNavigationLayoutFile + '\'' +
                ", statusBarFile='" + statusBarFile + '\'' +
                ", optionExternalProductServiceFallback='" + optionExternalProductServiceFallback + '\'' +
                '}';
    }

    /**
     * Returns the list instance held by this object itself, so changes made through it affect
     * every feature check.
     */
    public List<String> getLicensesArray() {
        return licenses;
    }

    public String getLayoutBlockFile() {
        return layoutBlockFile;
    }

    public String getLayoutBlockFileNoBackground() {
        return layoutBlockFileNoBackground;
    }

    public String getStatusBarFile() {
        return statusBarFile;
    }

    /**
     * Returns the stored fallback value unchanged.
     */
    public String getExternalProductServiceFallback() {
        return optionExternalProductServiceFallback;
    }
}
