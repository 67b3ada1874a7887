/*
 * Static helpers that give no tracker: createForBackend returns null for any backend, libraryCheck
 * reports false and getLibVersion returns an empty string.
 */
package de.rendavia.mticket.matomo;

import android.content.Context;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.tracking.ShopTracker;

public class MatomoAccessor {

    public static ShopTracker createForBackend(Context context, Backend backend) {
        return null;
    }

    public static boolean libraryCheck(Context context) {
        return false;
    }

    public static String getLibVersion() {
        return "";
    }

}
