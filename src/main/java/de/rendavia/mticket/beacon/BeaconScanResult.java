/*
 * Turns a Bluetooth LE scan result into a beacon record. The constructor checks the manufacturer
 * data layout, copies out the UUID, major, minor and calibrated transmit power, stamps the current
 * time and estimates the distance from RSSI. Identity for equals and hashCode is the device
 * address plus UUID, major and minor, with distance and timestamp left out, so repeated scans of
 * one beacon compare equal. Input that does not fit the layout raises IllegalArgumentException.
 */
package de.rendavia.mticket.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import de.rendavia.mticket.common.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("InlinedApi")
public class BeaconScanResult implements Cloneable {

    protected static final String TAG = BeaconScanResult.class.getSimpleName();

    private static final byte DATA_TYPE_BEACON = 0x02;

    private static final byte DATA_LEN_BEACON = 0x15;

    private static final int MANFACT_ID_APPLE = 0x4c;

    /**
     * The 23 bytes are one type byte, one length byte, 16 UUID bytes, 2 major bytes, 2 minor bytes
     * and 1 power byte.
     */
    private static final int MANUFACT_DATA_LEN_APPLE = 0x17;

    private static final int UUID_START = 0x02;

    private static final int UUID_LEN = 0x10;

    /**
     * Major starts at index 18 and minor at index 20, directly after the 16 UUID bytes that begin
     * at index 2.
     */
    private static final int MAJOR_START = UUID_START + UUID_LEN;

    private final static int MAJOR_LEN = 0x2;

    private static final int MINOR_START = MAJOR_START + MAJOR_LEN;

    private final static int MINOR_LEN = 0x2;

    private final String mDevice;

    private final byte[] mUuid;

    private final byte[] mMajor;

    private final byte[] mMinor;

    private final byte mTxCalibratedPower;

    private ScanResult mScanResult;

    /**
     * Taken from the system clock at construction, not from the scan; BeaconSet compares it with
     * the current time to expire stale scans.
     */
    private final long mTimestamp;

    /**
     * Stays -1 only until the constructor's calculateDistance call replaces it.
     */
    private double mDistance = -1;

    @SuppressLint("NewApi")
    public BeaconScanResult(ScanResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result is null");
        }
        this.mScanResult = result;
        this.mTimestamp = System.currentTimeMillis();
        this.mDevice = result.getDevice().getAddress();
        // Only the data under this manufacturer ID is read. The checks below reject anything that
        // is not a 23-byte frame with the expected type and length bytes, so callers can treat the
        // exception as "not a beacon".
        byte[] manufactData = result.getScanRecord().getManufacturerSpecificData(MANFACT_ID_APPLE);
        if (manufactData == null) {
            throw new IllegalArgumentException("manufactData is null");
        }
        if (manufactData.length != MANUFACT_DATA_LEN_APPLE) {
            throw new IllegalArgumentException("manufactData doesn't match Apples length");
        }
        if (manufactData[0] != DATA_TYPE_BEACON) {
            throw new IllegalArgumentException("data type of manufactData is wrong, not a beacon");
        }
        if (manufactData[1] != DATA_LEN_BEACON) {
            throw new IllegalArgumentException("data length is manufactData wrong, not a beacon");
        }

        this.mUuid = new byte[UUID_LEN];
        System.arraycopy(manufactData, UUID_START, mUuid, 0, UUID_LEN);

        this.mMajor = new byte[MAJOR_LEN];
        System.arraycopy(manufactData, MAJOR_START, mMajor, 0, MAJOR_LEN);

        this.mMinor = new byte[MINOR_LEN];
        System.arraycopy(manufactData, MINOR_START, mMinor, 0, MINOR_LEN);

        // The power byte is the last of the 23 bytes, at index 22, and is kept as a signed byte.
        this.mTxCalibratedPower = manufactData[manufactData.length - 1];

        // calculate the current distance to the beacon
        calculateDistance();
    }

    @SuppressLint("NewApi")
    private void calculateDistance() {
        // RSSI comes from the stored scan result, so this must run after mScanResult and
        // mTxCalibratedPower are assigned; when the two values are equal the exponent is 0 and the
        // distance is 1.
        int rssi = mScanResult.getRssi();
        // The exponent uses floating-point division, so (tx - rssi) is not truncated.
        // Example: tx -59, rssi -75 gives 16/10 = 1.6, 10^1.6 = about 39.8, distance sqrt(39.8),
        // about 6.31.
        mDistance = Math.sqrt(Math.pow(10d, (mTxCalibratedPower - rssi) / 10d));
    }

    @Override
    public Object clone() {
        // Because the class implements Cloneable, Object.clone does not throw here and the null
        // branch is not reached; the copy shares the byte arrays and scan result with the
        // original.
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BeaconScanResult other = (BeaconScanResult) obj;
        // Device address, major, minor and UUID define identity while distance, power and
        // timestamp are ignored, so a closer or farther rescan of the same beacon counts as equal.
        if (this.mDevice == null) {
            if (other.mDevice != null) {
                return false;
            }
        }
        else if (!this.mDevice.equals(other.mDevice)) {
            return false;
        }
        if (!Arrays.equals(this.mMajor, other.mMajor)) {
            return false;
        }
        if (!Arrays.equals(this.mMinor, other.mMinor)) {
            return false;
        }
        if (!Arrays.equals(this.mUuid, other.mUuid)) {
            return false;
        }
        return true;
    }

    /**
     * The address of the device.
     * 
     * @return
     */
    @SuppressLint("NewApi")
    public String getDeviceAddress() {
        return mDevice;
    }

    /**
     * The distance from the beacon in meters.
     * 
     * @return
     */
    public double getDistance() {
        return mDistance;
    }

    /**
     * The major value.
     * 
     * @return
     */
    public short getMajor() {
        // Reads the two bytes big-endian as a signed short; for example, 00 2A gives 42 and FF FF
        // gives -1.
        return ByteBuffer.wrap(mMajor).getShort();
    }

    /**
     * The major value in raw byte form.
     * 
     * @return
     */
    public byte[] getMajorBytes() {
        return mMajor;
    }

    /**
     * The minor value.
     * 
     * @return
     */
    public short getMinor() {
        // Decoded the same way as getMajor, so values range from -32768 to 32767.
        return ByteBuffer.wrap(mMinor).getShort();
    }

    /**
     * The minor value in raw byte form.
     * 
     * @return
     */
    public byte[] getMinorBytes() {
        return mMinor;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    /**
     * Timestamp of the detection of this beacon.
     * 
     * @return
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Gets the calibrated TX power.
     * 
     * @return
     */
    public byte getTxCalibratedPower() {
        return mTxCalibratedPower;
    }

    /**
     * The uuid of this beacon in byte form
     * 
     * @return
     */
    public byte[] getUuidBytes() {
        return mUuid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes exactly the fields that equals compares, so equal results produce equal hashes.
        result = prime * result + ((this.mDevice == null) ? 0 : this.mDevice.hashCode());
        result = prime * result + Arrays.hashCode(this.mMajor);
        result = prime * result + Arrays.hashCode(this.mMinor);
        result = prime * result + Arrays.hashCode(this.mUuid);
        return result;

    }

    @Override
    public String toString() {
        // Major and minor are printed as decoded signed shorts and the UUID as hex.
        return "device=" + getDeviceAddress() + " uuid=" + ByteUtils.bytesToHex(mUuid) + " major=" + getMajor()
                + " minor=" + getMinor() + " txCalibratedPower=" + mTxCalibratedPower + " distance= " + mDistance + "m";
    }
}
