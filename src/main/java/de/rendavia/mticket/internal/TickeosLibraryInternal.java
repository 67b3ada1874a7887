/*
 * Static entry point for library-wide work: it initialises shared services, starts product, ticket
 * and template syncs, opens downloaded resources, handles customer storage and routes
 * LibraryAction requests to fragments. All state is process-wide: one listener set per event kind,
 * a Bundle of per-backend Intents, sync and message flags, and a list of pending resource opens.
 * init has to run before the rest and does its work only once; the sync, template and login-check
 * entry points call it themselves. Services report back through the private result receivers and a
 * local broadcast receiver, which update the flags and pass each result to every registered
 * listener. Screen requests go through forwardToFragment into startAction, which picks a fragment
 * from the action, the bundle contents and the active backend's features.
 */
package de.rendavia.mticket.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.InsertInvocationDbTask;
import de.rendavia.mticket.MissingLicenseException;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibrary.LibraryAction;
import de.rendavia.mticket.TickeosLibraryExternalTracker;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryMessageDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidator;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ClaimTicketRequestBody;
import de.rendavia.mticket.model.ticket.ClaimTicketResponse;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.resource.ResourcePeer;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl;
import de.rendavia.mticket.peer.tconnect.TConnectServerPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.productdata.ProductDataReverseSearcher;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.customer.CustomerDataGetRequest;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.request.ticket.ClaimTicketRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.BaseAppWidgetProvider;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.session.OnSessionChangedListener;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds no instance state; every field and method is static, so registrations and settings live as
 * long as the process and are shared by all callers and screens.
 */
public class TickeosLibraryInternal {
    private static final String TAG = "TickeosLibraryInternal";
    public static boolean sActionBarDrawerToggleIsBackButton = false;
    /**
     * Each listener registry is a CopyOnWriteArraySet, so the notify loops iterate over a
     * snapshot: a listener may add or remove itself during a callback without a
     * ConcurrentModificationException. The set semantics also make adding the same listener twice
     * a no-op that returns false.
     */
    private static CopyOnWriteArraySet<TickeosLibraryLoginEventListener> sLoginEventListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryResourceDownloadListener> sResourceDownloadListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryProductSyncEventListener> sProductSyncEventListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryMessageDownloadEventListener> sMessageDownloadEventListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryPurchaseEventListener> sPurchaseEventListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryTicketSyncEventListener2> sTicketSyncEvent2Listeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryTicketDownloadEventListener> sTicketDownloadEventListeners = new CopyOnWriteArraySet<>();
    /**
     * Resource watchers waiting for ResourceService file-loaded broadcasts, each tagged with a
     * sender. The broadcast receiver and removeResourceListenersFromSender remove entries by index
     * while walking from the end, so removals never shift entries that are still to be visited.
     */
    private static ArrayList<PendingResourceOpen> sWaitingResourceListeners = new ArrayList<>();
    /**
     * The synced and up-to-date flags start false and are only ever set to true in this class;
     * nothing here resets them, so after the first success they stay true for the rest of the
     * process.
     */
    private static boolean sHasSyncedProducts = false;
    private static boolean sHasSyncedTickets = false;
    private static boolean sMessagesAreUpToDate = false;
    /**
     * Starts true; deactivateMessage is the only code here that changes it, and nothing sets it
     * back.
     */
    private static boolean sMessagesAreActive = true;
    /**
     * Guards init so the service setup, receiver registration and logout listener happen once per
     * process.
     */
    private static boolean sInitDone = false;
    /**
     * Created lazily by the first addExternalProductReceiver call and null until then, which is
     * why the getter, remove and clear methods each check for null.
     */
    private static CopyOnWriteArraySet<ExternalProductReceiver> externalProductReceiverSet;

    /**
     * Maps a setting key, built as a SETTING_BASE_ prefix plus a backend key, to an Intent. For
     * example setTicketListIntent(ctx, "abc", i) stores i under SETTING_BASE_TICKETLIST + "abc",
     * and getTicketListIntent finds it only while "abc" is the active backend.
     */
    private static final Bundle sSettings = new Bundle();
    /**
     * Installed into MobileShopSession by init; it turns session login and logout changes into
     * calls on every registered login listener, including the internal logout handler added by
     * init.
     */
    private static OnSessionChangedListener sOnSessionChangedListener = new OnSessionChangedListener() {
        @Override
        public void onUserLoggedIn() {
            for (TickeosLibraryLoginEventListener tickeosLibraryLoginEventListener : sLoginEventListeners) {
                tickeosLibraryLoginEventListener.onUserLoggedIn();
            }
        }

        @Override
        public void onUserLoggedOut() {
            for (TickeosLibraryLoginEventListener tickeosLibraryLoginEventListener : sLoginEventListeners) {
                tickeosLibraryLoginEventListener.onUserLoggedOut();
            }
        }
    };

    /**
     * Receives the requested key and an open stream, or null when the resource could not be
     * opened; the receiver owns the stream and must close it.
     */
    public interface ResourceOpenListener {
        void onOpen(String key, @Nullable InputStream is);
    }

    /**
     * Called on each file-loaded broadcast for the watched key; the file is null when the
     * broadcast carried no path.
     */
    public interface ResourceEventListener {
        void onResourceChange(Resource resource, @Nullable File file);
    }

    /**
     * Like the other add methods below, this returns false for a null listener or one already
     * registered, and true only when the set actually grew.
     */
    public static boolean addLoginEventListener(TickeosLibraryLoginEventListener listener) {
        return listener != null && sLoginEventListeners.add(listener);
    }

    public static boolean addResourceDownloadListener(TickeosLibraryResourceDownloadListener listener) {
        return listener != null && sResourceDownloadListeners.add(listener);
    }

    public static boolean addProductSyncEventListener(TickeosLibraryProductSyncEventListener listener) {
        return listener != null && sProductSyncEventListeners.add(listener);
    }

