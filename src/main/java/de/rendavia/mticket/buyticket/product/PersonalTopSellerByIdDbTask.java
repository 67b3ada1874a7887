/*
 * Loads one personal top seller by id from the local database on a background thread and passes it
 * to a callback on the main thread. The constructor captures the callback, context and id, and
 * execute() starts the lookup. A cancelled task skips the query and never invokes the callback.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;

import java.lang.ref.WeakReference;

public class PersonalTopSellerByIdDbTask extends AsyncTask<Void, Void, BasePersonalTopSeller> {

    /**
     * Holds the context weakly, so the running task does not keep it alive.
     */
    private WeakReference<Context> applicationContext;
    private Callback callback;
    private long personalTopSellerId;

    public interface Callback {

        void onPersonalTopSellerLoaded(BasePersonalTopSeller personalTopSeller);
    }

    public PersonalTopSellerByIdDbTask(Callback callback, Context currentContext, long personalTopSellerId) {
        this.callback = callback;
        this.applicationContext = new WeakReference<>(currentContext);
        this.personalTopSellerId = personalTopSellerId;
    }

    private BasePersonalTopSeller getPersonalTopSeller(long personalTopSellerId) {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get());
        PersonalTopSellerPeer peer = new PersonalTopSellerPeer(databaseProvider);
        return peer.getPersonalTopSellerById(personalTopSellerId);
    }

    @Override
    protected BasePersonalTopSeller doInBackground(Void... params) {
        // Checked before the query so that a task cancelled early does no database work.
        if (isCancelled()) {
            return null;
        }
        return getPersonalTopSeller(personalTopSellerId);
    }

    @Override
    protected void onPostExecute(BasePersonalTopSeller personalTopSeller) {
        // After cancellation the callback is skipped. Otherwise the peer's result, including null,
        // is passed through unchanged.
        if (isCancelled()) {
            return;
        }
        callback.onPersonalTopSellerLoaded(personalTopSeller);
    }
}
