/*
 * Static queries about the device: network connectivity, the app's data directory and a thread
 * count for pools.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils
{
    /**
     * private constructor to prevent object creation of this utility class
     */
    private DeviceUtils()
    {
    }

    public static boolean isConnectedToInternet(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            // A missing connectivity service is treated as offline.
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the app's data directory, e.g. "/data/data/<package>", without a trailing slash.
     */
    public static String getAppPath(Context context)
    {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * @return one thread per processor core, at least 2 and at most 4.
     */
    public static int getMaxThreadPoolSize(Context context)
    {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 8 cores give 4 and 1 core gives 2.
        return Math.max(2, Math.min(cores, 4));
    }
}
