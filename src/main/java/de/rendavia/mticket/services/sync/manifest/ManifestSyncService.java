/*
 * Runs a manifest sync as queued background work. start decides from the cache window or a force
 * flag whether to enqueue the job, and stop ends the queued service. handleIntent then downloads
 * the manifest and replaces the locally stored semesters, holidays, htaccess entries and server
 * list. After that it fetches messages, products and product presets only when their hashes differ
 * from the saved ones or a full refresh is forced. It starts resource loading, records the API
 * version and the sync time, and finally syncs storage. Each download saves its hash only after
 * its data has been stored, so a failed step is retried on the next sync.
 */
package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.manifest.BaseManifest;
import de.rendavia.mticket.model.manifest.MapHtaccessStorageEntry;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.Messages;
import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.model.product.ProductPreset;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.manifest.HolidayPeer;
import de.rendavia.mticket.peer.manifest.HtaccessStoragePeer;
import de.rendavia.mticket.peer.manifest.MessageHistoryPeer;
import de.rendavia.mticket.peer.manifest.MessagePeer;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.product.ProductPresetPeer;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl;
import de.rendavia.mticket.peer.tconnect.TConnectServerPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.product.ManifestRequest;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.request.product.ProductPresetsRequest;
import de.rendavia.mticket.request.product.ProductRequest;
import de.rendavia.mticket.request.product.StaticManifestRequest;
import de.rendavia.mticket.request.product.StaticMessagesRequest;
import de.rendavia.mticket.request.product.StaticProductRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Uses a plain or a dynamic manifest request depending on the session, and reports message results
 * to the caller's ResultReceiver.
 */
public class ManifestSyncService extends SyncService<BaseHttpRequest<BaseManifest>> {

    /**
     * Codes sent to the receiver about the messages step only; the overall success is sent
     * separately with RESULT_OK.
     */
    public static final int RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL = 20;
    public static final int RESULT_MESSAGE_DOWNLOAD_FAILED = 21;
    public static final int RESULT_MESSAGE_DOWNLOAD_NO_CHANGES = 22;

    /**
     * Intent extra carrying the forceManifestSync flag from start; when true, every hash check in
     * handleIntent is bypassed.
     */
    private static final String FORCE_COMPLETE_REFRESH = "force_complete_refresh";

    /**
     * Job ID used when enqueueing work for the JobIntentService
     */
    private static final int JOB_ID = 2222;

    /**
     * Cache window of 1,200,000 ms, which is 20 minutes, during which a non-forced start does
     * nothing.
     */
    public static final long CACHE_TIME_MS = 1200000;

    public static final String TAG = "ManifestSyncService";
    private static final int ID_NONE = -1;

    /**
     * Kept statically so stop can address the service started by the last successful call to
     * start.
     */
    private static Intent sIntent;

    public ManifestSyncService() {
        super(MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    /**
     * Clears the message table before downloading, so a failed download leaves it empty and does
     * not save the new hash, and the next sync tries again.
     */
    private void downloadAndStoreMessages(Intent intent, String messagesHash) {
        BaseHttpRequest<Messages> messagesRequest = new StaticMessagesRequest(this);

        try {
            SQLitePeer<Message> messagePeer = new MessagePeer(DatabaseProvider.getInstance(this));

            messagePeer.deleteAll();

            Messages messages = messagesRequest.execute();
            if (messages != null) {
                messagePeer.save(messages.getItems());
            }
            new MessageHistoryPeer(DatabaseProvider.getInstance(this)).deleteObsoleteMessageHistory();

            SharedPrefs.saveString(this, MobileShopPrefKey.MESSAGES_HASH, messagesHash);
            // Reports success even if the response was null and nothing new was saved.
            sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL, getServiceResultBundle());
        } catch (HttpResponseStatusException | InvalidSignatureException | IOException | AuthRequiredException e) {
            LogCat.stackTrace(TAG, e);
            sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_FAILED, getServiceResultBundle());
        }
    }

