/*
 * Polls a status accessor every 100 ms on a Timer thread until the sync service stops or the retry
 * count is reached. It then reports once to the listener whether it timed out and cancels the
 * timer, so the listener runs on the timer thread.
 */
package de.rendavia.mticket.buyticket.productlist;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.Ref;

public final class ManifestSyncServiceGate {

    public interface ManifestSyncServiceGateResultListener {
        void onManifestSyncServiceTimedOut(boolean timedOut);
    }

    /**
     * Period and delay are in milliseconds, and both are fixed at 100.
     */
    private final long period;
    private final long delay;

    public ManifestSyncServiceGate() {
        period = 100;
        delay = 100;
    }

    public final void waitForManifestSyncService(
            final ManifestSyncServiceStatusAccessor manifestSyncServiceStatusAccessor,
            final int retries,
            final ManifestSyncServiceGateResultListener manifestSyncServiceGateResultListener) {

        // A null accessor or listener throws before any timer starts.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(manifestSyncServiceStatusAccessor, "manifestSyncServiceStatusAccessor");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(manifestSyncServiceGateResultListener, "manifestSyncServiceGateResultListener");

        final Timer timer = new Timer();
        final Ref.IntRef counter = new Ref.IntRef();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // With retries 3 and a service that keeps running, the counter goes to 1, 2 and 3
                // on the first three ticks, and the fourth tick, about 400 ms in, reports true.
                // With retries 0, the first tick reports true even if the service has stopped.
                if (!manifestSyncServiceStatusAccessor.isRunning() || counter.element >= retries) {
                    if (counter.element >= retries) {
                        manifestSyncServiceGateResultListener.onManifestSyncServiceTimedOut(true);
                    } else {
                        // ManifestSyncService stopped before the retries ran out
                        manifestSyncServiceGateResultListener.onManifestSyncServiceTimedOut(false);
                    }
                    // no more periodic ManifestSyncService checks
                    timer.cancel();
                } else {
                    counter.element = counter.element + 1;
                }
            }
        }, delay, period);
    }
}
