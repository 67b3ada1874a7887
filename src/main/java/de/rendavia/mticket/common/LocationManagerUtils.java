/*
 * Reports whether at least one of the named location providers is currently enabled, stopping at
 * the first one that is. A null or empty provider list gives false.
 */
package de.rendavia.mticket.common;

import android.location.LocationManager;

import java.util.List;

public class LocationManagerUtils {

    public static boolean hasEnabledProvider(LocationManager locationManager, List<String> locationProviders)
    {
        boolean result = false;

        if (locationProviders != null) {
            for (String locProvider : locationProviders) {
                if (locationManager.isProviderEnabled(locProvider)) {
                    result = true;
                    //got it, break the loop.
                    break;
                }
            }
        }

        return result;
    }
}
