/*
 * Mirrors the manifest JSON as read-only fields. Callers read semesters, holidays, credentials,
 * tconnect servers and the hash strings through getters. Apart from the tconnect servers, every
 * getter returns the field as parsed, so a missing key gives null.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The manifest: semesters grouped by semester type, holidays, htaccess and tconnect entries, the
 * anonymous purchase type and the hashes that tell which other data has to be downloaded again.
 */
public class BaseManifest {
    /**
     * The keys are semester type ids; Semester.semesterType is filled from these keys because the
     * JSON inside each semester does not contain it.
     */
    private Map<Integer, List<Semester>> semester;
    private List<Date> holidays;
    private List<MapHtaccessStorageEntry> htaccess_storage;
    private List<TConnectServer> tconnect_servers;
    private String anonymous_type;
    private String messages_hash;
    private String product_hash;
    private String product_presets_hash;
    private String resource_hash;

    public Map<Integer, List<Semester>> getSemester() {
        return semester;
    }

    public List<Date> getHolidays() {
        return holidays;
    }

    /**
     * Each entry can expand into several per-protocol entries through
     * getAsSimpleHtaccessStorageEntries.
     */
    public List<MapHtaccessStorageEntry> getHtaccessStorage() {
        return htaccess_storage;
    }

    /**
     * Never null, so a manifest without servers replaces the stored ones with none.
     */
    public List<TConnectServer> getTConnectServers() {
        return ListUtils.safe(tconnect_servers);
    }

    public String getAnonymousType() {
        return anonymous_type;
    }

    public String getMessagesHash() {
        return messages_hash;
    }

    public String getProductHash() {
        return product_hash;
    }

    public String getProductPresetsHash() {
        return product_presets_hash;
    }

    public String getResourceHash() {
        return resource_hash;
    }
}
