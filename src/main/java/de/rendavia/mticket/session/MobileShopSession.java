/*
 * Keeps the shop session as static state: the auth type, credentials, authorization list, token
 * login data and purchase confirmation. Each value is loaded lazily from SharedPrefs on first read
 * and written back when set. The login paths (login, setTConnectAccessToken, setAnonymous) store
 * an auth type, and the first two also notify the single session listener. getAuthType checks the
 * stored type against the active backend's features and falls back to NONE, logging out or wiping
 * credentials when the type is not allowed. logout sends a LogoutRequest and then runs a
 * LogoutTask whatever the result, while a separate listener set hears about changes to the
 * dynamic-content flag.
 */
package de.rendavia.mticket.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentStoringManager;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoPasswordException;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.logout.LogoutRequest;
import de.rendavia.mticket.sharedprefs.DynamicContentRequiredListener;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides static utility functions
 * to interact with the user's session.
 */
public class MobileShopSession {

    public static final String TAG = "MobileShopSession";

    /**
     * Cached auth type; null means getAuthType must recompute it from storage and the backend, and
     * saveAuthType overwrites it together with the stored value.
     */
    private static MobileShopAuthType sAuthType;
    private static String sUsername;
    private static String sPassword;
    /**
     * Deserialized authorization list cached by getAuthorization; stays null when nothing is
     * stored, which isAuthenticated reads as not authenticated.
     */
    private static List<Authorization> sAuthorization;
    /**
     * Tri-state cache: null forces hasUserConfirmedPurchase to reread storage, so
     * revokePurchaseConfirmation sets it to null rather than false.
     */
    private static Boolean sConfirmedPuchase;
    private static String sTconnectAccessToken;
    private static String sTconnectUsername;
    private static String sTconnectFirstname;
    private static String sTconnectLastname;
    /**
     * Copy-on-write set, so a listener may add or remove itself while setIsDynamicContentRequired
     * is iterating; adding the same listener twice leaves one entry and returns false.
     */
    private static CopyOnWriteArraySet<DynamicContentRequiredListener> sDynamicContentRequiredListener = new CopyOnWriteArraySet<>();
    /**
     * Only one session listener is held; setOnSessionChangedListener replaces any earlier one, and
     * both notify methods do nothing while it is null.
     */
    private static OnSessionChangedListener sOnSessionChangedListener;

    private MobileShopSession() {
    }

    public static boolean addDynamicContentRequiredListener(DynamicContentRequiredListener listener) {
        return sDynamicContentRequiredListener.add(listener);
    }

    /**
     * Informs the session listener that a user has logged in.
     */
    public static void callOnSessionChangedListenersOnUserLoggedIn() {
        if (sOnSessionChangedListener != null) {
            sOnSessionChangedListener.onUserLoggedIn();
        }
    }

    /**
     * Informs the session listener that the user has logged out.
     */
    public static void callOnSessionChangedListenersOnUserLoggedOut() {
        if (sOnSessionChangedListener != null) {
            sOnSessionChangedListener.onUserLoggedOut();
        }
    }

