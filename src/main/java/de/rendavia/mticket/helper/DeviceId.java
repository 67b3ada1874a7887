/*
 * Provides a device identifier that is computed once and then cached in a static field for the
 * process. getUniqueId tries the ANDROID_ID setting, then the ro.serialno system property read by
 * reflection, and finally a SHA-1 of a manufacturer, device and model string. getHashedDeviceId
 * applies SHA-1 to whichever value was chosen.
 */
package de.rendavia.mticket.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import de.rendavia.mticket.crypto.HashAlgorithms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceId {

    private static final String TAG = "DeviceId";

    private static String mUniqueId;

    private DeviceId() {
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private static String getDeviceSerial() {
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Reflection failures are swallowed, so null comes back and the caller moves on to its
            // next fallback.
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            // OK - we tried it...
        }
        return serial;
    }

    private static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'";
    }

    public static String getHashedDeviceId(Context context) {
        // When the device-name fallback was used, that value is already hashed inside getUniqueId,
        // so here it is hashed a second time.
        return HashAlgorithms.getSha1(getUniqueId(context));
    }

    public static String getUniqueId(Context context) {

        // Once set, the cached value is never recomputed during the process, even if the
        // underlying settings change.
        if (mUniqueId == null) {
            String deviceId = getAndroidId(context);

            // android id is missing or has the known invalid value
            if (deviceId == null || deviceId.equals("9774d56d682e549c")) {
                //fallback
                deviceId = getDeviceSerial();
                // An empty serial is handled the same as a missing one.
                if (deviceId == null || deviceId.length() <= 0) {
                    //fallback
                    deviceId = getDeviceName();
                    mUniqueId = HashAlgorithms.getSha1(deviceId);
                } else {
                    mUniqueId = deviceId;
                }
            } else {
                mUniqueId = deviceId;
            }
        }
        return mUniqueId;
    }
}