    /**
     * Failures are only logged: the hash is not saved and the old presets stay in place, so
     * handleIntent carries on and the next sync retries.
     */
    private void downloadProductPresets(String productPresetsHash) {
        BaseHttpRequest<Map<String, CartProduct>> productPresetsRequest = new ProductPresetsRequest(getApplicationContext());
        try {
            Map<String, CartProduct> productPresetsMap = productPresetsRequest.execute();

            // map it to ProductPresetsList object
            List<ProductPreset> productPresetList = new ArrayList<>();
            // Each map key becomes the preset's identifier, paired with its cart product.
            for (Map.Entry<String, CartProduct> entry : productPresetsMap.entrySet()) {
                ProductPreset productPresets = new ProductPreset();
                productPresets.setIdentifier(entry.getKey());
                productPresets.setCartProduct(entry.getValue());

                productPresetList.add(productPresets);
            }
            // store the list on the db
            SQLitePeer<ProductPreset> productPresetPeer = new ProductPresetPeer(
                    DatabaseProvider.getInstance(getApplication()));
            // Old presets are deleted only after the download has succeeded, so a failed request
            // keeps them.
            productPresetPeer.deleteAll();
            productPresetPeer.save(productPresetList);

            SharedPrefs.saveString(getApplicationContext(), MobileShopPrefKey.PRODUCT_PRESETS_HASH, productPresetsHash);

        } catch (HttpResponseStatusException | InvalidSignatureException | IOException | AuthRequiredException e) {
            // log stack trace
            LogCat.stackTrace(TAG, e);
        }
    }

    /**
     * Unlike the other download steps, errors propagate from here and abort the rest of
     * handleIntent, including recording the sync time.
     */
    private void downloadProducts(ProductPeer productPeer, String productHash)
            throws AuthRequiredException, HttpResponseStatusException, InvalidSignatureException, IOException {
        BaseHttpRequest<ProductEndpointResponse> productRequest;
        // The dynamic product endpoint needs both a registered, authenticated session and dynamic
        // content; otherwise the static one is used.
        if (MobileShopSession.isRegisteredAndAuthenticated(this) && MobileShopSession.isDynamicContentRequired(this)) {
            productRequest = new ProductRequest(getApplicationContext());
        } else {
            productRequest = new StaticProductRequest(getApplicationContext());
        }

        SystemClock.elapsedRealtime();
        ProductEndpointResponse productEndpointResponse = productRequest.execute();
        productRequest.getResponse().getHttpResponseStatus().getStatusCode();
        SystemClock.elapsedRealtime();
        storeProducts(productPeer, productEndpointResponse, productHash);
        SystemClock.elapsedRealtime();
    }

    /**
     * True whenever the saved presets hash differs from the manifest's; the comparison is
     * case-sensitive, unlike the one for the messages hash.
     */
    private boolean isProductPresetdUpdateRequired(String compareHash) {
        return !SharedPrefs.readString(getApplicationContext(), MobileShopPrefKey.PRODUCT_PRESETS_HASH, "")
                .equals(compareHash);
    }

    /**
     * For example, a saved hash "a1" and a manifest hash "b2" cause a product download, while
     * equal strings skip it.
     */
    private boolean isProductUpdateRequired(String compareHash) {
        return !SharedPrefs.readString(getApplicationContext(), MobileShopPrefKey.PRODUCT_HASH, "")
                .equals(compareHash);
    }

    public static boolean isRunning(@NonNull Context context) {
        return BaseHttpService.isRunning(context, ManifestSyncService.class.getName());
    }

    private void saveLogMessage(GelfLogMessage.LogLevel logLevel, String loggerTag, String message) {
        LogCat.w(ManifestSyncService.TAG, loggerTag + ": " + message);
        LogMessage logMessage = new GelfLogMessage(logLevel, loggerTag, getApplicationContext());
        logMessage.setMessage(message);
        LogMessagePeer logMessagePeer = new LogMessagePeer(DatabaseProvider.getInstance(this));
        logMessagePeer.save(logMessage);
    }

    /**
     * Starts the service and downloads the Manifest according to the given parameters
     *
     * @param context           The Service context
     * @param resultReceiver    The ResultReceiver
     * @param forceManifestSync true to sync regardless of the cache time
     * @param appLanguage       The app language code used to decide whether stored data must be cleared
     * @return true if the Service was started, false otherwise
     */
    public static boolean start(final Context context, ResultReceiver resultReceiver, boolean forceManifestSync,
            final String appLanguage) {
        // Runs before the cache check, so stored data is cleared according to the language even
        // when no sync is started.
        ServiceUtils.clearDataIfNecessary(context, appLanguage);

        // only start manifest sync service if cache time has overdrawn
        boolean startManifestSync = false;
        // Example: last sync at 1,000,000 and now 1,500,000 gives a valid time within the window
        // (1,500,000 <= 2,200,000), so no sync starts; at 2,300,000 the window has passed, and a
        // stored -1 or a time ahead of now always starts one.
        if (!forceManifestSync) {
            long currentTime = SystemClock.uptimeMillis();
            long lastManifestTime = ServiceUtils.getLastManifestSyncDate(context);

            // a last sync in the future or a missing last sync is not valid
            boolean manifestTimeValid = lastManifestTime <= currentTime && lastManifestTime >= 0;
            boolean cacheTimeValid = currentTime <= lastManifestTime + CACHE_TIME_MS;

            startManifestSync = !(manifestTimeValid && cacheTimeValid);
        } else {
            startManifestSync = true;
        }

        // A second start while the service is running is refused and returns false, even when
        // forced.
        if (startManifestSync && context != null && !isRunning(context)) {
            sIntent = new Intent(context, ManifestSyncService.class);
            sIntent.putExtra(RESULT_RECEIVER, resultReceiver);
            sIntent.putExtra(FORCE_COMPLETE_REFRESH, forceManifestSync);

            JobIntentService.enqueueWork(context, ManifestSyncService.class, JOB_ID, sIntent);
            return true;
        }
        return false;
    }