    /**
     * Deletes all user-related credential and access data,
     * also clears the TConnect access token,
     * revokes the fast checkout purchase and destroys the last used payment method.
     */
    static void deleteCredentials(Context context) {
        // Resets the cached and stored auth type first, so a later getAuthType returns NONE
        // without rechecking the backend. The username is not touched here and stays in memory and
        // storage.
        saveAuthType(context, MobileShopAuthType.NONE);
        sPassword = null;
        sAuthorization = null;
        sTconnectAccessToken = null;
        sTconnectUsername = null;
        sTconnectFirstname = null;
        sTconnectLastname = null;
        SharedPrefs.removeValue(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN);
        SharedPrefs.removeValue(context, MobileShopPrefKey.TCONNECT_USERNAME);
        SharedPrefs.removeValue(context, MobileShopPrefKey.TCONNECT_FIRST_NAME);
        SharedPrefs.removeValue(context, MobileShopPrefKey.TCONNECT_LAST_NAME);
        SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
        SharedPrefs.removeValue(context, MobileShopPrefKey.AUTHORIZATION);
        SharedPrefs.removeValue(context, MobileShopPrefKey.LAST_TICKET_SYNC);
        SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP);
        SharedPrefs.removeValue(context,
                MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA);
        SharedPrefs.removeValue(context,
                MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL);
        SharedPrefs.removeValue(context, MobileShopPrefKey.SHOW_VALIDITY_HINT);
        // Passing true also removes the stored confirmation, so hasUserConfirmedPurchase returns
        // false after the wipe instead of reloading an old true.
        revokePurchaseConfirmation(context, true);
        ApplicationShortcutHandler.removeTicketShortcut(context);
        PaymentStoringManager paymentRepo = new PaymentStoringManager(
                new QuickCheckoutPaymentRepository(context));
        paymentRepo.deleteLastUsedPaymentLocal();
        // Notifies the dynamic-content listeners only if the flag was true before; if it was
        // already false, nothing is written or sent.
        setIsDynamicContentRequired(context, false);
    }

    /**
     * Deletes the password from memory and from the device storage.
     * Note: This does NOT revoke the fast checkout purchase or destroy the last used payment
     * method!
     */
    public static void deletePassword(Context context) {
        // Clears the cache as well as storage, because getPasswordOrNull would otherwise keep
        // returning the old value without rereading prefs.
        sPassword = null;

        SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    private static void executeLogoutRequest(Context context) {
        LogoutRequest req = new LogoutRequest(context);

        // Every outcome (auth callback, failure or success) ends in onLogoutResponse. Local logout
        // handling therefore runs even when the server call fails or needs authorization.
        RequestHandler<Void> reqHandler = new RequestHandler<Void>(null, null) {
            private void onLogoutResponse() {
                LogoutTask task = new LogoutTask(context);

                // THREAD_POOL_EXECUTOR lets the task run in parallel, rather than queue behind
                // other AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            protected void doAuth() {
                LogCat.v(TAG, "LogoutRequest doAuth");
                onLogoutResponse();
            }

            @Override
            protected void onRequestFailed(RequestResult<Void> result) {
                LogCat.v(TAG, "LogoutRequest failed result=" + result);
                onLogoutResponse();
            }

            @Override
            protected void handleResponse(Void response) {
                LogCat.v(TAG, "LogoutRequest successful response=" + response);
                onLogoutResponse();
            }
        };
        reqHandler.execute(req);
    }

    /**
     * Get the current active auth type. Automatically handles logging out or remove credentials if
     * the current auth type is not allowed in the current backend configuration.
     *
     * @param context required
     * @return MobileShopAuthType
     */
    public static MobileShopAuthType getAuthType(Context context) {
        // Computed once and then served from the cache until saveAuthType changes it. With no
        // stored AUTH_TYPE, the default is USER_PASSWORD when a username and password are present,
        // otherwise NONE.
        if (sAuthType == null) {
            String defaultAuthTypeName;

            if (isUserLoggedIn(context)) {
                // Login data available
                defaultAuthTypeName = MobileShopAuthType.USER_PASSWORD.toString();
            } else {
                // No login data available
                defaultAuthTypeName = MobileShopAuthType.NONE.toString();
            }

            // Sets the auth type name if any has
            // been stored, otherwise sets default auth type name
            String authTypeName = SharedPrefs.readString(context, MobileShopPrefKey.AUTH_TYPE,
                    defaultAuthTypeName);

            // Example: if USER_PASSWORD is stored but the active backend lacks native login, the
            // first branch starts an asynchronous logout and returns NONE at once.
            final Backend backend = BackendManager.getActiveBackend();

            // The session may be authenticated in the wrong way. Try to
            // correct this behavior and log out user because of invalid configuration
            if ((authTypeName.equals(
                    MobileShopAuthType.AUTHORIZATION.toString())
                    || authTypeName.equals(
                    MobileShopAuthType.USER_PASSWORD.toString())) &&
                    !backend.hasFeatureNativeLogin()) {
                logout(context);
                sAuthType = MobileShopAuthType.NONE;
            } else if (authTypeName.equals(MobileShopAuthType.TCONNECT.toString()) &&
                    !backend.hasFeatureTickeosConnect()) {
                logout(context);
                sAuthType = MobileShopAuthType.NONE;
            } else if (authTypeName.equals(MobileShopAuthType.ANONYMOUS.toString())
                    && !backend.hasFeatureAnonymousPurchase()) {
                // An ANONYMOUS session has no server login to end, so only the local credential
                // wipe runs. That wipe also stores NONE before the line below sets the cache.
                deleteCredentials(context);
                sAuthType = MobileShopAuthType.NONE;
            } else {

                // The stored auth type is allowed by the backend configuration
                sAuthType = MobileShopAuthType.valueOf(authTypeName);
            }
        }

        return sAuthType;
    }

    /**
     * Loaded from storage only while the cache is null; if nothing is stored it stays null and is
     * looked up again on each call.
     */
    public static List<Authorization> getAuthorization(Context context) {
        if (sAuthorization == null) {
            sAuthorization = loadAuthorization(context);
        }

        return sAuthorization;
    }

    public static long getLoginTimestamp(Context context) {
        // Returns -1 when no login has been recorded; the timestamp is set by login and
        // setTConnectAccessToken and removed by deleteCredentials.
        return SharedPrefs.readLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, -1L);
    }

    /**
     * Unlike getPasswordOrNull, this checks storage before reading and signals absence with
     * NoPasswordException instead of returning null.
     */
    public static String getPassword(Context context) throws NoPasswordException {
        if (sPassword == null) {
            if (!isPasswordStored(context)) {
                throw new NoPasswordException();
            }

            sPassword = loadPassword(context);
        }

        return sPassword;
    }

    public static String getPasswordOrNull(Context context) {
        if (sPassword == null) {
            sPassword = loadPassword(context);
        }

        return sPassword;
    }

    public static String getTConnectAccessToken(Context context) {
        if (sTconnectAccessToken == null) {
            // The null default makes an absent key return null, which isAuthenticated treats as
            // not authenticated for TCONNECT.
            sTconnectAccessToken = SharedPrefs.readString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, null);
        }
        return sTconnectAccessToken;
    }

    @SuppressLint("unused")
    public static String getTconnectFirstname(final Context context) {
        if (sTconnectFirstname == null) {
            sTconnectFirstname = SharedPrefs.readString(context, MobileShopPrefKey.TCONNECT_FIRST_NAME, null);
        }

        return sTconnectFirstname;
    }

    @SuppressLint("unused")
    public static String getTconnectLastname(final Context context) {
        if (sTconnectLastname == null) {
            sTconnectLastname = SharedPrefs.readString(context, MobileShopPrefKey.TCONNECT_LAST_NAME, null);
        }

        return sTconnectLastname;
    }

    public static String getTconnectUsername(final Context context) {
        if (sTconnectUsername == null) {
            sTconnectUsername = SharedPrefs.readString(context, MobileShopPrefKey.TCONNECT_USERNAME, null);
        }

        return sTconnectUsername;
    }

    /**
     * Same pattern as getPassword: throws NoUsernameException when neither the cache nor storage
     * has a username.
     */
    public static String getUsername(Context context) throws NoUsernameException {
        if (sUsername == null) {
            if (!isUsernameStored(context)) {
                throw new NoUsernameException();
            }

            sUsername = loadUsername(context);
        }

        return sUsername;
    }

    public static String getUsernameOrNull(Context context) {
        if (sUsername == null) {
            sUsername = loadUsername(context);
        }

        return sUsername;
    }

    public static boolean hasUserConfirmedPurchase(Context context) {
        // Reading a missing key would give the false default anyway; the contains check makes the
        // no-key case explicit. Either way the result is cached.
        if (sConfirmedPuchase == null) {
            MobileShopPrefKey key = MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE;
            if (SharedPrefs.contains(context, key)) {
                sConfirmedPuchase = SharedPrefs.readBoolean(context, key, false);
            } else {
                sConfirmedPuchase = false;
            }
        }

        return sConfirmedPuchase;
    }

    /**
     * Returns whether any authentication method of the current authentication type is available
     *
     * @see {@link #isCurrentAuthTypeRegistered(Context c)} for a generic
     * check method except {@link MobileShopAuthType#NONE} and {@link MobileShopAuthType#ANONYMOUS}
     */
    public static boolean isAuthenticated(Context c) {
        boolean stored = false;
        // NONE has no case here, so it keeps the initial false. Example: TCONNECT with no stored
        // token gives false, and ANONYMOUS always gives true.
        switch (getAuthType(c)) {
            case USER_PASSWORD:
                stored = getPasswordOrNull(c) != null;
                break;
            case ANONYMOUS:
                // consider anonymous as authentication
                stored = true;
                break;
            case TCONNECT:
                stored = getTConnectAccessToken(c) != null;
                break;
            case AUTHORIZATION:
                stored = getAuthorization(c) != null;
                break;
        }
        return stored;
    }

    /**
     * Returns whether the current session is a registered user, determined by the auth type.
     *
     * @param c context
     * @return true, if the current session is a registered user in the backend.
     */
    public static boolean isCurrentAuthTypeRegistered(Context c) {
        MobileShopAuthType type = getAuthType(c);
        // ANONYMOUS and NONE return false here, even though isAuthenticated counts ANONYMOUS as
        // authenticated.
        return type == MobileShopAuthType.AUTHORIZATION || type == MobileShopAuthType.TCONNECT || type == MobileShopAuthType.USER_PASSWORD;
    }

    public static boolean isDynamicContentRequired(Context context) {
        return SharedPrefs.readBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, false);
    }

    /**
     * @deprecated This method exposes the password flow. Please use {@link #isAuthenticated(Context)}
     * instead, as it works for every authentication type.
     */
    @Deprecated
    public static boolean isPasswordStored(Context context) {
        return SharedPrefs.contains(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }

    /**
     * Returns whether the current auth type is a user and authenticated at the same time.
     *
     * @param context context
     * @return true if the auth type is corresponding and auth method is available, false otherwise
     * @see {@link #isCurrentAuthTypeRegistered(Context)} and {@link
     * #isAuthenticated(Context)} for separations of those checks
     */
    public static boolean isRegisteredAndAuthenticated(@NonNull Context context) {
        return isCurrentAuthTypeRegistered(context) && isAuthenticated(context);
    }

    /**
     * Checks only that a username and a password are present in memory or storage, whatever the
     * current auth type. getAuthType uses it to choose its default.
     */
    public static boolean isUserLoggedIn(Context context) {
        return ((sUsername != null) || isUsernameStored(context))
                && ((sPassword != null) || isPasswordStored(context));
    }

    private static boolean isUsernameStored(Context context) {
        return SharedPrefs.contains(context, MobileShopPrefKey.CUSTOMER_USERNAME);
    }

    private static List<Authorization> loadAuthorization(Context context) {
        String json = SharedPrefs
                .readString(context, MobileShopPrefKey.AUTHORIZATION, null);

        // The TypeToken keeps the generic element type, so Gson builds Authorization objects
        // rather than untyped maps. A null json string yields null.
        Type type = new TypeToken<ArrayList<Authorization>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    private static String loadPassword(Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null);
    }

    private static String loadUsername(Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null);
    }

    public static void login(Context context, String username,
            List<Authorization> authorization, boolean saveUserCredentials) {
        // Storing AUTHORIZATION updates the cached auth type at once, so later getAuthType calls
        // skip the backend check.
        saveAuthType(context, MobileShopAuthType.AUTHORIZATION);
        sUsername = username;
        sAuthorization = authorization;

        // With saveUserCredentials false, the username and authorization live only in memory until
        // the process ends. The login timestamp below is still stored.
        if (saveUserCredentials) {
            if (username != null) {
                saveUsername(context, username);
            }

            if (authorization != null) {
                saveAuthorization(context, authorization);
            }
        }
        saveLoginTimestamp(context);
        callOnSessionChangedListenersOnUserLoggedIn();

        if (context != null) {
            Tracking.getTracker().trackButtonEvent(
                    context.getString(R.string.tickeos_tracking_login_button_successful));
        }
    }

    public static void logout(Context context) {
        executeLogoutRequest(context);
    }

    public static boolean removeDynamicContentRequiredListener(DynamicContentRequiredListener listener) {
        return sDynamicContentRequiredListener.remove(listener);
    }

    /**
     * Passing false clears only the cache, so the next hasUserConfirmedPurchase rereads any value
     * still stored, and a stored true returns.
     */
    public static void revokePurchaseConfirmation(Context context, boolean deleteFromStorage) {
        sConfirmedPuchase = null;

        if (deleteFromStorage) {
            SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE);
        }
    }

    /**
     * Memory and storage are always written together, keeping the cached auth type and the stored
     * AUTH_TYPE the same.
     */
    private static void saveAuthType(Context context, MobileShopAuthType authType) {
        sAuthType = authType;

        SharedPrefs.saveString(context, MobileShopPrefKey.AUTH_TYPE, authType.toString());
    }

    private static void saveAuthorization(Context context, List<Authorization> authorization) {
        String json = GsonUtils.getGson().toJson(authorization);

        SharedPrefs.saveString(context, MobileShopPrefKey.AUTHORIZATION, json);
    }

    private static void saveLoginTimestamp(Context context) {
        SharedPrefs.saveLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, System.currentTimeMillis());
    }

    public static void saveUsername(Context context, String username) {
        SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_USERNAME, username);
    }

    public static void setAnonymous(Context context, boolean anonymous) {
        // Only the auth type changes; credentials and tokens stored earlier are left as they are.
        if (anonymous) {
            saveAuthType(context, MobileShopAuthType.ANONYMOUS);
        } else {
            saveAuthType(context, MobileShopAuthType.NONE);
        }
    }

    public static void setIsDynamicContentRequired(Context context, boolean required) {
        // Writes and notifies only on an actual change, so setting the same value twice sends one
        // notification, not two.
        if (isDynamicContentRequired(context) != required) {
            SharedPrefs.saveBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, required);

            for (DynamicContentRequiredListener listener : sDynamicContentRequiredListener) {
                listener.onDynamicContentRequiredChanged(required);
            }
        }
    }

    public static void setOnSessionChangedListener(OnSessionChangedListener listener) {
        sOnSessionChangedListener = listener;
    }

    /**
     * Sets the cache to true even when saveToStorage is false, so the confirmation lasts until
     * revoked or until the process restarts.
     */
    public static void setPurchaseConfirmation(Context context, boolean saveToStorage) {
        sConfirmedPuchase = true;

        if (saveToStorage) {
            SharedPrefs.saveBoolean(
                    context,
                    MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE,
                    sConfirmedPuchase);
        }
    }

    public static void setTConnectAccessToken(final Context context, final String accessToken,
                                              final String username,
                                              final String firstname, final String lastname) {
        // A null token is read as a logout request: nothing is stored and the listener is not told
        // about a login.
        if (accessToken == null) {
            logout(context);
            return;
        }

        // The auth type and login timestamp are stored before the token fields, so the listener
        // below sees a complete TCONNECT session.
        saveAuthType(context, MobileShopAuthType.TCONNECT);
        saveLoginTimestamp(context);

        sTconnectAccessToken = accessToken;
        sTconnectUsername = username;
        sTconnectFirstname = firstname;
        sTconnectLastname = lastname;
        SharedPrefs.saveString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, accessToken);
        SharedPrefs.saveString(context, MobileShopPrefKey.TCONNECT_USERNAME, username);
        SharedPrefs.saveString(context, MobileShopPrefKey.TCONNECT_FIRST_NAME, firstname);
        SharedPrefs.saveString(context, MobileShopPrefKey.TCONNECT_LAST_NAME, lastname);

        callOnSessionChangedListenersOnUserLoggedIn();

        if (context != null) {
            Tracking.getTracker().trackButtonEvent(
                    context.getString(R.string.tickeos_tracking_login_button_successful));
        }
    }

    /**
     * A null argument is ignored, so a username can't be cleared through this method.
     */
    public static void updateUsername(Context context, String username) {
        if (username == null) {
            return;
        }

        if ((sUsername == null) || !sUsername.equals(username)) {
            sUsername = username;

            // The new name is written to storage only if a username was already stored. A session
            // that logged in without saving credentials stays memory-only.
            if (isUsernameStored(context)) {
                saveUsername(context, username);
            }
        }
    }
}
