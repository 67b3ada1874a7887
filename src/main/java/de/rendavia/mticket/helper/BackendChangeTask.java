/*
 * Switches the app to another backend on a background thread, and wipes the old backend's data
 * first when the key actually differs. doInBackground waits for the manifest sync, ticket sync and
 * ticket download services to stop. It then deletes product and message tables, related preference
 * entries and debug data, logs out and clears Google Pay state, publishing progress in steps of
 * 20. Listeners sit in one static set shared by every task instance. Each listener gets every
 * progress value and, only after a real change, the old and new keys.
 */
package de.rendavia.mticket.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.debug.DebugBackendAccessor;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.peer.manifest.MessageHistoryPeer;
import de.rendavia.mticket.peer.manifest.MessagePeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class BackendChangeTask extends AsyncTask<Backend, Integer, Boolean> {

    private static final String TAG = "BackendChangeTask";
    private static final int SLEEP_TIME = 250;
    /**
     * Weak reference so the running task does not keep an Activity alive; every use calls get()
     * again, so it may yield null once the context is gone.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Both keys are set in doInBackground and read later in onPostExecute on the UI thread, which
     * is why they are fields rather than locals.
     */
    private String mOldBackendKey;
    private String mNewBackendKey;

    /**
     * Copy-on-write set, so a listener can add or remove itself while the callbacks below iterate
     * over it; add ignores duplicates.
     */
    private static CopyOnWriteArraySet<BackendChangeEventListener> sBackendChangeEventListeners =
            new CopyOnWriteArraySet<>();

    public BackendChangeTask(Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    /**
     * Add BackendChangeEventListeners to react on progress, start and end of full BackendChange
     *
     * @param listener {@link BackendChangeEventListener}
     * @return true if it was added, false if it was null or already in list
     */
    public static boolean addBackendChangeEventListener(BackendChangeEventListener listener) {
        // Null is refused because every listener in the set is called directly in the callbacks
        // below.
        if (listener == null) {
            return false;
        }
        return sBackendChangeEventListeners.add(listener);
    }

    /**
     * Remove BackendChangeEventListeners
     *
     * @param listener {@link BackendChangeEventListener}
     * @return true if elem was in list and was removed from that list
     */
    public static boolean removeBackendChangeEventListener(BackendChangeEventListener listener) {
        if (listener == null) {
            return false;
        }
        return sBackendChangeEventListeners.remove(listener);
    }

    @Override
    protected void onPreExecute() {
        LogCat.w(TAG, "Starting BackendChangeTask");
    }

    @Override
    protected Boolean doInBackground(Backend... backends) {

        boolean backendChanged = false;
        // Progress 0 is published even without a backend; with a null argument the task only
        // reports 0 and 100 and returns false.
        publishProgress(0);
        if (backends[0] != null) {
            mOldBackendKey =
                    new String(BackendManager.getActiveBackend().getKey());
            mNewBackendKey = new String(backends[0].getKey());

            // Backends are compared by key only; choosing the already active backend skips all
            // cleanup but is still saved and reloaded below.
            if (!mOldBackendKey.equals(mNewBackendKey)) {
                backendChanged = true;

                /**
                 * Removes product category id list from shared preferences when backend changes
                 */
                SharedPrefs.removeValue(mWeakContext.get(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID);

                // Polls every SLEEP_TIME ms (250) until the service stops, so no running sync is
                // still writing while the tables and preferences are cleared afterwards; there is
                // no timeout.
                while (ManifestSyncService.isRunning(mWeakContext.get())) {
                    LogCat.i(TAG,
                            "ManifestSyncService is still running");
                    SystemClock.sleep(SLEEP_TIME);
                }
                publishProgress(20);

                while (TicketSyncService.isRunning(mWeakContext.get())) {
                    LogCat.i(TAG,
                            "TicketSyncService is still running");
                    SystemClock.sleep(SLEEP_TIME);
                }
                publishProgress(40);

                while (TicketDownloadService.isRunning(mWeakContext.get())) {
                    LogCat.i(TAG,
                            "TicketDownloadService is running");
                    SystemClock.sleep(SLEEP_TIME);
                }
                publishProgress(60);

                // Deletion starts only once all three services are idle, that is after progress
                // 60.
                DatabaseProvider databaseProvider = DatabaseProvider.getInstance(mWeakContext.get());

                // delete ProductDatabase
                ProductPeer productPeer = new ProductPeer(databaseProvider);
                // Products, both product hashes and the last manifest sync time are cleared
                // together, so no product data or hash from the old backend remains.
                productPeer.deleteAll();

                // delete SharedPrefs
                SharedPrefs.removeValue(mWeakContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);

                // delete hash values persisted in SharedPrefs
                SharedPrefs.removeValue(mWeakContext.get(), MobileShopPrefKey.PRODUCT_HASH);
                SharedPrefs.removeValue(mWeakContext.get(), MobileShopPrefKey.PRODUCT_PRESETS_HASH);

                // delete messageDatabase
                MessagePeer messagePeer = new MessagePeer(databaseProvider);
                messagePeer.deleteAll();
                MessageHistoryPeer messageHistoryPeer = new MessageHistoryPeer(databaseProvider);
                messageHistoryPeer.deleteAll();

                // delete messages persisted in SharedPrefs
                SharedPrefs.removeValue(mWeakContext.get(), MobileShopPrefKey.MESSAGES_HASH);

                DebugBackendAccessor.deletePersistentData(mWeakContext.get());

                publishProgress(80);

                if (MobileShopSession.isAuthenticated(mWeakContext.get())) {
                    MobileShopSession.logout(mWeakContext.get());
                }

                GooglePayAccessor.clear();
            }

            // Runs for both changed and unchanged keys; save persists the choice and load makes it
            // active in BackendManager.
            BackendManager.saveActiveBackend(mWeakContext.get(), backends[0]);
            BackendManager.loadActiveBackend(mWeakContext.get());

        }
        publishProgress(100);
        return backendChanged;
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground()
     */
    protected void onPostExecute(Boolean backendChanged) {
        // fire eventListeners
        if (backendChanged) {
            // Fires only when doInBackground returned true; the keys passed are the ones captured
            // before the switch.
            for (BackendChangeEventListener eventListener : sBackendChangeEventListeners) {

                eventListener.onBackendChanged(mOldBackendKey, mNewBackendKey);
            }
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread; progress[0] is the single value given to each publishProgress
        // call.
        for (BackendChangeEventListener eventListener : sBackendChangeEventListeners) {
            eventListener.onBackendChangeProgressUpdate(progress[0]);
        }

    }

    public interface BackendChangeEventListener {
        void onBackendChanged(String oldBackendKey, String newBackendKey);

        void onBackendChangeProgressUpdate(int percent);
    }

}
