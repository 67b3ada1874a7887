/*
 * Debug hooks for persistent backend data; of these, only loadPersistentData acts, by clearing the
 * maintenance cookie store, and each boolean method returns false.
 */
package de.rendavia.mticket.debug;

import android.content.Context;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.network.MaintenanceCookieStore;

public class DebugBackendAccessor {

    /**
     * @return true if some data was overwritten, false if nothing was overwritten
     */
    public static boolean loadPersistentData(Context c, Backend b) {
        // Stored maintenance cookies are deleted even though the method then reports that nothing
        // was overwritten.
        MaintenanceCookieStore.getInstance().delete(c);
        return false;
    }

    public static boolean resetPersistentData(Context c, Backend b) {
        return false;
    }

    public static boolean savePersistentData(Context c, Backend b, String destination, String filename_extension) {
        return false;
    }

    public static void deletePersistentData(Context c) {
    }

    public static void exportMatchingNames(Fragment f) {
    }
}
