/*
 * Loads all credit entries for the currently active backend on a background thread and delivers
 * them to a CreditsLoadedCallback on the main thread. doInBackground builds the list and
 * onPostExecute passes it on; a cancelled task stays silent, and a null list becomes an empty one.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.peer.NextSqlitePeer;
import de.rendavia.mticket.peer.credit.CreditPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreditsDBTask extends AsyncTask<Void, Void, ArrayList<CreditInfo>> {

    private CreditsLoadedCallback creditsLoadedCallback;
    private WeakReference<Context> applicationContext;

    public CreditsDBTask(CreditsLoadedCallback creditsLoadedCallback,
                         Context applicationContext) {
        this.creditsLoadedCallback = creditsLoadedCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    private ArrayList<CreditInfo> getCredits() {
        // The peer is scoped by the active backend's key as it stands when the query runs, not
        // when the task was created.
        NextSqlitePeer<CreditInfo> peer = new CreditPeer(
                applicationContext.get(),
                DatabaseProvider.getInstance(applicationContext.get()),
                BackendManager.getActiveBackend().getKey());
        // The query result is copied into a new ArrayList to match the task's declared result
        // type.
        return new ArrayList<>(peer.queryAll(null, true, null));
    }

    @Override
    protected ArrayList<CreditInfo> doInBackground(Void... voids) {
        if (isCancelled()) {
            return new ArrayList<>();
        }
        return getCredits();
    }

    @Override
    protected void onPostExecute(ArrayList<CreditInfo> creditInfoList) {
        if (isCancelled()) {
            return;
        }

        if (creditInfoList == null) {
            creditsLoadedCallback.onCreditsLoaded(new ArrayList<>());
        } else {
            creditsLoadedCallback.onCreditsLoaded(creditInfoList);
        }
    }

}
