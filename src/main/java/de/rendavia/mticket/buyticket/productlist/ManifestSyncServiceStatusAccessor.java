/*
 * Reports whether the sync service is running; the gate polls it.
 */
package de.rendavia.mticket.buyticket.productlist;

public interface ManifestSyncServiceStatusAccessor {

    boolean isRunning();
}