    public static boolean addTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 listener) {
        return listener != null && sTicketSyncEvent2Listeners.add(listener);
    }

    public static boolean addTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return listener != null && sTicketDownloadEventListeners.add(listener);
    }

    /**
     * Add a listener which get called on every message download event.
     *
     * @param listener the listener implementing TickeosLibraryMessageDownloadEventListener
     * @return true if it was added, false if the listener was null or already added
     */
    public static boolean addMessageDownloadEventListener(TickeosLibraryMessageDownloadEventListener listener) {
        return listener != null && sMessageDownloadEventListeners.add(listener);
    }

    public static boolean addPurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        return listener != null && sPurchaseEventListeners.add(listener);
    }

    /**
     * Creates the receiver set on first use; unlike the listener adders there is no null check,
     * the parameter is only annotated non-null.
     */
    public static boolean addExternalProductReceiver(@NonNull ExternalProductReceiver externalProductReceiver) {
        if (externalProductReceiverSet == null) {
            externalProductReceiverSet = new CopyOnWriteArraySet<>();
        }
        return externalProductReceiverSet.add(externalProductReceiver);
    }

    /**
     * Registers a persistent watcher: it is not oneshot, so it fires on every file-loaded
     * broadcast whose resource identifier equals key and stays registered until
     * removeResourceListenersFromSender is called with an equal sender. The sender serves only as
     * the removal handle, compared with equals.
     */
    public static void addResourceChangeListener(final Object sender, final String key, final ResourceEventListener listener) {
        sWaitingResourceListeners.add(new PendingResourceOpen() {
            @Override
            public void onResourceChanged(Context context, Resource resource, File file) {
                listener.onResourceChange(resource, file);
            }

            @Override
            public boolean isWaitingFor(Resource resource) {
                // The key is compared against the identifier of the loaded resource; the key must
                // be non-null, since no check happens at registration and the comparison would
                // throw on the first broadcast.
                return key.equals(resource.getIdentifier());
            }

            @Override
            public Object getSender() {
                return sender;
            }

            @Override
            public boolean isOneshot() {
                return false;
            }
        });
    }

    public static boolean areMessagesActivated() {
        return sMessagesAreActive;
    }

    public static boolean areMessagesUpToDate() {
        return sMessagesAreUpToDate;
    }

    /**
     * While ResourceService is working, the open is deferred: a oneshot pending entry is queued
     * and the listener runs when the next file-loaded broadcast for this key arrives, then the
     * entry is dropped. Otherwise the resource is opened right away and the listener is called
     * synchronously on the caller's thread before this method returns.
     */
    public static void asyncOpenResourceByKey(Context context, Object sender, @NonNull final String key,
                                              @NonNull final ResourceOpenListener l) {
        // The sender is required because removeResourceListenersFromSender later matches pending
        // entries by it; a pending open removed that way never calls its listener.
        Objects.requireNonNull(sender, "sender == null");
        Objects.requireNonNull(key, "key == null");

        if (ResourceService.isWorking()) {
            final PendingResourceOpen pendingListener = new PendingResourceOpen() {
                @Override
                public boolean isWaitingFor(Resource resource) {
                    return key.equals(resource.getIdentifier());
                }

                @Override
                public Object getSender() {
                    return sender;
                }

                @Override
                public void onResourceChanged(Context context, Resource resource, File file) {
                    FileInputStream inputStream = null;
                    try {
                        // A broadcast without a path gives a null file; that case and a file that
                        // has vanished from disk both end with the listener receiving a null
                        // stream.
                        inputStream = file == null ? null : new FileInputStream(file);
                    } catch (FileNotFoundException e) {

                    }
                    l.onOpen(key, inputStream);
                }

                @Override
                public boolean isOneshot() {
                    return true;
                }
            };
            sWaitingResourceListeners.add(pendingListener);
        } else {
            // Synchronous path: the stream from openResourceByKey, which may be null, is handed
            // straight to the listener, which then owns it.
            l.onOpen(key, openResourceByKey(context, key));
        }
    }

    /**
     * onClaiming is called before the request is sent. On success the returned tickets replace the
     * old one locally and listeners see the same event sequence a ticket sync would produce; the
     * callback always ends with onClaimed, carrying either a message with a null error or a null
     * message with an error text.
     */
    public static void claimTicket(final Context context, BaseTicketMeta oldMeta, @NonNull final ClaimTicketCallback claimTicketCallback) {
        claimTicketCallback.onClaiming();
        final ClaimTicketRequestBody body = new ClaimTicketRequestBody();
        // The old ticket is identified to the server by its purchase id, placed in the body's
        // ticket id field.
        body.setTicketId(oldMeta.getPurchaseId());
        final ClaimTicketRequest request = ClaimTicketRequest.create(context, body);
        RequestResultErrorCallback requestResultErrorCallback = new RequestResultErrorCallback() {
            @Override
            public void onError(HttpResponseStatus status) {
                // The status is logged before deciding which error text to pass on.
                LogCat.w(TAG, "onErrorOccured status=" + status);
                // A status with neither a server message nor an exception is reported with a
                // generic error string.
                if (status.getServerMessage() != null) {
                    claimTicketCallback.onClaimed(null, status.getServerMessage());
                } else if (status.hasException()) {
                    claimTicketCallback.onClaimed(null, status.getExceptionMessage());
                } else {
                    claimTicketCallback.onClaimed(null, context.getString(R.string.error_unknown_error_occured));
                }
            }
        };

        RequestHandler<ClaimTicketResponse> requestHandler = new RequestHandler<ClaimTicketResponse>(requestResultErrorCallback) {
            @Override
            protected void handleResponse(ClaimTicketResponse response) {
                // A response without tickets counts as a failed claim even if the request itself
                // succeeded.
                if (response.hasTickets()) {
                    // Mirrors TicketSyncResultReceiver's order: meta download started with the
                    // number of returned tickets, then finished with their ids and stopped, then
                    // the download listeners get all-finished. Listeners that refresh on these
                    // events therefore pick up the claimed tickets.
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener2 : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener2.onTicketMetaDownloadStarted(response.getTickets().size());
                    }

                    // New tickets are stored first and the replaced ticket is deleted afterwards,
                    // passed as a one-element list.
                    TicketStorageHelper.storeTickets(context, response.getTickets());
                    TicketStorageHelper.deleteTickets(context, ListUtils.list(oldMeta));

                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener2 : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener2.onTicketMetaDownloadFinished(response.getTicketIds());
                        tickeosLibraryTicketSyncEventListener2.onTicketMetaDownloadStopped();
                    }

                    for (TickeosLibraryTicketDownloadEventListener tickeosLibraryTicketDownloadEventListener : sTicketDownloadEventListeners) {
                        tickeosLibraryTicketDownloadEventListener.onAllTicketDownloadsFinished();
                    }

                    // Success passes the server message in the first argument and null as the
                    // error.
                    claimTicketCallback.onClaimed(response.getMessage(), null);
                } else {
                    // Without tickets, a server message becomes the error text; with no message
                    // the generic unknown-error string is used.
                    if (response.hasMessage()) {
                        claimTicketCallback.onClaimed(null, response.getMessage());
                    } else {
                        claimTicketCallback.onClaimed(null, context.getString(R.string.error_unknown_error_occured));
                    }
                }
            }
        };
        // Runs asynchronously; this method returns before either callback path runs.
        requestHandler.execute(request);
    }

    /**
     * Deactivates the message download.
     */
    @VisibleForTesting
    public static void deactivateMessage() {
        // Only clears the flag read by areMessagesActivated; nothing in this class sets it back to
        // true.
        sMessagesAreActive = false;
    }

    /**
     * Deletion goes through a StorageItem holding the key and an empty value; no name or key
     * validation happens here, unlike saveIntoCustomerStorage.
     */
    public static void deleteFromCustomerStorage(@NonNull Context context, @NonNull String storageName, @NonNull String key, @NonNull DeleteStorageCallback callback) {
        StorageRepositoryImpl repository = new StorageRepositoryImpl();
        // A fresh repository is created per call, as in the other storage methods, so no
        // repository state is kept between calls.
        StorageItem storageItem = new StorageItem(key, "");
        repository.delete(storageName, storageItem, callback, context);
    }

    public static boolean downloadTicketTemplates(Context context) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread; the receiver's results are delivered on that thread.
        // The return value is whatever TicketDownloadService.start reports.
        init(context);
        return TicketDownloadService.start(context, new TicketDownloadResultReceiver(new Handler()));
    }

    public static boolean downloadTicketTemplates(Context context, ArrayList<String> ticketIds) {
        // Same as above, but passes the given ticket ids to the service to restrict the download.
        init(context);
        return TicketDownloadService.start(context, new TicketDownloadResultReceiver(new Handler()), ticketIds);
    }

    /**
     * The final action comes from DATA_ACTION. When entering a tab, DATA_TAB_INIT_ACTION picks the
     * tab's first screen, defaulting to the dashboard if the backend has that feature and to the
     * ticket list otherwise. Example: enterTab true, action SHOW_PRODUCT_SCREEN, no tab action,
     * dashboard enabled, gives startAction(SHOW_DASHBOARD) then startAction(SHOW_PRODUCT_SCREEN).
     * With enterTab false both are equal, so only the action runs.
     */
    public static void forwardToFragment(TickeosActivity activity, Bundle data, boolean enterTab) {
        // obtain action
        final LibraryAction action = (LibraryAction) data.getSerializable(TickeosLibrary.DATA_ACTION);
        LibraryAction tabAction = action;

        Backend activeBackend = BackendManager.getActiveBackend();
        // fixup tab_enter_action
        if (enterTab) {
            tabAction = (LibraryAction) data.getSerializable(TickeosLibrary.DATA_TAB_INIT_ACTION);
            // A tab action of ENTER_TAB is treated like a missing one, so startAction never
            // receives ENTER_TAB from this branch.
            if (tabAction == null || tabAction == LibraryAction.ENTER_TAB) {
                if (activeBackend.hasFeatureDashboard()) {
                    tabAction = LibraryAction.SHOW_DASHBOARD;
                } else {
                    tabAction = LibraryAction.SHOW_TICKET_LIST_SCREEN;
                }
            }

        }

        // Identity comparison on enum values; the tab screen is only started when it differs from
        // the final action, so the same screen is not started twice.
        if (tabAction != action) {
            startAction(activity, data, tabAction);
        }
        // A null action is skipped; with enterTab true only the tab screen is then shown, and with
        // enterTab false nothing is shown.
        if (action != null) {
            startAction(activity, data, action);
        }
    }

    /**
     * Returns null for a null identifier, for a resource that cannot be opened, or when
     * createFromStream cannot decode the data. The stream is closed here after decoding, and a
     * failure while closing is only logged.
     */
    public static android.graphics.drawable.Drawable getDrawableByIdentifier(Context context, String identifier) {
        if (identifier == null) {
            return null;
        }
        InputStream is = openResourceByKey(context, identifier);
        android.graphics.drawable.Drawable d = null;
        if (is != null) {
            d = android.graphics.drawable.Drawable.createFromStream(is, null);
            try {
                is.close();
            } catch (IOException e) {
                LogCat.e(TAG, "IOException: " + e.getMessage());
            }
        }
        return d;
    }

    /**
     * With no receivers ever added this returns a new empty set each call; adding to that set
     * registers nothing. Otherwise the live set is returned.
     */
    public static Set<ExternalProductReceiver> getExternalProductReceiverSet() {
        if (externalProductReceiverSet == null) {
            return new CopyOnWriteArraySet<>();
        }
        return externalProductReceiverSet;
    }

    /**
     * Looks up a single key in the named storage; the result arrives through the callback.
     */
    public static void getFromCustomerStorage(@NonNull Context context, @NonNull String storageName, @NonNull String key, @NonNull GetStorageCallback<StorageItem> callback) {
        StorageRepositoryImpl repository = new StorageRepositoryImpl();
        repository.getStorageItem(storageName, key, callback, context);
    }

    /**
     * The key is built from the active backend, so after a backend switch this returns that
     * backend's intent, or null if none was stored for it.
     */
    public static Intent getJourneyPlannerIntent() {
        String key = TickeosLibrary.SETTING_BASE_JOURNEYPLANNER + BackendManager.getActiveBackend().getKey();
        return getSetting(key);
    }

    public static Intent getProductListIntent() {
        String key = TickeosLibrary.SETTING_BASE_PRODUCTLIST + BackendManager.getActiveBackend().getKey();
        return getSetting(key);
    }

    /**
     * The path comes from the resource database for the active backend; null means no record, and
     * a non-null File is not checked for existence on disk.
     */
    public static File getResourceFileByKey(Context context, String key) {
        Objects.requireNonNull(key, "key == null");
        final ResourcePeer resourcePeer = new ResourcePeer(context, DatabaseProvider.getInstance(context),
                BackendManager.getActiveBackend().getKey());
        String path = resourcePeer.queryResourcePathByKey(key);
        return path == null ? null : new File(path);
    }

    /**
     * Bundle.getParcelable returns null for a missing key; the value is used as an Intent, so only
     * Intents should be stored in the settings bundle.
     */
    public static Intent getSetting(String key) {
        return sSettings.getParcelable(key);
    }

    /**
     * Returns the live bundle, not a copy: changes made through it affect every lookup in this
     * class.
     */
    public static Bundle getSettings() {
        return sSettings;
    }

    public static Intent getTicketListIntent() {
        String key = TickeosLibrary.SETTING_BASE_TICKETLIST + BackendManager.getActiveBackend().getKey();
        return getSetting(key);
    }

    /**
     * Both purchase queries delegate entirely to ProductDataReverseSearcher.
     */
    public static Collection<TICKeosMobileShopProductData> getValidPurchasesWithProductData(Context context) {
        return ProductDataReverseSearcher.getValidPurchasesWithProductData(context);
    }

    public static Collection<TICKeosMobileShopSimpleProductData> getValidPurchasesWithSimpleProductData(Context context) {
        return ProductDataReverseSearcher.getValidPurchasesWithSimpleProductData(context);
    }


    /**
     * True after the first product sync reported RESULT_OK in this process.
     */
    public static boolean hasSyncedProducts() {
        return sHasSyncedProducts;
    }

    /**
     * True after the first ticket sync reported RESULT_OK in this process.
     */
    public static boolean hasSyncedTickets() {
        return sHasSyncedTickets;
    }

    /**
     * Runs its body only on the first call. The application context is stored by the services and
     * listeners set up here, so no activity is kept alive by them. The flag is set before the
     * widget provider and logout listener are set up, so any init call reached from those steps
     * returns at once.
     */
    public static void init(Context context) {
        if (!sInitDone) {
            context = context.getApplicationContext();

            // init servcies stored time
            ServiceUtils.initStoredTime(context);

            // ensure that asyntask is loaded on main-thread
            try {
                // Class.forName loads and initialises AsyncTask on the calling thread; a missing
                // class is ignored.
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
            }
            // CookieSyncManager.getInstance throws unless createInstance was called before, so
            // this has to precede any later use of it.
            CookieSyncManager.createInstance(context);
            Tracking.init(context);
            MobileShopSession.setOnSessionChangedListener(sOnSessionChangedListener);
            // Backends are set up before the drawable cache and the resource receiver, which come
            // later in this sequence.
            BackendManager.initBackends(context);
            UrlDrawableCache.initDefault(context);
            // The resource broadcast receiver is registered exactly once because this line sits
            // inside the init guard.
            registerResourceBroadcastReceiver(context);

            sInitDone = true;

            BaseAppWidgetProvider.init(context);

            // Because this runs only inside the guard, exactly one internal logout handler is ever
            // registered.
            addLoginEventListener(new MyTickeosLibraryLoginEventListener(context));
        }
    }

    public static void insertInvocation(Context context, InvocationEvent event) {
        // A null context is silently ignored; the task gets the application context so it does not
        // hold on to an activity.
        if (context != null) {
            new InsertInvocationDbTask(context.getApplicationContext(), event).execute();
        }
    }

    public static boolean isUserLoggedIn(Context context) {
        // Calling init first ensures the session listener and backends are set up before the
        // session is queried.
        init(context);
        return MobileShopSession.isRegisteredAndAuthenticated(context);
    }

    /**
     * Reports an HTTP 401 status to the callback without sending any request.
     */
    private static void rejectUnauthorized(CustomerDataRequestCallback callback) {
        callback.onError(new HttpResponseStatus(HttpURLConnection.HTTP_UNAUTHORIZED));
    }

    /**
     * Calls each registered purchase listener in the set's iteration order, on the caller's
     * thread.
     */
    public static void notifyListenerPurchaseFinished(boolean purchaseSuccessful, boolean ticketsDownloaded) {
        for (TickeosLibraryPurchaseEventListener listener : sPurchaseEventListeners) {
            listener.onPurchaseFinished(purchaseSuccessful, ticketsDownloaded);
        }
    }

    /**
     * Same fan-out as above, for an interrupted purchase.
     */
    public static void notifyListenerPurchaseInterrupted() {
        for (TickeosLibraryPurchaseEventListener listener : sPurchaseEventListeners) {
            listener.onPurchaseInterrupted();
        }
    }

    /**
     * A new ResourcePeer is built per call, scoped to the active backend's key, so the same key
     * can resolve to different resources under different backends. Callers in this class treat a
     * null result as no resource.
     */
    public static InputStream openResourceByKey(Context context, String key) {
        Objects.requireNonNull(key, "key == null");
        final ResourcePeer resourcePeer = new ResourcePeer(context, DatabaseProvider.getInstance(context),
                BackendManager.getActiveBackend().getKey());
        return resourcePeer.openResourceByKey(key);
    }

    /**
     * Uses the app-local LocalBroadcastManager, so only ResourceService broadcasts sent within
     * this process arrive. The receiver is never unregistered in this class and therefore lives as
     * long as the process.
     */
    private static void registerResourceBroadcastReceiver(Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ResourceService.ACTION_FINISHED);
        intentFilter.addAction(ResourceService.ACTION_FILE_LOADED);
        broadcaster.registerReceiver(new ResourceBroadcastReceiver(), intentFilter);
    }

    /**
     * Removes all within TickeosLibrary added external product receivers.
     */
    public static void removeAllExternalProductReceivers() {
        // Empties the set but keeps it, so later additions reuse the same instance.
        if (externalProductReceiverSet != null) {
            externalProductReceiverSet.clear();
        }
    }

    /**
     * Remove a previously added TickeosLibraryLoginEventListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeLoginEventListener(TickeosLibraryLoginEventListener listener) {
        // Each remove method returns false for a listener that was never added, and for null,
        // since the add methods never store null.
        return sLoginEventListeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryResourceDownloadListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeResourceDownloadListener(TickeosLibraryResourceDownloadListener listener) {
        return sResourceDownloadListeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryProductSyncEventListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeProductSyncEventListener(TickeosLibraryProductSyncEventListener listener) {
        return sProductSyncEventListeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryTicketSyncEventListener2 again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeTicketSyncEventListener(TickeosLibraryTicketSyncEventListener2 listener) {
        return sTicketSyncEvent2Listeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryTicketDownloadEventListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeTicketDownloadEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return sTicketDownloadEventListeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryMessageDownloadEventListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removeMessageDownloadEventListener(TickeosLibraryMessageDownloadEventListener listener) {
        return sMessageDownloadEventListeners.remove(listener);
    }

    /**
     * Remove a previously added TickeosLibraryPurchaseEventListener again
     *
     * @param listener listener to remove
     * @return true if removed
     */
    public static boolean removePurchaseEventListener(TickeosLibraryPurchaseEventListener listener) {
        return sPurchaseEventListeners.remove(listener);
    }

    /**
     * Remove a previously added ExternalProductReceiver again
     *
     * @param externalProductReceiver receiver to remove
     * @return true if removed
     */
    public static boolean removeExternalProductReceiver(@NonNull ExternalProductReceiver externalProductReceiver) {
        // Returns false when no receiver has ever been added, because the set has not been created
        // yet.
        return externalProductReceiverSet != null && externalProductReceiverSet.remove(externalProductReceiver);
    }

    /**
     * Drops every pending entry whose sender equals the given one, both oneshot opens and
     * persistent watchers. Walking from the end lets entries be removed by index without skipping
     * the next one.
     */
    public static void removeResourceListenersFromSender(Object sender) {
        Objects.requireNonNull(sender, "sender == null");
        for (int i = sWaitingResourceListeners.size() - 1; i >= 0; i--) {
            final PendingResourceOpen pendingListener = sWaitingResourceListeners.get(i);
            if (sender.equals(pendingListener.getSender())) {
                sWaitingResourceListeners.remove(i);
            }
        }
    }

    /**
     * Without authentication the callback gets a 401 at once and no request is sent.
     */
    public static void requestCustomerData(Context context, CustomerDataRequestCallback callback) {
        if (!MobileShopSession.isAuthenticated(context)) {
            rejectUnauthorized(callback);
            return;
        }
        final CustomerDataGetRequest request = new CustomerDataGetRequest(context);
        // Whenever RequestHandler invokes the first handler, the callback receives the same 401
        // status as the early check; other errors are passed on with their status through onError.
        new RequestHandler<CustomerData>(() -> rejectUnauthorized(callback), callback::onError) {
            @Override
            protected void handleResponse(CustomerData data) {
                callback.onSuccess(data);
            }
        }.execute(request);
    }

    /**
     * All three validators run before any repository work, in the order name, key, value; a failed
     * check throws StorageValidatorException and nothing is saved.
     */
    public static void saveIntoCustomerStorage(@NonNull Context context, @NonNull String storageName, @NonNull String key, @NonNull String value, @NonNull SaveStorageCallback<StorageItem> callback) throws StorageValidatorException {
        StorageValidator.validateStorageName(storageName);
        StorageValidator.validateStorageKey(key);
        StorageValidator.validateStorageValue(value);

        StorageRepositoryImpl repository = new StorageRepositoryImpl();
        StorageItem storageItem = new StorageItem(key, value);
        repository.save(storageName, storageItem, callback, context);
    }

    /**
     * Every entry is checked before the single save call, so one bad key or value aborts the whole
     * batch. A null key or value throws NullPointerException instead of the validator exception.
     * An empty map saves a storage with no items.
     */
    public static void saveIntoCustomerStorage(@NonNull Context context, @NonNull String storageName, @NonNull Map<String, String> values, @NonNull SaveStorageCallback<List<StorageItem>> callback) throws StorageValidatorException {
        StorageValidator.validateStorageName(storageName);

        ArrayList<StorageItem> storageItems = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            Objects.requireNonNull(key);
            StorageValidator.validateStorageKey(key);
            String value = entry.getValue();
            Objects.requireNonNull(value);
            StorageValidator.validateStorageValue(value);
            storageItems.add(new StorageItem(entry.getKey(), entry.getValue()));
        }

        StorageRepositoryImpl repository = new StorageRepositoryImpl();
        repository.save(new Storage(storageName, storageItems), callback, context);
    }

    /**
     * Fetches the whole named storage rather than one item; the result arrives through the
     * callback.
     */
    public static void getFromCustomerStorage(@NonNull Context context, @NonNull String storageName, @NonNull GetStorageCallback<Storage> callback) {
        StorageRepositoryImpl repository = new StorageRepositoryImpl();
        repository.getStorage(storageName, callback, context);
    }

    /**
     * Checks run in order: null context or key, then an unknown backend, all as
     * IllegalArgumentException, then a disabled tracking feature as SecurityException. Tracking is
     * initialised before the backend lookup, so it is set up even when a later check throws.
     */
    public static void setExternalTrackerForBackend(Context context, String backendKey, TickeosLibraryExternalTracker tracker) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }
        Tracking.init(context.getApplicationContext());
        Backend backend = BackendManager.getBackend(context, backendKey);
        if (backend == null) {
            throw new IllegalArgumentException("backend " + backendKey + " not found");
        }
        if (!backend.hasFeatureTracking()) {
            throw new SecurityException("Feature is disabled");
        }
        Tracking.getDefault().setTrackerForBackend(backendKey, tracker);
    }

    /**
     * Unlike the other setters this one does not throw when the feature is missing: the intent is
     * stored only when the backend has the jump-to-planner or dashboard-button feature, and false
     * is returned otherwise.
     */
    public static boolean setJourneyPlannerIntent(Context context, String backendKey, Intent intent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        } else if (BackendManager.getBackend(context, backendKey) == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        } else if (BackendManager.getBackend(context, backendKey).hasFeatureJumpToJourneyPlanner()
                || BackendManager.getBackend(context, backendKey).hasFeatureJourneyPlannerButtonOnDashboard()) {
            sSettings.putParcelable(TickeosLibrary.SETTING_BASE_JOURNEYPLANNER + backendKey, intent);
            return true;
        }
        return false;
    }

    /**
     * Stores the intent only for a backend with the custom location picker feature; otherwise a
     * SecurityException is thrown and nothing is stored.
     */
    public static void setLocationPickerIntent(Context context, String backendKey, Intent intent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        } else if (BackendManager.getBackend(context, backendKey) == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        } else if (!BackendManager.getBackend(context, backendKey).hasFeatureCustomLocationPicker()) {
            throw new SecurityException("Feature is disabled");
        } else {
            sSettings.putParcelable(TickeosLibrary.SETTING_BASE_LOCATIONPICKER + backendKey, intent);
        }
    }

    /**
     * Inverse of the check above: the intent is stored only when the backend does not have the
     * product list feature, and a SecurityException is thrown when it does.
     */
    public static void setProductListIntent(Context context, String backendKey, Intent intent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        } else if (BackendManager.getBackend(context, backendKey) == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        } else if (BackendManager.getBackend(context, backendKey).hasFeatureProductList()) {
            throw new SecurityException("Product List Feature is enabled");
        } else {
            sSettings.putParcelable(TickeosLibrary.SETTING_BASE_PRODUCTLIST + backendKey, intent);
        }
    }

    /**
     * Checks only that the backend exists; no feature check applies to the ticket list intent.
     */
    public static void setTicketListIntent(Context context, String backendKey, Intent intent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        } else if (BackendManager.getBackend(context, backendKey) == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        } else {
            sSettings.putParcelable(TickeosLibrary.SETTING_BASE_TICKETLIST + backendKey, intent);
        }
    }

    /**
     * Nothing is shown and nothing is tracked unless the context is an Activity that is not
     * finishing; with a service or application context the error goes unreported here. The tracked
     * event uses the category "global".
     */
    private static void showCustomErrorDialog(Context context, HttpResponseStatus status) {
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            CustomErrorDialog.build(context, status).show();
            Tracking.getTracker().trackErrorEvent("global",
                    CustomErrorDialog.getMessage(context, status, null).toString());
        }
    }

    /**
     * Same rule as above, for a ready-made message instead of a status.
     */
    private static void showCustomErrorDialog(Context context, CharSequence message) {
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            CustomErrorDialog.build(context, message).show();
            Tracking.getTracker().trackErrorEvent("global", message.toString());
        }

    }

    /**
     * Throws IllegalStateException if a user is already logged in. Otherwise the active backend's
     * native login feature decides between the native and the web view login screen, and the
     * request code for onActivityResult is returned.
     */
    public static int showLoginScreen(Activity activity, boolean isRoot) {

        if (isUserLoggedIn(activity)) {
            throw new IllegalStateException(
                    "User is already logged in! Please call TickeosLibrary.logoutCurrentUser(Context) first");
        }
        if (BackendManager.getActiveBackend().hasFeatureNativeLogin()) {
            return showNativeLoginScreen(activity, isRoot);
        } else {
            return showWebViewLoginScreen(activity, isRoot);
        }
    }

    private static int showNativeLoginScreen(Activity activity, boolean isRoot) {
        Intent startIntent;
        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (isRoot) {
            // With isRoot set, the login screen becomes the root action of the started activity.
            builder.rootAction(TickeosLibrary.LibraryAction.SHOW_LOGIN_SCREEN);
        }
        startIntent = builder.showLogin().create(activity);

        // Returns LIBRARY_REQUEST_CODE so the caller can match the result in onActivityResult.
        activity.startActivityForResult(startIntent, TickeosLibrary.LIBRARY_REQUEST_CODE);
        return TickeosLibrary.LIBRARY_REQUEST_CODE;
    }

    /**
     * Writes origin "timetable" into the caller's bundle, replacing any earlier origin, so
     * startAction's personal_topseller and rebuy_ticket branches are not taken for bundles passed
     * through here. Inside a TickeosActivity the screen is switched in place and 0 is returned;
     * otherwise TickeosActivity is started for a result with the bundle as EXTRA_DATA.
     */
    public static int showScreen(Activity activity, Bundle data, boolean addBackListener) {
        data.putString("origin", "timetable");
        if (activity instanceof TickeosActivity) {
            forwardToFragment((TickeosActivity) activity, data, false);
            return 0;
        } else {
            Intent dataIntent = new Intent(activity, TickeosActivity.class);
            dataIntent.putExtra(TickeosLibrary.EXTRA_DATA, data);
            // Without a back listener the extra is set so TickeosActivity can behave accordingly.
            if (!addBackListener) {
                dataIntent.putExtra(TickeosActivity.EXTRA_NO_BACK_LISTENER, true);
            }
            activity.startActivityForResult(dataIntent, TickeosLibrary.LIBRARY_REQUEST_CODE);
        }
        return TickeosLibrary.LIBRARY_REQUEST_CODE;
    }

    /**
     * Only reached when the backend lacks native login; it still throws MissingLicenseException
     * for native login, and also when the backend lacks Tickeos Connect.
     */
    private static int showWebViewLoginScreen(Activity activity, boolean isRoot) {
        Intent startIntent;
        Backend activeBackend = BackendManager.getActiveBackend();
        if (activeBackend.hasFeatureNativeLogin()) {
            throw new MissingLicenseException("Native Login");
        }
        if (!activeBackend.hasFeatureTickeosConnect()) {
            throw new MissingLicenseException("Tickeos Connect");
        }

        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (isRoot) {
            // With isRoot set, the Tickeos Connect browser becomes the root action of the started
            // activity.
            builder.rootAction(TickeosLibrary.LibraryAction.SHOW_TCONNECTBROWSER_SCREEN);
        }
        startIntent = builder.showWebViewLogin().create(activity);

        activity.startActivityForResult(startIntent, TickeosLibrary.LIBRARY_REQUEST_CODE);
        return TickeosLibrary.LIBRARY_REQUEST_CODE;
    }

    /**
     * Clears the fragment manager's fragments and then shows exactly one screen for the action, or
     * none when the action itself finishes with a click handler or an error dialog. An action not
     * listed here, including ENTER_TAB, is logged and falls back to the ticket list.
     */
    private static void startAction(TickeosActivity activity, Bundle data, LibraryAction action) {
        final EosFragmentManager fManager = activity.getEosFragmentManager();
        fManager.removeFragments();

        switch (action) {
            case SHOW_DASHBOARD:
                fManager.showFragment(new DashboardFragment(), data, true, "DashboardFragment");
                break;
            case SHOW_REQUEST_RECEIPT:
                fManager.showFragment(new ReceiptFragment(), data, true, "ReceiptFragment");
                break;
            case SHOW_TICKET_LIST_SCREEN:
                fManager.showFragment(new TicketListPagerFragment(), data, true, "TicketListPagerFragment");
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                // Priority order: web view product list first, then the favourites pager when
                // favourites are enabled, then the plain list.
                if (BackendManager.getActiveBackend().usesWebViewProductList()) {
                    final String url = BackendManager.getActiveBackend().getWebViewProductListUrl(activity);
                    final String title = activity.getString(R.string.headline_product);
                    fManager.showFragment(new BrowserPurchaseFragment(url, title), data, true, "BrowserPurchaseFragment");
                } else if (BackendManager.getActiveBackend().hasFeatureFavorites()) {
                    fManager.showFragment(new ProductListPagerFragment(), data, true, "ProductListPagerFragment");
                } else {
                    fManager.showFragment(new ProductListFragment(), data, true, "ProductListFragment");
                }
                break;
            case SHOW_PRODUCT_SCREEN:
                // Branches are tried in order: backend web preconfiguration, a favourite id, a
                // personal topseller origin, a ticket action with rebuy origin, and finally a
                // plain ProductFragment. The product is read up front but used only by the first
                // branch.
                final TickeosLibraryProduct product = (TickeosLibraryProduct) data.getParcelable(TickeosLibrary.DATA_PRODUCT);
                if (BackendManager.getActiveBackend().usesWebViewExternalPreconfiguration()) {
                    final String url = BackendManager.getActiveBackend().getWebViewExternalPreconfigurationUrl(activity, product);
                    final String title = activity.getString(R.string.headline_product);
                    fManager.showFragment(new BrowserPurchaseFragment(url, title), data, true, "BrowserPurchaseFragment");
                } else if (data.containsKey(ProductFragment.ARG_FAVOURITE_ID)) {
                    final DatabaseProvider dbProvider = DatabaseProvider.getInstance(activity);
                    final FavoritePeer favoritePeer = new FavoritePeer(dbProvider);
                    final long favoritId = data.getLong(ProductFragment.ARG_FAVOURITE_ID);
                    // The favourite is used without a null check, so the id in the bundle must
                    // exist in the database.
                    final BaseFavorite favorite = favoritePeer.getFavoriteById(favoritId);
                    // External products are shown through performFragmentTransaction with their
                    // ticket action set directly, so they do not receive the data bundle the way
                    // showFragment does.
                    if (favorite.getProductIdentifier().isExternalProduct()) {
                        final ExternalProductFragment externalProductFragment = new ExternalProductFragment();
                        externalProductFragment.setTicketAction((TicketActionExternal) favorite.getTicketAction());
                        activity.getEosFragmentManager().performFragmentTransaction(externalProductFragment, "ExternalProductFragment");
                    } else {
                        // Internal favourites are resolved to their product and handed to the
                        // click handler with the favourite and no cart product.
                        ProductClickedHandler.onProductClicked(ProductPeer.getProductByIdentifier(activity,
                                favorite.getProductIdentifier()), favorite, null, activity, "");
                    }
                } else if (data.containsKey("origin")
                        && data.get("origin").equals("personal_topseller")) {
                    // Topseller entries arrive as a cart product, whose identifier is resolved to
                    // a product and passed with no favourite.
                    final CartProduct cartProduct = data.getParcelable(ProductFragment.ARG_CART_PRODUCT);
                    ProductClickedHandler.onProductClicked(ProductPeer.getProductByIdentifier(activity,
                            cartProduct.getProductIdentifier()), null, cartProduct, activity, "");
                } else if (data.containsKey(ProductFragment.ARG_TICKET_ACTION) && data.get("origin").equals("rebuy_ticket")) {
                    final TicketAction ticketAction = data.getParcelable(ProductFragment.ARG_TICKET_ACTION);
                    if (ticketAction.isExternal()) {
                        final ExternalProductFragment externalProductFragment = new ExternalProductFragment();
                        externalProductFragment.setTicketAction((TicketActionExternal) ticketAction);
                        activity.getEosFragmentManager().performFragmentTransaction(externalProductFragment, "ExternalProductFragment");
                    } else {
                        // Internal rebuy actions open a ProductFragment preset with the ticket
                        // action and the bundle.
                        final ProductFragment productFragment = new ProductFragment();
                        productFragment.setTicketAction((TicketActionInternal) ticketAction);
                        fManager.showFragment(productFragment, data, true, "ProductFragment");
                    }
                } else {
                    fManager.showFragment(new ProductFragment(), data, true, "ProductFragment");
                }
                break;
            case SHOW_LOGIN_SCREEN:
                fManager.showFragment(new LoginFragment(), data, true, "LoginFragment");
                break;
            case SHOW_TCONNECTBROWSER_SCREEN:
                final TConnectServerPeer tConnectServerPeer = new TConnectServerPeer(activity);
                // Only the first Tickeos Connect server from the query is used. With none, an
                // error dialog is shown and no fragment follows, even though the fragments were
                // already removed above.
                final List<TConnectServer> tConnectServer = tConnectServerPeer.queryAll(null, true, null);
                if (tConnectServer.size() > 0) {
                    fManager.showFragment(new TConnectBrowserFragment(tConnectServer.get(0), activity.getString(R.string.headline_login)),
                            data, true, "TConnectBrowserFragment");
                } else {
                    showCustomErrorDialog(activity, activity.getString(R.string.error_no_login_method_available));
                }
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                fManager.showFragment(new CustomerDataFragment(), data, true, "CustomerDataFragment");
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                fManager.showFragment(new CustomerLoginCredentialsFragment(), data, true,
                        "CustomerLoginCredentialsFragment");
                break;
            case SHOW_INFO_SCREEN:
                fManager.showFragment(new InfoOptionFragment(), data, true, "InfoOptionFragment");
                break;
            case SHOW_SEASON_TICKET_MANAGEMENT_SCREEN:
                fManager.showFragment(new SeasonTicketManagementFragment(), data, true, "SeasonTicketManagementFragment");
                break;
            default:
                LogCat.e(TAG, "forwardToFragment: unknown action: " + action);
                fManager.showFragment(new TicketListPagerFragment(), data, true, "TicketListPagerFragment");
                break;
        }
    }

    public static boolean startJourneyPlannerActivity(TickeosActivity appCompatActivity, Intent viaIntent) {
        // A null intent returns false without starting anything.
        if (viaIntent != null) {
            // extend supplied intent with backend-key
            final Intent intent = new Intent(viaIntent);
            intent.putExtra(TickeosLibrary.EXTRA_BACKEND, BackendManager.getActiveBackend().getKey());

            // resolve intent
            try {
                // Started from the current fragment; if no activity resolves the intent the
                // exception is logged and false is returned.
                appCompatActivity.getEosFragmentManager().getCurrentFragment().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                LogCat.stackTrace(TAG, e);
            }
        }

        return false;
    }

    /**
     * Starts the manifest sync with the app language as ISO code; the receiver reports on the
     * calling thread's Looper. When the service does not start, messages are marked up to date and
     * each message listener gets onMessageDownloadNoChanges at once.
     */
    public static boolean syncProducts(Context context, boolean silent, boolean forceManifestSync) {
        init(context);

        final ProductSyncResultReceiver receiver = new ProductSyncResultReceiver(new Handler(), context, silent);
        boolean result = ManifestSyncService.start(context, receiver, forceManifestSync,
                ResourceUtils.getAppLanguageISO(context.getResources()).toString());
        if (!result) {
            // nothing was started: report messages as up to date
            sMessagesAreUpToDate = true;
            for (final TickeosLibraryMessageDownloadEventListener tickeosLibraryMessageDownloadEventListener : sMessageDownloadEventListeners) {
                tickeosLibraryMessageDownloadEventListener.onMessageDownloadNoChanges();
            }
        }
        return result;
    }

    /**
     * The receiver keeps silent and downloadTicketTemplate: silent suppresses error dialogs, and
     * the template flag makes the meta-stopped result start a template download.
     */
    public static boolean syncTickets(Context context, boolean silent, boolean downloadTicketTemplate, boolean force) {
        init(context);
        final TicketSyncResultReceiver receiver = new TicketSyncResultReceiver(new Handler(), context, silent,
                downloadTicketTemplate);
        return TicketSyncService.start(context, receiver, force);
    }

    /**
     * Ensures init has run, then asks the widget update service to refresh.
     */
    public static void updateOverviewList(Context context) {
        init(context);
        ProductsWidgetUpdateService.start(context);
    }

    /**
     * Fills in only keys not already present, so values set in this process win over restored
     * ones. Example: restored keys A and B with B already in sSettings copies only A.
     */
    public static void weakRestoreSettings(Bundle settings) {
        for (String key : settings.keySet()) {
            if (!sSettings.containsKey(key)) {
                sSettings.putParcelable(key, settings.getParcelable(key));
            }
        }
    }

    /**
     * Contract for entries in sWaitingResourceListeners: isWaitingFor selects the resources,
     * onResourceChanged runs on a match, isOneshot decides whether the entry is dropped after the
     * first match, and getSender is the handle for bulk removal.
     */
    private static abstract class PendingResourceOpen {
        public abstract Object getSender();

        public abstract void onResourceChanged(Context context, Resource resource, File path);

        public abstract boolean isWaitingFor(Resource resource);

        public abstract boolean isOneshot();
    }

    /**
     * Created per syncProducts call; results arrive on the Handler's thread. Success marks
     * products synced, the three message codes feed the message listeners, and any other code is
     * treated as a failed product sync.
     */
    @SuppressLint("ParcelCreator")
    private static final class ProductSyncResultReceiver extends BaseResultReceiver {
        private Context mContext;
        private boolean mSilent;

        private ProductSyncResultReceiver(Handler handler) {
            super(handler);
        }

        private ProductSyncResultReceiver(Handler handler, Context context, boolean silent) {
            this(handler);
            mContext = context;
            mSilent = silent;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case BaseHttpService.RESULT_OK:
                    // Listeners are notified before the flag is set, so hasSyncedProducts still
                    // returns false inside the first onProductSyncFinished.
                    for (TickeosLibraryProductSyncEventListener listener : sProductSyncEventListeners) {
                        listener.onProductSyncFinished();
                    }
                    sHasSyncedProducts = true;
                    break;
                case ManifestSyncService.RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL:
                    // The flag is set at once, while listeners are notified 100 ms later through a
                    // new Handler on the current thread's Looper, so areMessagesUpToDate is
                    // already true when they run.
                    sMessagesAreUpToDate = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (TickeosLibraryMessageDownloadEventListener listener : sMessageDownloadEventListeners) {
                                listener.onMessageDownloadSuccessful();
                            }
                        }
                    }, 100);
                    break;
                // This code also calls onMessageDownloadSuccessful, without the delay;
                // onMessageDownloadNoChanges is only sent by syncProducts when the service did not
                // start.
                case ManifestSyncService.RESULT_MESSAGE_DOWNLOAD_NO_CHANGES:
                    sMessagesAreUpToDate = true;
                    for (TickeosLibraryMessageDownloadEventListener listener : sMessageDownloadEventListeners) {
                        listener.onMessageDownloadSuccessful();
                    }
                    break;
                // A failed message download leaves sMessagesAreUpToDate unchanged.
                case ManifestSyncService.RESULT_MESSAGE_DOWNLOAD_FAILED:
                    for (TickeosLibraryMessageDownloadEventListener listener : sMessageDownloadEventListeners) {
                        listener.onMessageDownloadFailed();
                    }
                    break;
                default:
                    // Every unmatched result code lands here: the status is rebuilt from the
                    // result bundle, a dialog is shown unless the sync was silent, and each
                    // listener gets the numeric status code. sHasSyncedProducts stays unchanged.
                    final HttpResponseStatus errorStatus = convertResultDataToHttpResponseStatus(resultData);
                    // showDialog
                    if (!mSilent) {
                        showCustomErrorDialog(mContext, errorStatus);
                    }

                    for (TickeosLibraryProductSyncEventListener listener : sProductSyncEventListeners) {
                        listener.onProductSyncFailed(errorStatus.getStatusCode());
                    }
                    break;
            }
        }
    }

    /**
     * Registered by init for ResourceService's two actions. A finished broadcast reports success
     * to the download listeners; a file-loaded broadcast first serves matching pending opens and
     * watchers, then the download listeners.
     */
    private static final class ResourceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ResourceService.ACTION_FINISHED.equals(intent.getAction())) {
                // A missing success extra counts as not finished.
                final boolean finished = intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
                final Exception exception = (Exception) intent.getSerializableExtra(BaseHttpService.EXCEPTION);

                for (TickeosLibraryResourceDownloadListener listener : sResourceDownloadListeners) {
                    listener.onResourceDownloadFinished(finished);
                }
            } else if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
                final String path = intent.getStringExtra(ResourceService.RESULT_PATH);
                // No path extra means a null file, so oneshot opens served by this broadcast pass
                // a null stream to their listener.
                final File resourceFile = (path == null) ? null : new File(path);
                final Resource resource = intent.getParcelableExtra(ResourceService.RESULT_RESOURCE);

                // Walks from the end so a oneshot entry removed after its callback does not shift
                // entries still to be visited; persistent watchers stay in the list.
                for (int i = sWaitingResourceListeners.size() - 1; i >= 0; i--) {
                    final PendingResourceOpen pendingListener = sWaitingResourceListeners.get(i);
                    if (pendingListener.isWaitingFor(resource)) {
                        pendingListener.onResourceChanged(context, resource, resourceFile);
                        if (pendingListener.isOneshot()) {
                            sWaitingResourceListeners.remove(i);
                        }
                    }
                }

                // Public download listeners run after the pending entries, with the same resource
                // and possibly null file.
                for (TickeosLibraryResourceDownloadListener listener : sResourceDownloadListeners) {
                    listener.onResourceDownloaded(resource, resourceFile);
                }
            }
        }
    }

    @SuppressLint("ParcelCreator")
    private static final class TicketDownloadResultReceiver extends BaseResultReceiver {
        private TicketDownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String ticketId = resultData.getString(TicketDownloadService.TICKET_ID);
            switch (resultCode) {
                // The status is rebuilt from the result bundle and only its numeric code is passed
                // on, together with the ticket id.
                case BaseHttpService.RESULT_ERROR:
                    HttpResponseStatus errorStatus = convertResultDataToHttpResponseStatus(resultData);
                    for (TickeosLibraryTicketDownloadEventListener tickeosLibraryTicketDownloadEventListener : sTicketDownloadEventListeners) {
                        tickeosLibraryTicketDownloadEventListener.onTicketDownloadFailed(ticketId, errorStatus.getStatusCode());
                    }
                    break;
                case TicketDownloadService.RESULT_ALL_TICKETS_FINISHED:
                    for (TickeosLibraryTicketDownloadEventListener tickeosLibraryTicketDownloadEventListener : sTicketDownloadEventListeners) {
                        tickeosLibraryTicketDownloadEventListener.onAllTicketDownloadsFinished();
                    }
                    break;
                case BaseHttpService.RESULT_OK:
                    for (TickeosLibraryTicketDownloadEventListener tickeosLibraryTicketDownloadEventListener : sTicketDownloadEventListeners) {
                        tickeosLibraryTicketDownloadEventListener.onTicketDownloadFinished(ticketId);
                    }
                    break;
                // A progress result is reported to listeners as the start of that ticket's
                // download.
                case BaseHttpService.RESULT_PROGRESS:
                    for (TickeosLibraryTicketDownloadEventListener tickeosLibraryTicketDownloadEventListener : sTicketDownloadEventListeners) {
                        tickeosLibraryTicketDownloadEventListener.onTicketDownloadStarted(ticketId);
                    }
                    break;
            }
        }
    }

    @SuppressLint("ParcelCreator")
    private static final class TicketSyncResultReceiver extends BaseResultReceiver {
        private static final String TAG = "TicketSyncResultReceiver";
        private Context mContext;
        private boolean mSilent;
        private boolean mDownloadTicketTemplate;

        private TicketSyncResultReceiver(Handler handler, Context context, boolean silent, boolean downloadTicketTemplate) {
            super(handler);
            mContext = context;
            mSilent = silent;
            mDownloadTicketTemplate = downloadTicketTemplate;
        }

        /**
         * The ids list is read from the result bundle and is null when the service did not include
         * it.
         */
        private List<String> getTicketIds(Bundle resultData) {
            return resultData.getStringArrayList(TicketSyncService.KEY_META_TICKET_LIST);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            List<String> list;
            switch (resultCode) {
                case BaseHttpService.RESULT_ERROR:
                    HttpResponseStatus errorStatus = convertResultDataToHttpResponseStatus(resultData);
                    LogCat.w(TAG, "onReceiveResult RESULT_ERROR(-1) status=" + errorStatus);
                    // Silent syncs still notify listeners with the status but show no dialog.
                    if (!mSilent) {
                        TickeosLibraryInternal.showCustomErrorDialog(mContext, errorStatus);
                    }
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketSyncFailed(errorStatus);
                    }
                    break;
                case TicketSyncService.RESULT_META_STARTED:
                    // The count defaults to -1 when the result carries no count.
                    int ticketCount = resultData.getInt(TicketSyncService.KEY_META_COUNT, -1);
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketMetaDownloadStarted(ticketCount);
                    }
                    break;
                case TicketSyncService.RESULT_META_DOWNLOAD_FINISHED:
                    list = getTicketIds(resultData);
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketMetaDownloadFinished(list);
                    }
                    break;
                case TicketSyncService.RESULT_META_DOWNLOAD_FAILED:
                    list = getTicketIds(resultData);
                    LogCat.w(TickeosLibraryInternal.TAG, "onReceiveResult RESULT_META_DOWNLOAD_FAILED(4) ids=" + list);
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketMetaDownloadFailed(convertResultDataToHttpResponseStatus(resultData), list);
                    }
                    break;
                case TicketSyncService.RESULT_META_STOPPED:
                    LogCat.w(TickeosLibraryInternal.TAG, "onReceiveResult RESULT_META_STOPPED(5)");
                    // The template download is started before the listeners are told meta sync
                    // stopped; it reports through its own TicketDownloadResultReceiver.
                    if (mDownloadTicketTemplate) {
                        TickeosLibraryInternal.downloadTicketTemplates(mContext);
                    }
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketMetaDownloadStopped();
                    }
                    break;
                case BaseHttpService.RESULT_OK:
                    // ticketsChanged is false when the extra is missing; the synced flag is set
                    // before listeners run, so hasSyncedTickets is already true inside
                    // onTicketSyncFinished.
                    boolean ticketsChanged = resultData.getBoolean(TicketSyncService.CHANGED);
                    sHasSyncedTickets = true;
                    for (TickeosLibraryTicketSyncEventListener2 tickeosLibraryTicketSyncEventListener : sTicketSyncEvent2Listeners) {
                        tickeosLibraryTicketSyncEventListener.onTicketSyncFinished(ticketsChanged);
                    }
                    break;
            }
        }
    }

    /**
     * Added once by init with the application context; login needs no action, while logout resets
     * the purchase confirmation state.
     */
    private static class MyTickeosLibraryLoginEventListener implements TickeosLibraryLoginEventListener {
        private final Context mContext;

        private MyTickeosLibraryLoginEventListener(Context context) {
            mContext = context;
        }

        @Override
        public void onUserLoggedIn() {

        }

        @Override
        public void onUserLoggedOut() {
            // reset purchase confirmation
            MobileShopSession.revokePurchaseConfirmation(mContext, true);
            SharedPrefs.saveBoolean(mContext, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
        }
    }



}
