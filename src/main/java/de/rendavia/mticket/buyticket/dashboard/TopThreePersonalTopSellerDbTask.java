/*
 * Recomputes the personal top sellers and then reads the top three of them on a background thread,
 * delivering the list to a TopThreePersonalTopSellerCallback on the main thread. A running flag is
 * raised in onPreExecute and lowered after the callback or on cancellation, so the owner can see
 * whether a run is in progress. A null list is delivered as an empty one.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TopThreePersonalTopSellerDbTask extends AsyncTask<Void, Void, ArrayList<BasePersonalTopSeller>> {

    private TopThreePersonalTopSellerCallback topThreePersonalTopSellerCallback;
    private WeakReference<Context> applicationContext;
    private boolean isRunning;

    public TopThreePersonalTopSellerDbTask(TopThreePersonalTopSellerCallback topThreePersonalTopSellerCallback, Context applicationContext) {
        this.isRunning = false;
        this.topThreePersonalTopSellerCallback = topThreePersonalTopSellerCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    private ArrayList<BasePersonalTopSeller> getTopSeller() {
        // The calculation runs first, on the same background thread, and the read of the top three
        // follows it.
        TicketStorageHelper.calculatePersonalTopSeller(applicationContext.get());
        PersonalTopSellerPeer personalTopSellerPeer = new PersonalTopSellerPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return personalTopSellerPeer.getPersonalTopSellersTopThree();
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onCancelled() {
        isRunning = false;
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected ArrayList<BasePersonalTopSeller> doInBackground(Void... voids) {

        // A task cancelled before it starts skips both the calculation and the read, and returns
        // an empty list.
        if (isCancelled()) {
            return new ArrayList<>();
        }

        return getTopSeller();
    }

    @Override
    protected void onPostExecute(ArrayList<BasePersonalTopSeller> personalTopSellerList) {

        if (isCancelled()) {
            return;
        }

        if (personalTopSellerList == null) {
            topThreePersonalTopSellerCallback.onTopThreePersonalTopSellerCallback(new ArrayList<>());
        } else {
            topThreePersonalTopSellerCallback.onTopThreePersonalTopSellerCallback(personalTopSellerList);
        }

        // The flag drops only after the callback returns, so isRunning() is still true inside the
        // callback.
        isRunning = false;
    }

}
