package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.debug.invocation.InvocationGson;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.product.category_tree.app_models.CategoryIdentifier;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.model.tconnect.TClientAuthRequestBody;
import de.rendavia.mticket.model.tconnect.TClientAuthResponse;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.rendavia.mticket.peer.invocation.ProductInvocationEvent;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.request.tconnect.TClientAuthRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.rendavia.ticketkauf.helper.AuthenticationErrorListener;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class TickeosLibrary {

    private static final String TAG = TickeosLibrary.class.getSimpleName();

    public static final int LIBRARY_REQUEST_CODE = 8425;

    private static final String EXTRA_BASE = TickeosLibrary.class.getName();
    public static final String EXTRA_LOCATION = EXTRA_BASE + ".LOCATION";
    public static final String EXTRA_DATA = EXTRA_BASE + ".DATA";
    public static final String EXTRA_BACKEND = EXTRA_BASE + ".BACKEND";

    public static final String DATA_SIMLPE_PRODUCT = EXTRA_BASE + ".SIMPLE_PRODUCT";
    public static final String DATA_PRODUCT = EXTRA_BASE + ".PRODUCT";
    public static final String DATA_RELATION_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT";
    public static final String DATA_PRODUCT_CATEGORY = EXTRA_BASE + ".PRODUCT_CATEGORY";
    public static final String DATA_TICKETLIST_TAB = EXTRA_BASE + ".TICKETLIST_TAB";
    public static final String DATA_ACTION = EXTRA_BASE + ".ACTION";
    public static final String DATA_TAB_INIT_ACTION = EXTRA_BASE + ".TAB_ENTER_ACTION";

    public static final String SETTING_BASE_LOCATIONPICKER = EXTRA_BASE + ".LOCATIONPICKER.";
    public static final String SETTING_BASE_PRODUCTLIST = EXTRA_BASE + ".PRODUCTLIST.";
    public static final String SETTING_BASE_TICKETLIST = EXTRA_BASE + ".TICKETLIST.";
    public static final String SETTING_BASE_JOURNEYPLANNER = EXTRA_BASE + ".JOURNEYPLANNER.";


    private static TickeosLibraryTabBarHandler sTabBarHandler = null;
    private static TickeosLibraryNavigationDrawerHandler sNavigationDrawerHandler = null;


    private TickeosLibrary() {
    }

    /**
     * Returns whether the currently selected Backend is selectable by the user
     *
     * @return Backend is selectable by user
     * @deprecated Backend Selection by User is not a licensed feature anymore!
     */
    @Deprecated
    public static boolean hasFeatureBackendSelectableByUser(Context context) {
        return false;
    }

    /**
     * Returns whether the currently selected Backend is selectable by the user
     *
     * @return Backend is selectable by user
     */
    public static boolean hasFeatureBackendSelectableByUser() {
        return false;
    }

    /**
     * Returns the Backendkeys as a Set
     *
     * @return a Set of all Backendkeys
     */
    @SuppressWarnings("JavadocReference")
    @NonNull
    public static Set<String> getBackendKeys(Context context) {
        return BackendManager.getBackendKeys(context);
    }

    /**
     * Sets the given client_name and api_key for a backend
     */
    public static void updateBackend(@NonNull Context context, @NonNull String backendKey, @NonNull String clientName, @NonNull String apiKey) {
        // Only the backend object returned for the key is changed.
        Backend backend = BackendManager.getBackend(context, backendKey);
        if (backend == null) {
            throw new IllegalArgumentException("no such backend: " + backendKey);
        }

        backend.setClientName(clientName);
        backend.setAPIKey(apiKey);
    }

    /**
     * Sets the active backend, throws IllegalArgumentException if key is not valid
     *
     * @param context The Context
     * @param key     The BackendKey to set
     */
    public static void setBackend(Context context, String key) {
        if (!BackendManager.isBackendKeyValid(context, key)) {
            throw new IllegalArgumentException("Invalid backendKey " + key);
        }

        // Stored with the application context so the saved state does not hold on to an Activity.
        BackendManager.saveActiveBackend(context.getApplicationContext(), BackendManager.getBackend(context, key));
    }

    /**
     * Sets the JourneyPlanner Intent for the backend with the given key
     *
     * @param context  The Context
     * @param backend  The BackendKey
     * @param settings The JourneyPlannerSettings
     * @return false if the backend has no JourneyPlanner feature
     */
    public static boolean setJourneyPlannerIntent(Context context, String backend, Intent settings) {

        // Getting a backend for an unknown key is not checked here before its features are read.
        if (BackendManager.getBackend(context, backend).hasFeatureJumpToJourneyPlanner() ||
                BackendManager.getBackend(context, backend).hasFeatureJourneyPlannerButtonOnDashboard()) {
            return TickeosLibraryInternal.setJourneyPlannerIntent(context, backend, settings);
        } else {
            return false;
        }
    }

    /**
     * <strong>This method will throw an MissingLicenseException if the
     * Location Picker feature is not licensed!</strong>
     *
     * @param context    The Context
     * @param backendKey The BackendKey to set the Settings for
     * @param settings   The LocationPickerIntent to set
     */
    public static void setLocationPickerIntent(Context context, String backendKey, Intent settings) {

        if (BackendManager.getBackend(context, backendKey).hasFeatureCustomLocationPicker()) {
            TickeosLibraryInternal.setLocationPickerIntent(context, backendKey, settings);
        } else {
            throw new MissingLicenseException("Location Picker");
        }
    }

    /**
     * Returns the ProductList Categories as a Map with the CategoryIdentifier and Name
     * <p/>
     * Empty if no category tree has been stored
     *
     * @param ctx The Context
     * @return Map<TICKeosCategoryIdentifier, String> of the ProductList
     * Categories
     */
    public static Map<TICKeosCategoryIdentifier, String> getProductCategories(Context ctx) {
        // Makes sure the library is set up before the stored category tree is read.
        TickeosLibraryInternal.init(ctx);

        HashMap<TICKeosCategoryIdentifier, String> oResult = new HashMap<TICKeosCategoryIdentifier, String>();

        String sCategoryTreeEndpointResultJson = SharedPrefs.readString(
                ctx, MobileShopPrefKey.CATEGORIES_TREE, null);

        // With no stored tree readString returns null; fromJson then yields null and the method
        // returns an empty map.
        ProductEndpointResponse response = GsonUtils.getGson()
                .fromJson(sCategoryTreeEndpointResultJson,
                        ProductEndpointResponse.class);

        if (response == null) {
            return oResult;
        }

        // Every category in the tree is flattened into the map; a duplicate identifier keeps the
        // name of the last one seen.
        for(Category oTree  : CategoryTreeHelper.getAllCategories(response.getCategoryTree())) {
            oResult.put(new TICKeosCategoryIdentifierImpl(
                    oTree.getIdentifier().getType(),
                    oTree.getIdentifier().getId()), oTree.getName());}

        return oResult;
    }

    /**
     * <strong>This method will throw an MissingLicenseException if the
     * ProductList feature is not licensed!</strong>
     *
     * @param context    The Context
     * @param backendKey The BackendKey to set the Intent for
     * @param settings   The ProductList Intent to set
     */
    public static void setProductListIntent(Context context, String backendKey, Intent settings) {
        if (!BackendManager.getBackend(context, backendKey).hasFeatureProductList()) {
            TickeosLibraryInternal.setProductListIntent(context, backendKey, settings);
        } else {
            throw new MissingLicenseException("Product List");
        }
    }

    /**
     * May be used for integration into an existing app
     * Sets the Intent that will be used to show the
     * TicketList for a given backend
     *
     * @param context    The Context
     * @param backendKey The BackendKey to set the TicketListIntent for
     * @param settings   The TicketList Intent to set
     */
    public static void setTicketListIntent(Context context, String backendKey, Intent settings) {
        TickeosLibraryInternal.setTicketListIntent(context, backendKey, settings);
    }

    public static void setExternalTrackerForBackend(Context context, String backendKey, TickeosLibraryExternalTracker tracker) {
        if (BackendManager.getBackend(context, backendKey).hasFeatureTracking()) {
            TickeosLibraryInternal.setExternalTrackerForBackend(context, backendKey, tracker);
        } else {
            throw new MissingLicenseException("External Tracker");
        }
    }

    /**
     * Returns the active backend
     *
     * @return The active backend
     */
    public static String getSelectedBackend(Context context) {
        BackendManager.initBackends(context);
        return BackendManager.getActiveBackend().getKey();
    }

    /**
     * May be used to inform the user, if
     * a Backend Selection is needed
     *
     * @param context The Context
     * @return true if a Backend has not been manually selected and more than one Backend exists, false otherwise
     */
    public static boolean isBackendSelectionRequired(Context context) {
        BackendManager.initBackends(context);
        // Selection is only required when none was chosen and there is a choice, i.e. more than
        // one backend.
        return !BackendManager.isActiveBackendSelected(context) && BackendManager
                .getBackendCount() > 1;
    }

    /**
     * Backend Selection by User is not licensed, so this always
     * throws a MissingLicenseException.
     *
     * @param context    The Context
     * @param cancelable Show if the Dialog is cancelable, false otherwise
     * @return never returns
     */
    @NonNull
    public static androidx.appcompat.app.AlertDialog getBackendSelectionDialog(Context context, boolean cancelable) {
        throw new MissingLicenseException("Backend Selectable By User");
    }

    /**
     * Changes the behaviour of the drawer icon
     * in the Activity taken by the Library.
     * <p>
     * If set to true the drawer icon will be replaced by
     * the back icon and the action is the
     * equivalent to pressing the back button on the phone.
     *
     * @param isBack Whether the drawer icon should be transformed to the icon for back action
     */
    public static void setDrawerToggleIsBackButton(boolean isBack) {
        TickeosLibraryInternal.sActionBarDrawerToggleIsBackButton = isBack;
    }

    /**
     * Set a Handler for Tab administration
     *
     * @param oTabBarHandler Handler that manages tabs
     */
    public static void setTabBarHandler(TickeosLibraryTabBarHandler oTabBarHandler) {
        TickeosLibrary.sTabBarHandler = oTabBarHandler;
    }

    /**
     * get Tab administration handler
     *
     * @return handler for tab administration
     */
    public static TickeosLibraryTabBarHandler getTabBarHandler() {
        return sTabBarHandler;
    }

    /**
     * Set a Handler for NavigationDrawer administration
     *
     * @param oNavigationDrawerHandler Handler that manages the NavigationDrawer
     */
    public static void setNavigationDrawerHandler(TickeosLibraryNavigationDrawerHandler oNavigationDrawerHandler) {
        TickeosLibrary.sNavigationDrawerHandler = oNavigationDrawerHandler;
    }

    /**
     * get NavigationDrawer administration handler
     *
     * @return handler for NavigationDrawer item positioning
     */
    public static TickeosLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        return sNavigationDrawerHandler;
    }

    /**
     * Shows the the Login Screen
     *
     * @param startingActivity Activity for internal usage
     * @param standalone       True if this is a standalone launch and onActivityResult shall be called,
     *                         false if not
     * @return the request code of the started screen
     */
    public static int showLoginScreen(Activity startingActivity, boolean standalone) {
        return TickeosLibraryInternal.showLoginScreen(startingActivity, standalone);
    }

    /**
     * Shows the users PersonalData
     * <p/>
     * This will throw an MissingLicenseException if the
     * PersonalData feature is not licensed!
     * <p/>
     * This will throw an IllegalStateException if there
     * currently is no user logged in
     * <p/>
     *
     * @param startingActivity Activity for internal usage
     * @param standalone       True if this is a standalone launch, false if not
     * @return returns REQUEST_CODE if countered no Exceptions
     */
    public static int showPersonalData(Activity startingActivity, boolean standalone) {
        TickeosLibraryInternal.init(startingActivity);

        if (!BackendManager.getActiveBackend().hasFeatureCustomerData()) {
            throw new MissingLicenseException("CustomerData");
        }

        if (!isUserLoggedIn(startingActivity)) {
            throw new IllegalStateException("User not Logged in");
        }

        TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

        if (standalone) {
            oIntentBuilder.rootAction(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
        }

        startingActivity.startActivityForResult(oIntentBuilder.showPersonalData().create(startingActivity), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Shows the users login credentials for editing.
     * This will throw an MissingLicenseException if the
     * Change Credentials feature is not licensed!
     * This will throw an IllegalStateException if there
     * currently is no user logged in
     *
     * @param standalone True if this is a standalone launch, false if not
     */
    public static int showLoginData(@NonNull Activity oActivity, boolean standalone) {
        TickeosLibraryInternal.init(oActivity);

        if (!BackendManager.getActiveBackend().hasFeatureChangeCredentials()) {
            throw new MissingLicenseException("Change Credentials");
        }

        if (!isUserLoggedIn(oActivity)) {
            throw new IllegalStateException("User not Logged in");
        }

        TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

        if (standalone) {
            oIntentBuilder.rootAction(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
        }

        oActivity.startActivityForResult(oIntentBuilder.showChangeLoginCredentials().create(oActivity), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Shows the TICKeos DefaultRootScreen: the Dashboard if licensed,
     * the TicketList otherwise
     *
     * @param legacyActivity Activity for internal usage
     * @return returns REQUEST_CODE
     */
    public static int showDefaultRootScreen(@NonNull Activity legacyActivity) {

        TickeosLibraryInternal.init(legacyActivity);

        if (BackendManager.getActiveBackend().hasFeatureDashboard()) {
            return showDashboard(legacyActivity);
        } else {
            return showTicketListScreen(legacyActivity);
        }
    }

    /**
     * Shows the TICKeos ProductList Screen
     * <p/>
     * If the ProductList feature is not licensed an MissingLicenseException will be thrown!
     * <p/>
     *
     * @param legacyActivity Activity for internal usage
     * @param standalone     True if this is a standalone launch and onActivityResult shall be called,
     *                       false if not
     * @return returns REQUEST_CODE
     */
    public static int showProductListScreen(Activity legacyActivity, boolean standalone) {
        // thr and resultCode are read by the finally block, so the invocation record holds the
        // thrown exception or the request code even when the call fails.
        RuntimeException thr = null;
        int resultCode = 0;
        try {
            TickeosLibraryInternal.init(legacyActivity);

            if (!BackendManager.getActiveBackend().hasFeatureProductList()) {
                throw new MissingLicenseException("ProductList");
            }

            TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

            if (standalone) {
                oIntentBuilder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }

            legacyActivity.startActivityForResult(oIntentBuilder.showProductList().create(legacyActivity), LIBRARY_REQUEST_CODE);
            resultCode = LIBRARY_REQUEST_CODE;
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException ex) {
            thr = ex;
            // Rethrown unchanged; the catch only captures the exception for the invocation record
            // written in finally.
            throw ex;
        } finally {
            // Runs on success and on failure, so every call is recorded; resultCode stays 0 if the
            // screen was never started.
            JsonObject args = InvocationGson.newActivityArgs(legacyActivity);
            args.addProperty("standaloneScreen", standalone);
            InvocationEvent event = new InvocationEvent(
                    InvocationEvent.KIND_ACTIVITY,
                    "showProductListScreen",
                    thr,
                    args,
                    InvocationGson.newActivityResult(true, resultCode)
            );
            TickeosLibraryInternal.insertInvocation(legacyActivity, event);
        }
    }

    /**
     * Shows the TICKeos ProductList Screen with the given CategoryTree selected
     * <p/>
     * If the ProductList feature is not licensed an
     * exception will be thrown!
     * <p/>
     *
     * @param startingActivity Activity for internal usage
     * @param standalone       True if this is a standalone launch and onActivityResult shall be called,
     *                         false if not
     * @param oIdentifier      The Category to open the ProductList for
     * @return returns REQUEST_CODE
     */
    public static int showProductListScreenByCategoryId(Activity startingActivity, boolean standalone,
                                                        TICKeosCategoryIdentifier oIdentifier) {
        TickeosLibraryInternal.init(startingActivity);

        // The constructor takes the id first and the type second, the reverse of
        // TICKeosCategoryIdentifierImpl above.
        CategoryIdentifier oNewIdentifier =
                new CategoryIdentifier(
                        oIdentifier.getIdentifier(),
                        oIdentifier.getType());

        if (!BackendManager.getActiveBackend().hasFeatureProductList()) {
            throw new MissingLicenseException("ProductList");
        }

        String sCategoryTreeEndpointResultJson = SharedPrefs.readString(
                startingActivity, MobileShopPrefKey.CATEGORIES_TREE, null);

        ProductEndpointResponse response = GsonUtils.getGson()
                .fromJson(sCategoryTreeEndpointResultJson,
                        ProductEndpointResponse.class);

        // With no stored tree, or no category matching the identifier, the plain product list
        // opens instead.
        if (response == null) {
            return showProductListScreen(startingActivity, standalone);
        }

        Category oCategory = CategoryTreeHelper.getCategory(
                response.getCategoryTree(), oNewIdentifier);

        if (oCategory != null) {
            TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

            if (standalone) {
                oIntentBuilder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
            }

            startingActivity.startActivityForResult(
                    oIntentBuilder.showProductCategory(oCategory).create(startingActivity),
                    LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        }

        return showProductListScreen(startingActivity, standalone);
    }

    /**
     * Shows the TICKeos Season Ticket Management Screen
     * <p/>
     * If the SeasonTicketManagement feature is not licensed an MissingLicenseException will be thrown!
     * <p/>
     *
     * @param startingActivity Activity for internal usage
     * @param standalone       True if this is a standalone launch and onActivityResult shall be called,
     *                         false if not
     * @return returns REQUEST_CODE
     */
    public static int showSeasonTicketManagementScreen(Activity startingActivity, boolean standalone) {

        // Unlike the other screen methods, no init is called before the active backend is read.
        if (!BackendManager.getActiveBackend().hasFeatureSeasonTicketManagement()) {
            throw new MissingLicenseException("SeasonTicketManagement");
        }

        TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

        if (standalone) {
            oIntentBuilder.rootAction(LibraryAction.SHOW_SEASON_TICKET_MANAGEMENT_SCREEN);
        }

        startingActivity.startActivityForResult(oIntentBuilder.showSeasonTicketManagementFragment().create(startingActivity), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Shows the TICKeos Dashboard
     * <p/>
     * If the Dashboard feature is not licensed an MissingLicenseException will be thrown!
     * <p/>
     *
     * @param oActivity Activity for internal usage
     * @return returns REQUEST_CODE
     */
    public static int showDashboard(@NonNull Activity oActivity) {

        TickeosLibraryInternal.init(oActivity);

        if (!BackendManager.getActiveBackend().hasFeatureDashboard()) {
            throw new MissingLicenseException("Dashboard");
        }
        TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

        // The dashboard is always launched as root, whatever the caller intends.
        oIntentBuilder.rootAction(LibraryAction.SHOW_DASHBOARD);

        Intent oIntent = oIntentBuilder.showDashboard().create(oActivity);
        oActivity.startActivityForResult(oIntent, LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * Shows the Info Screen
     *
     * @param oActivity  Der Activity Kontext
     * @param standalone True if this is a standalone launch, false if not
     */
    public static int showInfoScreen(@NonNull Activity oActivity, boolean standalone) {

        TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

        if (standalone) {
            oIntentBuilder.rootAction(LibraryAction.SHOW_INFO_SCREEN);
        }

        oActivity.startActivityForResult(oIntentBuilder.showInfo().create(oActivity), LIBRARY_REQUEST_CODE);
        return LIBRARY_REQUEST_CODE;
    }

    /**
     * @param context                      Context which can used for retrieving meta data
     * @param clientIdentificatorScopeName assigned to the client used for OAuth authentication
     * @param callback                     for getting the result callback
     */
    public static void requestAccessToken(@NonNull final Context context,
                                          @NonNull String clientIdentificatorScopeName,
                                          @NonNull final TickeosLibraryAccessTokenCallback callback) {

        if (!isUserLoggedIn(context)) {
            // NO_USER_LOGGED_IN (-2) is reported without sending a request; UNKNOWN_ERROR (-1)
            // below reports a reply with no token; UNAUTHORIZED (401) a rejected login; other
            // codes come from the HTTP status.
            callback.onAccessTokenRequestFailed(HttpResponseStatus.NO_USER_LOGGED_IN);
            return;
        }

        TClientAuthRequestBody tClientAuthRequestBody = new TClientAuthRequestBody(
                clientIdentificatorScopeName);

        TClientAuthRequest request = new TClientAuthRequest(context, tClientAuthRequestBody);

        AuthenticationErrorListener listener = new AuthenticationErrorListener() {

            @Override
            public void onUserAuthentificationWrong() {
                callback.onAccessTokenRequestFailed(HttpResponseStatus.UNAUTHORIZED);
            }
        };

        RequestResultErrorCallback errorCallback = new RequestResultErrorCallback() {

            @Override
            public void onError(HttpResponseStatus status) {
                callback.onAccessTokenRequestFailed(status.getStatusCode());
            }
        };

        RequestHandler<TClientAuthResponse> requestHandler =
                new RequestHandler<TClientAuthResponse>(listener, errorCallback) {

                    @Override
                    protected void handleResponse(TClientAuthResponse tClientAuthResponse) {
                        // A response without an access token is reported as failure UNKNOWN_ERROR
                        // (-1) rather than passed on as null.
                        if (tClientAuthResponse.getAccessToken() != null) {
                            callback.onAccessTokenAvailable(tClientAuthResponse.getAccessToken());
                        } else {
                            callback.onAccessTokenRequestFailed(HttpResponseStatus.UNKNOWN_ERROR);
                        }
                    }

                    @Override
                    protected void onRequestFailed(
                            de.rendavia.ticketkauf.service.RequestResult<TClientAuthResponse>
                                    oResponse) {
                        super.onRequestFailed(oResponse);
                    }

                    @Override
                    protected void doCleanup() {

                    }
                };

        requestHandler.execute(request);
    }

    /**
     * Returns if a User is logged in
     *
     * @param context The Context
     * @return true if a User is logged in, false otherwise
     */
    public static boolean isUserLoggedIn(Context context) {
        return TickeosLibraryInternal.isUserLoggedIn(context);
    }

    /**
     * Returns the username if a user is logged in
     *
     * @param context The Context
     * @return The username or null if no user is logged in
     */
    @Deprecated
    public static String getCurrentUser(Context context) {
        String username = null;

        try {
            // A missing username is swallowed, so null means no logged-in user.
            username = MobileShopSession.getUsername(context);
        } catch (NoUsernameException ignored) {}

        return username;
    }

    /**
     * Returns the username (Customer Identifier) if a user is logged in.
     *
     * If tConnect is selected in the currently used Backend, the tConnect Username will be
     * returned, otherwise the default Username will be returned.
     *
     * @param context Android Context
     * @return Customer Identifier
     * @throws NoUsernameException if the user isn't logged in
     */
    @NonNull
    public static String getUsername(Context context) throws NoUsernameException {
        // With tConnect auth the tConnect username is returned; otherwise the standard one.
        if (MobileShopSession.getAuthType(context) == MobileShopAuthType.TCONNECT) {
            return MobileShopSession.getTconnectUsername(context);
        } else {
            return MobileShopSession.getUsername(context);
        }
    }

    /**
     * Logs out the current user
     *
     * @param context The Context
     */
    public static void logoutCurrentUser(Context context) {
        MobileShopSession.logout(context);
    }

    /**
     * Sets an Intent holding the given Location as result
     * of the Activity. This should only be called
     * if the Library is used as {@link Activity}.
     *
     * @param activity The current activity
     * @param location The chosen Location in the integrating Application
     */
    public static void setLocationResult(Activity activity, TICKeosMobileShopLocation location) {
        Intent intent = new Intent();
        // The location is wrapped in the library's own implementation before it is put in the
        // result intent.
        intent.putExtra(TickeosLibrary.EXTRA_LOCATION, new TICKeosMobileShopLocationImpl(location));
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Returns if the given Product can be purchased.
     *
     * @param context The Context
     * @param product The Product to check for
     * @return True if the Product can be purchased, false otherwise
     */
    public static boolean purchaseableProduct(Context context, TICKeosMobileShopProductData product) {
        // Filled in as the try block proceeds so the finally block can record how far the call
        // got; convertedProduct stays null if conversion threw.
        RuntimeException thr = null;
        TickeosLibraryProduct convertedProduct = null;
        boolean response = false;
        try {
            TickeosLibraryInternal.init(context);

            convertedProduct = new TickeosLibraryProduct(product);

            // The early return still runs finally, but response is still false there, so the
            // record shows false although true is returned.
            if (BackendManager.getActiveBackend().usesWebViewExternalPreconfiguration()) {
                //Every external product is purchasable
                return true;
            }
            TickeosLibraryProductMatcher matcher = new TickeosLibraryProductMatcher(context.getApplicationContext(), convertedProduct);
            response = matcher.isExistingProduct();
            return response;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newContextArgs(context);
            // Only present once conversion succeeded; productData below is always added so a
            // failed conversion still leaves a record of the input.
            if (convertedProduct != null) {
                args.add("libraryProduct", InvocationGson.getGson().toJsonTree(convertedProduct, TickeosLibraryProduct.class));
            }
            args.add("productData", InvocationGson.newObjectInfo(product));

            TickeosLibraryInternal.insertInvocation(context, new ProductInvocationEvent(
                    InvocationEvent.KIND_TEST,
                    "purchaseableProduct",
                    args,
                    new JsonPrimitive(response),
                    thr));
        }
    }

    /**
     * Returns if the given Product can be purchased.
     *
     * @param context The Context
     * @param oTclientData The Product to check for
     * @return true, wenn Ticketerstellung möglich ist, false wenn nicht
     */
    public static boolean purchaseableProduct(@NonNull Context context, @NonNull TICKeosMobileShopSimpleProductData oTclientData) {
        // sIdent stays null if init or getTMSIdentifier threw, and then it is left out of the
        // recorded args.
        RuntimeException thr = null;
        String sIdent = null;
        boolean exists = false;
        try {
            TickeosLibraryInternal.init(context);
            sIdent = oTclientData.getTMSIdentifier();
            TickeosLibraryProductPresetMatcher oProductMatcher = new TickeosLibraryProductPresetMatcher(context, sIdent);
            exists = oProductMatcher.isExistingProduct();
            return exists;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newContextArgs(context);
            if (sIdent != null) {
                args.add("ident", InvocationGson.getGson().toJsonTree(sIdent));
            }
            args.add("simpleProductData", InvocationGson.newObjectInfo(oTclientData));

            TickeosLibraryInternal.insertInvocation(context, new ProductInvocationEvent(
                    InvocationEvent.KIND_TEST,
                    "purchaseableProduct",
                    args,
                    new JsonPrimitive(exists),
                    thr));
        }
    }

    /**
     * Shows the given Product.
     *
     * @param legacyActivity The Current Activity
     * @param product        The Product to show
     * @param standalone     True if this is a standalone launch and onActivityResult shall be called,
     *                       false if not
     * @return returns REQUEST_CODE
     */
    public static int showProduct(@NonNull Activity legacyActivity, TICKeosMobileShopProductData product, boolean standalone) {
        RuntimeException thr = null;
        TickeosLibraryProduct convertedProduct = null;
        boolean exists = false;
        try {
            TickeosLibraryInternal.init(legacyActivity);
            convertedProduct = new TickeosLibraryProduct(product);

            // Result only goes into the invocation record; the product screen opens whether or not
            // a match was found.
            exists = new TickeosLibraryProductMatcher(legacyActivity.getApplicationContext(),
                    convertedProduct).isExistingProduct();

            TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();

            if (standalone) {
                oIntentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }

            legacyActivity.startActivityForResult(oIntentBuilder.showProduct(convertedProduct).create(legacyActivity), LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newActivityArgs(legacyActivity);
            if (convertedProduct != null) {
                args.add("libraryProduct", InvocationGson.getGson().toJsonTree(convertedProduct, TickeosLibraryProduct.class));
            }
            args.add("productData", InvocationGson.newObjectInfo(product));
            args.add("standaloneScreen", new JsonPrimitive(standalone));
            JsonObject resultObject = InvocationGson.newResult(exists);
            resultObject.addProperty("result", 0);
            ProductInvocationEvent event = new ProductInvocationEvent(
                    InvocationEvent.KIND_ACTIVITY,
                    "showProduct",
                    args,
                    resultObject,
                    thr);
            TickeosLibraryInternal.insertInvocation(legacyActivity, event);
        }
    }

    /**
     * Zeigt das Produkt oder die Produkthierarchie dazu
     *
     * @param startingActivity Der Activity Kontext
     * @param oProductData     Das Produkt das angezeigt werden soll
     * @param standalone       True if this is a standalone launch, false if not
     */
    public static int showProduct(@NonNull Activity startingActivity, @NonNull TICKeosMobileShopSimpleProductData oProductData, boolean standalone) {
        // The recorded result is fixed to false since no match is tried for simple product data.
        RuntimeException thr = null;
        TickeosLibrarySimpleProduct oProduct = null;
        try {
            TickeosLibraryInternal.init(startingActivity);
            oProduct = new TickeosLibrarySimpleProduct(oProductData);
            TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();
            if (standalone) {
                oIntentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }
            startingActivity.startActivityForResult(oIntentBuilder.showProduct(oProduct).create(startingActivity), LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newActivityArgs(startingActivity);
            if (oProduct != null) {
                args.add("libProd", InvocationGson.getGson().toJsonTree(oProduct, TickeosLibrarySimpleProduct.class));
            }
            args.add("simpleProductData", InvocationGson.newObjectInfo(oProductData));
            args.add("standaloneScreen", new JsonPrimitive(standalone));
            JsonObject resultObject = InvocationGson.newResult(false);
            resultObject.addProperty("result", 0);
            ProductInvocationEvent event = new ProductInvocationEvent(
                    InvocationEvent.KIND_ACTIVITY,
                    "showProduct",
                    args,
                    resultObject,
                    thr);
            TickeosLibraryInternal.insertInvocation(startingActivity, event);
        }
    }

    /**
     * Zeigt das Produkt oder die Produkthierarchie dazu
     *
     * @param startingActivity Der Activity Kontext
     * @param oRelationData    Das Produkt das angezeigt werden soll
     * @param standalone       True if this is a standalone launch, false if not
     */
    public static int showProduct(@NonNull Activity startingActivity, @NonNull TICKeosMobileShopRelationData oRelationData, boolean standalone) {
        RuntimeException thr = null;
        ExternalProductIdentifier oProdIdent = null;
        try {
            TickeosLibraryInternal.init(startingActivity);

            String sTMSService = oRelationData.getTMSService();
            // An empty or null service falls back to the backend value, so
            // ExternalProductIdentifier always gets a service whenever the backend has one set.
            if (sTMSService == null || TextUtils.isEmpty(sTMSService)) {
                // fall back to the service configured for the active backend
                sTMSService = BackendManager.getActiveBackend().getExternalProductServiceFallback();
            }
            oProdIdent = new ExternalProductIdentifier(oRelationData.getTMSReference(), oRelationData.getTMSPath(), sTMSService);
            TickeosIntentBuilder oIntentBuilder = new TickeosIntentBuilder();
            if (standalone) {
                oIntentBuilder.rootAction(LibraryAction.SHOW_PRODUCT_SCREEN);
            }
            startingActivity.startActivityForResult(oIntentBuilder.showProduct(oProdIdent).create(startingActivity), LIBRARY_REQUEST_CODE);
            return LIBRARY_REQUEST_CODE;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newActivityArgs(startingActivity);
            if (oProdIdent != null) {
                args.add("prodIdent", InvocationGson.getGson().toJsonTree(oProdIdent, ExternalProductIdentifier.class));
            }
            args.add("relationData", InvocationGson.newObjectInfo(oRelationData));
            args.add("standaloneScreen", new JsonPrimitive(standalone));
            // The recorded result is fixed to true since no match is tried for relation data.
            JsonObject resultObject = InvocationGson.newResult(true);
            resultObject.addProperty("result", 0);
            ProductInvocationEvent event = new ProductInvocationEvent(
                    InvocationEvent.KIND_ACTIVITY,
                    "showProduct",
                    args,
                    resultObject,
                    thr);
            TickeosLibraryInternal.insertInvocation(startingActivity, event);
        }
    }

    /**
     * Returns the Timezone used by the Library
     *
     * @param context The Context
     * @return The Timezone used
     */
    public static TimeZone getTimezone(Context context) {
        TickeosLibraryInternal.init(context);
        return BackendManager.getActiveBackend().getTimeZone();
    }

    /**
     * Returns if the tickets have ever been synchronized
     *
     * @return True if the tickets have been synchronized, false if ticket sync has never been done
     */
    public static boolean hasSyncedTickets() {
        return TickeosLibraryInternal.hasSyncedTickets();
    }

    /**
     * Returns if the products have ever been synchronized
     *
     * @return True if the products have been synchronized, false if product sync has never been done
     */
    public static boolean hasSyncedProducts() {
        return TickeosLibraryInternal.hasSyncedProducts();
    }

    /**
     * Returns the last Time the Tickets have been synced
     *
     * @param context The Context
     * @return The last Time the Tickets have been synced.
     */
    public static long getLastTicketSyncDate(Context context) {
        long lastCheckTime = ServiceUtils.getLastTicketSyncDate(context);
        // Converts an uptime-based stamp to wall-clock time: now + stamp - uptime. Example: now
        // 1,000,000, uptime 50,000, stamp 40,000 gives 990,000, ten seconds ago. Mixing in a
        // currentTimeMillis stamp would give a wrong result.
        return System.currentTimeMillis() + lastCheckTime - SystemClock.uptimeMillis();
    }

    /**
     * Returns the last Time the Products have been synced
     *
     * @param context The Context
     * @return The last Time the Products have been synced.
     */
    public static long getLastProductSyncDate(Context context) {
        long lastCheckTime = ServiceUtils.getLastManifestSyncDate(context);
        // Same uptime-to-wall-clock shift as for tickets: wall time now, minus the time elapsed
        // since the uptime stamp of the last manifest sync.
        return System.currentTimeMillis() + lastCheckTime - SystemClock.uptimeMillis();
    }

    /**
     * Returns if the Ticket Sync has never
     * been done before
     *
     * @param context The Context
     * @return True if the Ticket Sync has never
     * been done before, false if one Sync has
     * been performed
     */
    public static boolean isFirstTicketSync(Context context) {
        return ServiceUtils.isFirstTicketSync(context);
    }

    /**
     * Returns if the Product Sync has never
     * been done before
     *
     * @param context The Context
     * @return True if the Product Sync has never
     * been done before, false if one Sync has
     * been performed
     */
    public static boolean isFirstProductSync(Context context) {
        return ServiceUtils.isFirstManifestSync(context);
    }

    /**
     * Shows the ticketlist screen
     *
     * @param legacyActivity Die Activity
     * @return der Request-Code des gestarteten Screens
     */
    public static int showTicketListScreen(final Activity legacyActivity) {
        TickeosLibraryInternal.init(legacyActivity);

        Bundle bundle = new Bundle();
        bundle.putSerializable(TickeosLibrary.DATA_ACTION, LibraryAction.SHOW_TICKET_LIST_SCREEN);

        return TickeosLibraryInternal.showScreen(legacyActivity, bundle, true);
    }

    /**
     * Synchronizes the product data with the tms
     *
     * @param context           Activity context to start the screen
     * @param silent            Shall the sync be performed in silent mode where no user
     *                          interaction will be performed if an error occurs
     * @return Returns whether the synchronization was successful
     * or
     * if a synchronization already takes place.
     */
    public static boolean syncProducts(Context context, boolean silent) {
        boolean response = false;
        RuntimeException thr = null;
        try {
            // The third argument is false here and recorded as completeRefresh false in the
            // invocation args.
            response = TickeosLibraryInternal.syncProducts(context, silent, false);
            return response;
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newContextArgs(context);
            args.addProperty("silent", silent);
            args.addProperty("completeRefresh", false);
            JsonObject resultObject = InvocationGson.newResult(response);
            // The first InvocationEvent argument is the kind: KIND_CALL (3) for sync calls,
            // KIND_ACTIVITY (2) for screen launches, KIND_TEST (1) for product checks.
            InvocationEvent event = new InvocationEvent(
                    InvocationEvent.KIND_CALL,
                    "syncProducts",
                    thr,
                    args,
                    resultObject);
            TickeosLibraryInternal.insertInvocation(context, event);
        }
    }

    /**
     * Synchronizes the Ticket data of the current user with the tms
     *
     * @param context        Activity context to start the screen
     * @param silent         Shall the sync be performed in silent mode where no user
     *                       interaction will be performed if an error occurs
     * @param completeResync Whether a complete resync shall be performed
     * @return Returns whether the synchronization was successful
     * or
     * if a user isn't logged in, a synchronization already takes place
     * or if the server rejected the sync request.
     */
    public static boolean syncTickets(Context context, boolean silent, boolean completeResync) {
        return TickeosLibraryInternal.syncTickets(context, silent, completeResync, false);
    }

    /**
     * Synchronizes the ticket data with the tms
     *
     * @param context Activity context to start the screen
     * @param silent  Shall the sync be performed in silent mode where no user
     *                interaction will be performed if an error occurs
     * @return Returns whether the synchronization was successful
     * or
     * if a user isn't logged in, a synchronization already takes place
     * or if the server rejected the sync request.
     */
    public static boolean syncTickets(Context context, boolean silent) {
        // The two-argument form always requests a complete resync.
        return syncTickets(context, silent, true);
    }


    /**
     * Manually updates the OverviewList.
     *
     * @param context The Context
     */
    @WorkerThread
    public static void updateOverviewList(@NonNull Context context) {
        RuntimeException thr = null;
        try {
            TickeosLibraryInternal.updateOverviewList(context);
        } catch (RuntimeException ex) {
            thr = ex;
            throw ex;
        } finally {
            JsonObject args = InvocationGson.newContextArgs(context);
            JsonObject resultObject = InvocationGson.newResult(true);
            // Recorded under the name syncProducts with the sync type code; the recorded result is
            // always true unless an exception is stored.
            InvocationEvent event = new InvocationEvent(
                    InvocationEvent.KIND_CALL,
                    "syncProducts",
                    thr,
                    args,
                    resultObject);
            TickeosLibraryInternal.insertInvocation(context, event);
        }
    }

    /**
     * Downloads TicketTemplates.
     *
     * @param context     The Context
     * @param templateIds The TemplateId to download
     * @return True if a task has been successfully queued and is running
     */

    public static boolean downloadTicketTemplates(Context context, ArrayList<String> templateIds) {
        return TickeosLibraryInternal.downloadTicketTemplates(context, templateIds);
    }

    /**
     * Used to download all missing TicketTemplates.
     *
     * @param context The Context
     * @return True if a task has been successfully queued and is running
     */
    public static boolean downloadTicketTemplates(Context context) {
        return TickeosLibraryInternal.downloadTicketTemplates(context);
    }

    /**
     * show a ticket on the screen
     *
     * @param context  The context, TickeosTicketActivity will be started on top
     * @param ticketId The id of the ticket to display
     * @throws TicketNotFoundException if no ticket with a template could be found for the given id
     */
    public static void showTicket(Context context, String ticketId) throws TicketNotFoundException {
        TicketMetaPeer peer = new TicketMetaPeer(DatabaseProvider.getInstance(context));
        BaseTicketMeta meta = peer.getTicketById(ticketId);

        // A ticket with no template cannot be shown, so it counts as not found just like a missing
        // ticket.
        if (meta == null || !meta.hasTemplate()) {
            throw new TicketNotFoundException(ticketId);
        }

        Intent intent = new Intent(context, TickeosTicketActivity.class);
        // CLEAR_TOP drops activities above an existing ticket activity instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TickeosTicketActivity.TICKET_ID, ticketId);

        context.startActivity(intent);
    }

    /**
     * registers a listener to be called, when there is an event concerning product sync
     *
     * @param listener The listener which will be informed
     * @return True if the listener hasn't already been registered
     */
    public static boolean addProductSyncEventListener(TickeosLibraryProductSyncEventListener listener) {
        return TickeosLibraryInternal.addProductSyncEventListener(listener);
    }

    /**
     * registers a listener to be called, when there is an event concerning ticket sync
     *
     * @param listener The listener which will be informed
     * @return True if the listener hasn't already been registered
     */
    public static boolean addTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 listener) {
        return TickeosLibraryInternal.addTicketSyncEventListener(listener);
    }

    /**
     * De-registers a listener so that the listener will not
     * be called anymore.
     *
     * @param listener The listener which will be de-registered
     * @return True if the listener let's be registered before
     */
    public static boolean removeProductSyncEventListener(TickeosLibraryProductSyncEventListener listener) {
        return TickeosLibraryInternal.removeProductSyncEventListener(listener);
    }

    /**
     * De-registers a listener so that the listener will not
     * be called anymore.
     *
     * @param listener The listener which will be de-registered
     * @return True if the listener let's be registered before
     */
    public static boolean removeTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 listener) {
        return TickeosLibraryInternal.removeTicketSyncEventListener(listener);
    }

    /**
     * registers a listener to be called, when there is an event concerning ticket download
     *
     * @param listener The listener which will be informed
     * @return True if the listener hasn't already been registered
     */
    public static boolean addTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return TickeosLibraryInternal.addTicketDownloadEventListener(listener);
    }

    /**
     * De-registers a listener so that the listener will not
     * be called anymore.
     *
     * @param listener The listener which will be de-registered
     * @return True if the listener let's be registered before
     */
    public static boolean removeTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return TickeosLibraryInternal.removeTicketDownloadEventListener(listener);
    }

    /**
     * registers a listener to be called, when there is a login event
     *
     * @param listener The listener which will be informed
     */
    public static boolean addLoginEventListener(TickeosLibraryLoginEventListener listener) {
        return TickeosLibraryInternal.addLoginEventListener(listener);
    }

    /**
     * De-registers a login event listener
     *
     * @param listener The listener which will be de-registered
     */
    public static boolean removeLoginEventListener(TickeosLibraryLoginEventListener listener) {
        return TickeosLibraryInternal.removeLoginEventListener(listener);
    }

    /**
     * registers a listener to be called, when there is a purchase event
     *
     * @param listener The listener which will be informed
     */
    public static boolean addPurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        return TickeosLibraryInternal.addPurchaseEventListener(listener);
    }

    /**
     * De-registers a purchase event listener
     *
     * @param listener The listener which will be de-registered
     */
    public static boolean removePurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        return TickeosLibraryInternal.removePurchaseEventListener(listener);
    }

    /**
     * registers a receiver to be called, when a product sold by the integrating app (filter string) is selected
     *
     * @param externalProductReceiver The receiver which will be informed
     * @return True if the receiver hasn't already been registered
     */
    public static boolean addExternalProductReceiver(ExternalProductReceiver externalProductReceiver) {
        return TickeosLibraryInternal.addExternalProductReceiver(externalProductReceiver);
    }

    /**
     * Shows the ticketlist activity and jumps to the given tab
     *
     * @param legacyActivity      Die Activity
     * @param tabLocation The Tab to show
     * @return der Request-Code des gestarteten Screens
     */
    public static int showTicketListScreen(Activity legacyActivity, TicketListTabId tabLocation) {

        TickeosLibraryInternal.init(legacyActivity);

        // Unlike the other ticket list overload, the bundle comes from the builder so that it
        // carries the tab.
        Bundle bundle = new TickeosIntentBuilder().showTicketsTab(tabLocation).createData();

        return TickeosLibraryInternal.showScreen(legacyActivity, bundle, true);
    }

    /**
     * Returns list of purchases with references to internal product data object
     * {@link TICKeosMobileShopProductData} that can be used in {@link TickeosLibrary}
     * methods such as {@link #purchaseableProduct(Context, TICKeosMobileShopProductData)} and
     * {@link #showProduct(Activity, TICKeosMobileShopProductData, boolean)}.
     *
     * @param context the library context
     * @return possibly empty collection of purchases with corresponding product data
     * @throws MissingLicenseException if the active backend lacks the product data reverse search feature
     */
    @WorkerThread
    public static Collection<TICKeosMobileShopProductData> getValidPurchasesWithProductData(Context context) {
        // Throws unless the active backend has reverse search; the lookup itself runs on a worker
        // thread.
        if (!BackendManager.getActiveBackend().hasFeatureProductDataReverseSearch()) {
            throw new MissingLicenseException("Product Data Reverse Search");
        }
        return TickeosLibraryInternal.getValidPurchasesWithProductData(context);
    }

    /**
     * Returns list of purchases with references to simplified internal product data object
     * {@link TICKeosMobileShopSimpleProductData} that can be used in {@link TickeosLibrary}
     * methods such as {@link #purchaseableProduct(Context, TICKeosMobileShopSimpleProductData)} and
     * {@link #showProduct(Activity, TICKeosMobileShopSimpleProductData, boolean)}.
     *
     * @param context the library context
     * @return possibly empty collection of purchases with corresponding product data
     */
    @WorkerThread
    public static Collection<TICKeosMobileShopSimpleProductData> getValidPurchasesWithSimpleProductData(Context context) {
        if (!BackendManager.getActiveBackend().hasFeatureProductDataReverseSearch()) {
            throw new MissingLicenseException("Product Data Reverse Search");
        }
        return TickeosLibraryInternal.getValidPurchasesWithSimpleProductData(context);
    }

    /**
     * Disables all active app shortcuts.
     */
    public static void disableAllAppShortcuts() {
        // Turns off both shortcuts the setters below can control.
        ApplicationShortcutHandler.setProductListShortcutActive(false);
        ApplicationShortcutHandler.setMyTicketShortcutActive(false);
    }

    /**
     * Enables or disables the MyTickets app shortcut.
     */
    public static void setMyTicketAppShortcutActive(boolean enabled) {
        ApplicationShortcutHandler.setMyTicketShortcutActive(enabled);
    }

    /**
     * Enables or disables the ProductList app shortcut.
     */
    public static void setProductListAppShortcutActive(boolean enabled) {
        ApplicationShortcutHandler.setProductListShortcutActive(enabled);
    }

    /**
     * Builds a dialog informing that a ticket download failed, offering to retry the download.
     *
     * @param context     The Context
     * @param oTicketMeta The ticket whose download failed
     */
    public static AlertDialog.Builder buildDownloadFailedTicketDialog(final Context context, final BaseTicketMeta oTicketMeta) {
        // The purchase id is used as the template id to retry the download.
        final String templateId = oTicketMeta.getPurchaseId();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.error_ticket_downlaod_failed_title)
                .setMessage(R.string.error_ticket_downlaod_failed)
                .setPositiveButton(R.string.error_ticket_downlaod_failed_button_download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries only this ticket's template, not all missing ones.
                        TickeosLibraryInternal.downloadTicketTemplates(context, ListUtils.list(new String[]{templateId}));
                    }
                })
                .setNegativeButton(R.string.error_ticket_downlaod_failed_button_cancel, null);
    }

    /**
     * Requests the data of the current customer
     **/
    public static void requestCustomerData(Context context, CustomerDataRequestCallback callback) {
        TickeosLibraryInternal.requestCustomerData(context, callback);
    }

    /**
     * Reads a single item from the customer storage
     **/
    public static void getFromCustomerStorage(@NonNull Context context,
                                              @NonNull String storageName,
                                              @NonNull String key,
                                              @NonNull GetStorageCallback<StorageItem> callback) {
        TickeosLibraryInternal.getFromCustomerStorage(context, storageName, key, callback);
    }

    /**
     * Reads a whole storage from the customer storage
     **/
    public static void getFromCustomerStorage(@NonNull Context context, @NonNull String storageName,
                                              @NonNull GetStorageCallback<Storage> callback) {
        TickeosLibraryInternal.getFromCustomerStorage(context, storageName, callback);
    }

    /**
     * Saves several key/value pairs into the customer storage
     */
    public static void saveIntoCustomerStorage(@NonNull Context context, @NonNull String storageName,
                                               @NonNull Map<String, String> keyValues, @NonNull SaveStorageCallback<List<StorageItem>> callback)
            throws StorageValidatorException {
        TickeosLibraryInternal.saveIntoCustomerStorage(context, storageName, keyValues, callback);
    }

    /**
     * Saves a single key/value pair into the customer storage
     **/
    public static void saveIntoCustomerStorage(@NonNull Context context, @NonNull String storageName,
                                               @NonNull String key, @NonNull String value, @NonNull SaveStorageCallback<StorageItem> callback)
            throws StorageValidatorException {
        TickeosLibraryInternal.saveIntoCustomerStorage(context, storageName, key, value, callback);
    }

    /**
     * Deletes an item from the customer storage
     **/
    public static void deleteFromCustomerStorage(@NonNull Context context, @NonNull String storageName,
                                                 @NonNull final String key, @NonNull final DeleteStorageCallback callback) {
        TickeosLibraryInternal.deleteFromCustomerStorage(context, storageName, key, callback);
    }

    public enum LibraryAction {
        SHOW_DASHBOARD,
        SHOW_PRODUCT_SCREEN,
        SHOW_INFO_SCREEN,
        SHOW_PERSONAL_DATA_SCREEN,
        SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN,
        SHOW_LOGIN_SCREEN,
        SHOW_TCONNECTBROWSER_SCREEN,
        SHOW_PRODCUT_LIST_SCREEN,
        SHOW_TICKET_LIST_SCREEN,
        SHOW_REQUEST_RECEIPT,
        SHOW_SEASON_TICKET_MANAGEMENT_SCREEN,
        ENTER_TAB
    }
}