    /**
     * Stops the ManifestSync
     *
     * @param context The activity context that has the ManifestSyncService running
     * @return true if the service was running, false otherwise
     */
    public static boolean stop(Context context) {
        // Returns false when start has never enqueued the service in this process.
        if (sIntent != null) {
            return context.stopService(sIntent);
        }

        return false;
    }

    /**
     * Saves the categories JSON exactly as received, without parsing it.
     */
    private void storeCategoriesTree(ProductEndpointResponse productEndpointResponse) {
        if (productEndpointResponse != null) {
            SharedPrefs.saveString(getApplicationContext(), MobileShopPrefKey.CATEGORIES_TREE,
                    productEndpointResponse.getCategoriesJsonArray());
        }
    }

    private void storeManifest(BaseManifest baseManifest) {
        // semester
        SQLitePeer<Semester> semesterPeer = new SemesterPeer(mDatabaseProvider);
        semesterPeer.deleteAll();
        // The manifest groups semesters by an integer type; each semester gets its group's key
        // written into it before the group is saved.
        if (baseManifest.getSemester() != null) {
            for (Map.Entry<Integer, List<Semester>> entry : baseManifest.getSemester().entrySet()) {
                for (Semester semester : entry.getValue()) {
                    semester.setSemesterType(entry.getKey());
                }

                semesterPeer.save(entry.getValue());
            }
        }

        // holidays
        SQLitePeer<Date> holidayPeer = new HolidayPeer(mDatabaseProvider);
        // Holidays are always replaced in full; when the manifest has none, the table is simply
        // cleared.
        holidayPeer.deleteAll();
        holidayPeer.save(baseManifest.getHolidays());

        // htaccess
        if (baseManifest.getHtaccessStorage() != null) {
            // Each map entry expands into several simple entries, and the doubled size is only an
            // initial capacity hint. The stored entries are replaced only when the manifest
            // carries this section at all.
            List unpackedHtaccessStorage = new ArrayList<>(baseManifest.getHtaccessStorage().size() * 2);
            for (MapHtaccessStorageEntry e : baseManifest.getHtaccessStorage()) {
                unpackedHtaccessStorage.addAll(e.getAsSimpleHtaccessStorageEntries());
            }

            SQLitePeer htaccessStoragePeer = new HtaccessStoragePeer(this, mDatabaseProvider);
            htaccessStoragePeer.deleteAll();
            htaccessStoragePeer.save(unpackedHtaccessStorage);
        }

        // tconnect
        TConnectServerPeer tconnectPeer = new TConnectServerPeer(this, mDatabaseProvider);
        tconnectPeer.replaceList(baseManifest.getTConnectServers());

        // anonymous type
        if (baseManifest.getAnonymousType() != null) {
            SharedPrefs.saveString(getApplicationContext(), MobileShopPrefKey.ANONYMOUS_TYPE,
                    baseManifest.getAnonymousType());
        }
    }

    private void storeProducts(ProductPeer productPeer, ProductEndpointResponse productEndpointResponse,
            String productHash) {
        // A null response leaves the products and the hash unchanged, so the next sync downloads
        // again.
        if (productEndpointResponse == null) {
            LogCat.e(TAG, "productEndpointResponse failed or empty");
            return;
        }

        productPeer.deleteAll();
        productPeer.save(productEndpointResponse.getProducts());
        storeCategoriesTree(productEndpointResponse);
        Backend activeBackend = BackendManager.getActiveBackend();
        // Personal top sellers are recalculated only after the new products are saved, and only
        // for backends with that feature.
        if (activeBackend.hasFeaturePersonalTopseller()) {
            TicketStorageHelper.calculatePersonalTopSeller(getApplicationContext());
        }

        // Saved last, so the hash only marks a completed product replacement.
        SharedPrefs.saveString(getApplicationContext(), MobileShopPrefKey.PRODUCT_HASH, productHash);
    }

