/*
 * Receives the loaded htaccess storage entries, which are never null when delivered by
 * HtaccessStorageListDBTask.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;

import java.util.List;

public interface HtaccessStorageListLoadedCallback {
        void onHtaccessStorageListLoaded(List<SimpleHtaccessStorageEntry> storageList);
}
