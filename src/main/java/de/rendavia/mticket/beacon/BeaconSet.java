/*
 * Keeps the latest beacon scan for each device address and reports to one listener when the
 * nearest beacon changes and when the set runs empty. Each add replaces that address's entry,
 * finds the nearest beacon by sorting a copy of the values by distance, and starts a periodic
 * cleaner if none is running. The cleaner runs on its own Timer thread, drops scans older than
 * five seconds and stops itself once nothing remains.
 */
package de.rendavia.mticket.beacon;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconSet {

    protected static final String TAG = BeaconSet.class.getSimpleName();

    /**
     * Serves both as the cleaner period and as the maximum scan age; a scan seen 4.9 s after the
     * timer started survives the run at 5 s (age 0.1 s) and is removed at 10 s (age 5.1 s).
     */
    private static final long CLEANER_INTVERVAL = 5000;// 5 sec

    private final ConcurrentHashMap<String, BeaconScanResult> mBeacons;

    private final BeaconScanResultDistanceComperator mComperator;

    private volatile boolean mIsCleanerTaskRunning;

    private BeaconSetChangedListener mListener;

    /**
     * Cached clone of the nearest beacon; it is volatile because add and the cleaner thread both
     * write it.
     */
    private volatile BeaconScanResult mClosestBeacon;

    public BeaconSet() {
        this.mBeacons = new ConcurrentHashMap<String, BeaconScanResult>();
        this.mComperator = new BeaconScanResultDistanceComperator();
        this.mIsCleanerTaskRunning = false;
    }

    /**
     * @return the beacon with the min distance to the device
     */
    private BeaconScanResult getClosestBeacon() {
        // Sorts a snapshot on every call; on equal distances the entry that comes first in the
        // map's iteration order wins.
        if (mBeacons.size() > 0) {
            ArrayList<BeaconScanResult> list = new ArrayList<BeaconScanResult>(mBeacons.values());
            Collections.sort(list, mComperator);
            return list.get(0);
        }
        return null;
    }

    public void add(BeaconScanResult beacon) {
        // A newer scan from the same address replaces the older one.
        mBeacons.put(beacon.getDeviceAddress(), beacon);
        // The set was just filled and the cleaner drops only expired scans, so getClosestBeacon
        // cannot return null here.
        BeaconScanResult closestBeacon = (BeaconScanResult) getClosestBeacon().clone();
        if (mListener != null) {
            // With nothing cached, the added beacon itself is reported; otherwise only a change in
            // the nearest beacon's identity (address, UUID, major, minor) triggers a report, not a
            // change in its distance.
            if (mClosestBeacon == null) {
                mListener.onClosestBeaconChanged(beacon);
            }
            else if (!mClosestBeacon.equals(closestBeacon)) {
                mListener.onClosestBeaconChanged(closestBeacon);
            }
        }
        mClosestBeacon = closestBeacon;

        // Each start creates a new Timer; the task clears this flag when it cancels itself after
        // the set empties.
        if (!mIsCleanerTaskRunning) {
            mIsCleanerTaskRunning = true;
            Timer t = new Timer();
            t.schedule(new BeaconSetCleanerTask(), CLEANER_INTVERVAL, CLEANER_INTVERVAL);
        }
    }

    public BeaconScanResult getCachedClosestBeacon() {
        return mClosestBeacon;
    }

    public void setBeaconSetChangedListener(BeaconSetChangedListener beaconSetChangedListener) {
        mListener = beaconSetChangedListener;

    }

    public interface BeaconSetChangedListener {

        void onClosestBeaconChanged(BeaconScanResult beacon);

        void onBeaconListEmpty();
    }

    private class BeaconSetCleanerTask extends TimerTask {

        private String TAG = BeaconSetCleanerTask.class.getSimpleName();

        public BeaconSetCleanerTask() {
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            for (BeaconScanResult beacon : mBeacons.values()) {
                if (now - beacon.getTimestamp() > CLEANER_INTVERVAL) {
                    LogCat.v(TAG, "Removing beacon: " + beacon);
                    // Only this expired scan is dropped; a newer scan stored under the same address
                    // in the meantime stays.
                    mBeacons.computeIfPresent(beacon.getDeviceAddress(), (address, current) -> current == beacon ? null : current);
                }
            }
            if (mBeacons.size() == 0) {// task can be stopped
                mClosestBeacon = null;
                if (mListener != null) {
                    mListener.onBeaconListEmpty();
                }
                // Cancel stops only this task's future runs, and resetting the flag lets the next
                // add start a fresh timer.
                this.cancel();
                BeaconSet.this.mIsCleanerTaskRunning = false;
            }
        }

    }
}
