/*
 * Replaces the stored credit entries with a given list on an AsyncTask background thread and
 * returns nothing to the caller. The context is held through a WeakReference so the pending task
 * does not keep it from being garbage collected.
 */
package de.rendavia.mticket.buyticket.basecart;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.peer.credit.CreditPeer;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReplaceCreditsDbTask extends AsyncTask<Void, Void, Void> {

    private List<CreditInfo> creditInfoList;
    private WeakReference<Context> applicationContext;

    public ReplaceCreditsDbTask(Context applicationContext, List<CreditInfo> creditInfoList) {
        this.applicationContext = new WeakReference<>(applicationContext);
        this.creditInfoList = creditInfoList;
    }

    private void replaceCredits(List<CreditInfo> creditInfo) {
        // The active backend's key is read when the background step runs, not at construction, so
        // the replaced rows belong to whichever backend is active at that moment.
        new CreditPeer(applicationContext.get(),
                DatabaseProvider.getInstance(applicationContext.get()),
                BackendManager.getActiveBackend().getKey())
                .replaceList(creditInfo);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }

        replaceCredits(creditInfoList);

        return null;
    }

}
