/*
 * Logs the user out by clearing everything tied to the session in the three stages of an
 * AsyncTask. Cookies and WebView storage are cleared first, on the main thread. The background
 * stage then stops ticket sync and download, deletes tickets, personal top sellers and credit,
 * cancels notifications, removes credentials and wipes stored data. Session listeners are told of
 * the logout only after all of that has run, back on the main thread.
 */
package de.rendavia.mticket.session;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebStorage;

import androidx.core.app.NotificationManagerCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.network.MaintenanceCookieStore;
import de.rendavia.mticket.network.TickeosCookieManager;
import de.rendavia.mticket.peer.credit.CreditPeer;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

import java.lang.ref.WeakReference;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

    @SuppressWarnings("unused")
    private static final String TAG = LogoutTask.class.getSimpleName();

    private WeakReference<Context> mWeakContext;

    /**
     * Holds only a weak reference to the application context.
     *
     * @param context Context.
     */
    public LogoutTask(Context context) {
        // Taking the application context keeps the task from holding an activity, and the weak
        // reference lets even that context be released.
        this.mWeakContext = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so web cookies and storage are cleared
        // before any database work starts.
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).deleteAllCookies();
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // stop all sync services
        TicketSyncService.stop(mWeakContext.get());
        TicketDownloadService.stop(mWeakContext.get());

        // Ticket sync and download are already stopped when the tables below are emptied.
        DatabaseProvider provider = DatabaseProvider.getInstance(mWeakContext.get());

        // remove tickets from database
        TicketPeer ticketPeer = new TicketPeer(provider);
        ticketPeer.deleteAll();

        // remove topsellers from database
        PersonalTopSellerPeer personalTopSellerPeer = new PersonalTopSellerPeer(provider);
        personalTopSellerPeer.deleteAll();

        // remove credit from database
        CreditPeer creditPeer = new CreditPeer(mWeakContext.get(), provider,
                BackendManager.getActiveBackend().getKey());
        creditPeer.deleteAll(null, true);

        // remove all notifications
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
            // Notifications are cancelled only on backends with the ticket notification feature.
            NotificationManagerCompat notificationManagerCompat =
                    NotificationManagerCompat.from(mWeakContext.get());
            notificationManagerCompat.cancelAll();
        }

        // remove session credentials
        MobileShopSession.deleteCredentials(mWeakContext.get());

        // clear storage data
        StorageRepositoryImpl storage = new StorageRepositoryImpl();
        storage.deleteAll(null, mWeakContext.get());

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Listeners are notified on the main thread, only after every cleanup step in
        // doInBackground has returned.
        MobileShopSession.callOnSessionChangedListenersOnUserLoggedOut();
    }
}