    @Override
    protected void handleIntent(Intent intent) throws AuthRequiredException, HttpResponseStatusException,
            InvalidSignatureException, IOException {
        System.currentTimeMillis();

        Backend backend = BackendManager.getActiveBackend();
        // Chooses the dynamic manifest only for a registered auth type with dynamic content
        // required; this check differs from the one in downloadProducts, which also needs
        // authentication.
        if (MobileShopSession.isCurrentAuthTypeRegistered(getApplicationContext()) && MobileShopSession
                .isDynamicContentRequired(this)) {
            mSyncRequest = new ManifestRequest(getApplicationContext());
        } else {
            mSyncRequest = new StaticManifestRequest(getApplicationContext());
        }

        // If execute throws, mSyncRequest still holds the request so doInCaseofException can add
        // its status; it is cleared only after success.
        BaseManifest baseManifest = mSyncRequest.execute();
        mSyncRequest = null;

        if (baseManifest != null) {
            storeManifest(baseManifest);

            // Read once here and applied to the messages, products and presets checks alike.
            boolean forceCompleteRefresh = intent.getBooleanExtra(FORCE_COMPLETE_REFRESH, false);

            // Download Messages request only when the Messages Hash has changed
            if (baseManifest.getMessagesHash() != null) {
                String messagesHash = SharedPrefs.readString(this, MobileShopPrefKey.MESSAGES_HASH, "");
                // A forced refresh downloads the messages even when the hashes match ignoring
                // case; otherwise matching hashes only report no changes.
                if (forceCompleteRefresh || !messagesHash.equalsIgnoreCase(baseManifest.getMessagesHash())) {
                    downloadAndStoreMessages(intent, baseManifest.getMessagesHash());
                } else {
                    sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_NO_CHANGES, getServiceResultBundle());
                }
            } else {
                // remove messages if none exists
                new MessagePeer(DatabaseProvider.getInstance(this)).deleteAll();
            }

            // Products are updated before favorites are pruned, so favorites are checked against
            // the current product list.
            ProductPeer productPeer = new ProductPeer(mDatabaseProvider);

            // Download products when needed
            if (forceCompleteRefresh || isProductUpdateRequired(baseManifest.getProductHash())) {
                downloadProducts(productPeer, baseManifest.getProductHash());
            }
            FavoritePeer favoritePeer = new FavoritePeer(mDatabaseProvider);
            favoritePeer.deleteFavoritesNotMatchingAProduct();

            // Download product presets when needed
            if (forceCompleteRefresh || isProductPresetdUpdateRequired(baseManifest.getProductPresetsHash())) {
                downloadProductPresets(baseManifest.getProductPresetsHash());
            }

            // Gets the freshly stored manifest so it can load that manifest's resources.
            ResourceService.start(getApplicationContext(), backend, baseManifest);

            String savedTicketeosVersion = SharedPrefs.readString(this, MobileShopPrefKey.TICKEOS_VERSION, null);

            String apiVersion = backend.getAPIVersion();
            // Saves the version together with a timestamp only when it changed, so the date marks
            // when this version was first seen.
            if (!apiVersion.equals(savedTicketeosVersion)) {
                SharedPrefs.saveString(this, MobileShopPrefKey.TICKEOS_VERSION, backend.getAPIVersion());
                SharedPrefs.saveLong(this, MobileShopPrefKey.TICKEOS_VERSION_DATE,
                        ServiceUtils.getCurrentTimestamp());
            }

            // Records the sync time only when the manifest arrived and every earlier step finished
            // without throwing.
            super.handleIntent(intent);

        } else {
            LogCat.e(TAG, "Returned BaseManifest object is null");
        }

        // Runs whether or not a manifest was returned, but is skipped when an earlier step throws.
        StorageRepositoryImpl storageRepository = new StorageRepositoryImpl();
        storageRepository.syncStorage(this);
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        // RESULT_OK (1) is separate from the message result codes 20 to 22.
        sendResult(getReceiver(intent), RESULT_OK, getServiceResultBundle());
    }

    @Override
    protected String getServiceName() {
        return "ManifestSyncService";
    }
}
