/*
 * Runs one shared low-power Bluetooth LE scan for beacons that advertise a fixed UUID and passes
 * the results on to registered inspection listeners. Each scan result becomes a BeaconScanResult
 * held in a BeaconSet. The set calls back here when the nearest beacon changes or the set empties,
 * and each callback is forwarded to every listener as inspection in progress or inspection
 * finished. Adding the first listener starts the scan and removing the last one stops it. Scanning
 * needs API level 21, both Bluetooth permissions and an enabled adapter.
 */
package de.rendavia.mticket.beacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.rendavia.mticket.common.ByteUtils;
import de.rendavia.mticket.common.LogCat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconTicketInspection implements BeaconSet.BeaconSetChangedListener {

    private static final String TAG = "BeaconTicketInspection";

    /**
     * These sixteen bytes follow the two-byte prefix in the scan filter.
     */
    private static final byte[] UUID_INSPECTION_APP = ByteUtils.hexToBytes("A77A1B6849A74DBF914C760D07FBB87B");

    /**
     * Created lazily by getInstance; because the constructor is private, all callers share one
     * scan and one listener set.
     */
    private static BeaconTicketInspection sInstance = null;

    /**
     * A copy-on-write set, so callbacks can iterate while listeners are added or removed, and
     * adding the same listener twice returns false.
     */
    private final CopyOnWriteArraySet<BeaconTicketInspectionListener> mListeners;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Set true only after startScan hands the callback to the scanner and set false in stopScan;
     * addTicketInspectionListener uses it to choose between starting a scan and replaying the
     * cached beacon.
     */
    private boolean mScanStarted;

    private final BeaconSet mBeaconSet = new BeaconSet();

    @SuppressLint("NewApi")
    private ScanCallback mBluetoothScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged and never reach the BeaconSet.
            LogCat.i(TAG, "onBatchScanResults");
            for (ScanResult result : results) {
                LogCat.v(TAG, result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Scan failures are only logged.
            LogCat.w(TAG, "onScanFailed errorCode=" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                try {
                    // Advertisements that are not valid beacon frames make the constructor throw;
                    // they are logged and skipped here.
                    BeaconScanResult beaconScanResult = new BeaconScanResult(result);
                    mBeaconSet.add(beaconScanResult);
                }
                catch (IllegalArgumentException e) {
                    LogCat.w(TAG, e.getClass().getSimpleName() + " in onScanResult() " + e.getMessage());
                }
            }
        }
    };

    @SuppressLint("NewApi")
    private List<ScanFilter> getBluetoothScanFilter() {
        List<ScanFilter> filters = new ArrayList<ScanFilter>();

        // Requires API Level 21 and up
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Two prefix bytes plus 16 UUID bytes make 18 bytes; the absolute puts fill them without
        // moving the buffer position, and array returns all 18.
        ByteBuffer data = ByteBuffer.allocate(2 + UUID_INSPECTION_APP.length);
        // 0x0215 is a Beacon advertisement start sequence
        data.put(0, (byte) 0x02);
        data.put(1, (byte) 0x15);
        for (int i = 0; i < UUID_INSPECTION_APP.length; i++) {
            data.put(2 + i, UUID_INSPECTION_APP[i]);
        }
        // Uses the manufacturer ID that BeaconScanResult reads, and the prefix matches the type
        // and length bytes it checks.
        builder.setManufacturerData(0x004c, data.array());

        filters.add(builder.build());
        return filters;

    }

    @SuppressLint("NewApi")
    private ScanSettings getBluetoothScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-power mode trades scan latency for battery use.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return builder.build();
    }

    public static BeaconTicketInspection getInstance() {
        if (sInstance == null) {
            sInstance = new BeaconTicketInspection();
        }
        return sInstance;
    }

    private BeaconTicketInspection() {
        mListeners = new CopyOnWriteArraySet<BeaconTicketInspectionListener>();
        mScanStarted = false;
    }

    /**
     * Checks for the BLUETOOTH_ADMIN authorization.
     * 
     * @param context - the context in which it should be checked
     * @return <code>true</code> if the the application has the authorization, <code>false</code> else
     */
    private boolean hasBluetoothAdminPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks for the BLUETOOTH authorization.
     * 
     * @param context - the context in which it should be checked
     * @return <code>true</code> if the the application has the authorization, <code>false</code> else
     */
    private boolean hasBluetoothPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param context The context to initiate the listener
     * @return true if start was initiated succesfully
     */
    @SuppressLint("NewApi")
    private boolean startScan(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// Scanner is only available from API version 21

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The method returns false without scanning when either permission is missing, no
            // adapter exists or Bluetooth is off; mScanStarted then stays false, so the next
            // listener that is added tries again.
            if (!hasBluetoothPermission(context) || !hasBluetoothAdminPermission(context)) {
                return false;
            }

            if (mBluetoothAdapter == null) {
                return false;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }

            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // The BeaconSet listener is registered before scanning begins so that the first
            // results are forwarded.
            mBeaconSet.setBeaconSetChangedListener(this);
            mBluetoothLeScanner.startScan(getBluetoothScanFilter(), getBluetoothScanSettings(), mBluetoothScanCallback);
            mScanStarted = true;
            return true;
        }
        return false;
    }

    /**
     * Stops the listener.
     * 
     * @param context The context given at startup
     * @return true if stop completes succesfully
     */
    @SuppressLint("NewApi")
    private boolean stopScan(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (!hasBluetoothPermission(context) || !hasBluetoothAdminPermission(context)) {
                return false;
            }
            // Only a running scan on an enabled adapter is stopped; after detaching from the
            // BeaconSet, later empty-set events are no longer forwarded here.
            if (mScanStarted && mBluetoothAdapter.isEnabled()) {
                mScanStarted = false;
                mBluetoothLeScanner.stopScan(mBluetoothScanCallback);
                mBeaconSet.setBeaconSetChangedListener(null);
                return true;
            }
        }
        return false;
    }

    public boolean addTicketInspectionListener(Context context, BeaconTicketInspectionListener listener) {
        if (listener == null) {
            return false;
        }
        boolean successful = this.mListeners.add(listener);
        // The scan starts when a listener is added and no scan runs yet; if startScan fails, the
        // listener is kept and a later add tries again.
        if (!mScanStarted) {
            startScan(context);
        }
        else {
            // While a scan is already running, a newly added listener is told about the cached
            // nearest beacon at once instead of waiting for the next change; a duplicate listener
            // gets nothing.
            if (successful && mBeaconSet.getCachedClosestBeacon() != null) {
                listener.onTicketInspectionInProgress(mBeaconSet.getCachedClosestBeacon());
            }
        }
        return successful;
    }

    @Override
    public void onBeaconListEmpty() {
        // Called from the BeaconSet cleaner's Timer thread, so listeners are notified on that
        // thread.
        LogCat.d(TAG, "onBeaconListEmpty()");
        for (BeaconTicketInspectionListener listener : mListeners) {
            listener.onTicketInspectionFinished();
        }
    }

    @Override
    public void onClosestBeaconChanged(BeaconScanResult beacon) {
        // Reached from BeaconSet.add inside the scan callback; the beacon passed is either the
        // newly added one or a clone of the nearest.
        LogCat.d(TAG, "onClosestBeaconChanged " + beacon);
        for (BeaconTicketInspectionListener listener : mListeners) {
            listener.onTicketInspectionInProgress(beacon);
        }
    }

    public boolean removeTicketInspectionListener(Context context, BeaconTicketInspectionListener listener) {
        boolean successful = this.mListeners.remove(listener);
        // Runs after any removal that leaves the set empty, even when the listener was not
        // present; stopScan returns false if no scan is running.
        if (mListeners.size() == 0) {
            stopScan(context);
        }
        return successful;
    }
}
