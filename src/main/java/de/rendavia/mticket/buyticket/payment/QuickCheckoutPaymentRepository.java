package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;

/**
 * Class for storing the default quick checkout payment locally and fetching it.
 */
public class QuickCheckoutPaymentRepository implements QuickCheckoutPaymentRepositoryInterface {
    /**
     * Weak reference so the repository does not keep an activity alive; if the context is
     * collected, get() yields null.
     */
    private WeakReference<Context> weakContext;

    public QuickCheckoutPaymentRepository(Context context) {
        weakContext = new WeakReference<>(context);
    }

    /**
     * Store the given id of the payment as default payment for quick checkout
     *
     * @param defaultPaymentId id of the payment which should be stored as default payment for
     *                         quick checkout
     */
    @Override
    public void saveLocalDefaultPaymentId(String defaultPaymentId) {
        // Written on a background thread, so a read straight after saving may still see the old
        // value.
        new StoreDefaultPaymentTask(weakContext).execute(defaultPaymentId);
    }

    private static class StoreDefaultPaymentTask extends AsyncTask<String, Void, Void> {
        private WeakReference<Context> weakContext;

        StoreDefaultPaymentTask(WeakReference<Context> weakContext) {
            this.weakContext = weakContext;
        }

        @Override
        protected Void doInBackground(String... paymentId) {
            SharedPrefs.saveString(weakContext.get(), MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY,
                    paymentId[0]);

            return null;
        }
    }

    /**
     * Get the default stored payment id for the quick checkout from local storage (shared
     * preferences)
     *
     * @return the id of the default quick checkout payment
     */
    @Override
    public String getLocalDefaultPaymentId() {
        // Read synchronously on the calling thread; returns "" when no id is stored.
        return SharedPrefs.readString(weakContext.get(), MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY,
                "");
    }

    /**
     * Delete the default payment id of the local storage
     */
    @Override
    public void deleteLocalDefaultPaymentId() {
        // Also asynchronous, so a save and a delete issued close together may finish in either
        // order.
        new DeleteDefaultPaymentTask(weakContext).execute();
    }

    private static class DeleteDefaultPaymentTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> weakContext;

        DeleteDefaultPaymentTask(WeakReference<Context> weakContext) {
            this.weakContext = weakContext;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPrefs.removeValue(weakContext.get(),
                    MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY);
            return null;
        }
    }
}
