/*
 * Persists HTTP authentication credentials in the htaccess_storage table, one row per protocol,
 * port, host and realm, with the username and password passed through Crypto. Both conversion
 * methods build an HtaccessCryptoKey from the entity, so reading builds its key from the same row
 * values that writing used. The lookup methods match by host and realm, by protocol, port and
 * host, or by all four, each returning every matching row with its credentials decrypted. The URL
 * overloads first resolve the port and then delegate to those queries.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.crypto.Crypto;
import de.rendavia.mticket.crypto.HtaccessCryptoKey;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HtaccessStoragePeer extends SQLitePeer<SimpleHtaccessStorageEntry> {
    public static final String TABLE_NAME = "htaccess_storage";
    public static final String TAG = "HtaccessStoragePeer";
    public static final String PRIMARY_KEY = HtaccessStoragePeer.Columns.HTACCESS_ID.key;

    public HtaccessStoragePeer(Context context, DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @Override
    protected SimpleHtaccessStorageEntry getObjectFromCursor(Cursor cursor) {
        SimpleHtaccessStorageEntry entity = new SimpleHtaccessStorageEntry();
        entity.setId(cursor.getInt(cursor.getColumnIndex(getPrimaryKeyName())));
        entity.setProtocol(cursor.getString(cursor.getColumnIndex(Columns.PROTOCOL.key)));
        entity.setPort(cursor.getInt(cursor.getColumnIndex(Columns.PORT.key)));
        entity.setHost(cursor.getString(cursor.getColumnIndex(Columns.HOST.key)));
        entity.setRealm(cursor.getString(cursor.getColumnIndex(Columns.REALM.key)));

        // The key is constructed from the entity, and on write it is built from an entity with
        // protocol, port, host and realm filled in; setting those four fields first gives the
        // decrypting key the same inputs.
        HtaccessCryptoKey key = new HtaccessCryptoKey(entity);
        entity.setUsername(Crypto.decrypt(cursor.getString(cursor.getColumnIndex(Columns.USERNAME.key)), key));
        entity.setPassword(Crypto.decrypt(cursor.getString(cursor.getColumnIndex(Columns.PASSWORD.key)), key));
        return entity;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, SimpleHtaccessStorageEntry entity) {
        values.put(Columns.PROTOCOL.key, entity.getProtocol());
        values.put(Columns.PORT.key, entity.getPort());
        values.put(Columns.HOST.key, entity.getHost());
        values.put(Columns.REALM.key, entity.getRealm());

        // Credentials are encrypted before they reach ContentValues, so the username and password
        // columns hold only Crypto output.
        HtaccessCryptoKey key = new HtaccessCryptoKey(entity);
        values.put(Columns.USERNAME.key, Crypto.encrypt(entity.getUsername(), key));
        values.put(Columns.PASSWORD.key, Crypto.encrypt(entity.getPassword(), key));
        return values;
    }

    /**
     * Matches rows whose host and realm equal the arguments, whatever their protocol and port;
     * each row found is decrypted, and the cursor is closed after the loop.
     */
    public List<SimpleHtaccessStorageEntry> getHtaccessStorageEntries(String host, String realm) {
        List<SimpleHtaccessStorageEntry> entries = new ArrayList<>(4);
        String selection = Columns.HOST.key + " = ? AND " + Columns.REALM.key + " = ?";
        String[] selectionArgs = new String[] {host, realm};

        Cursor cursor = this.mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        while(cursor.moveToNext()) {
            entries.add(this.getObjectFromCursor(cursor));
        }
        cursor.close();
        return entries;
    }

    /**
     * The port is bound as its decimal string, for example 8080 becomes "8080", alongside the
     * protocol and host.
     */
    public List<SimpleHtaccessStorageEntry> getHtaccessStorageEntries(String protocol, int port, String host) {
        List<SimpleHtaccessStorageEntry> entries = new ArrayList<>(4);
        String selection = Columns.PROTOCOL.key + " = ? AND " + Columns.PORT.key + " = ? AND " + Columns.HOST.key + " = ?";
        String[] selectionArgs = new String[] {protocol, String.valueOf(port), host};

        Cursor cursor = this.mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        while(cursor.moveToNext()) {
            entries.add(this.getObjectFromCursor(cursor));
        }
        cursor.close();
        return entries;
    }

    /**
     * URL.getPort returns -1 when the URL names no port, so the protocol's default is used
     * instead; an https URL without a port is looked up with 443.
     */
    public List<SimpleHtaccessStorageEntry> getHtaccessStoreageEntries(URL url) {
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return getHtaccessStorageEntries(url.getProtocol(), port, url.getHost());
    }

    /**
     * Resolves the port the same way as the single-URL lookup, then also narrows the result by
     * realm.
     */
    public List<SimpleHtaccessStorageEntry> getHtaccessStorageEntries(URL url, String realm) {
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return getHtaccessStorageEntries(url.getProtocol(), Integer.valueOf(port), url.getHost(), realm);
    }

    /**
     * Strictest lookup: a row is returned only when protocol, port, host and realm all match.
     */
    public List<SimpleHtaccessStorageEntry> getHtaccessStorageEntries(String protocol, Integer port, String host, String realm) {
        List<SimpleHtaccessStorageEntry> entries = new ArrayList<>(4);
        String selection = Columns.PROTOCOL.key + " = ? AND " + Columns.PORT.key + " = ? AND " + Columns.HOST.key + " = ? AND " + Columns.REALM.key + " = ?";
        String[] selectionArgs = new String[] {protocol, String.valueOf(port), host, realm};

        Cursor cursor = this.mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        while(cursor.moveToNext()) {
            entries.add(this.getObjectFromCursor(cursor));
        }
        cursor.close();
        return entries;
    }

    /**
     * Enum with the table constants.
     */
    public enum Columns {
        HTACCESS_ID("htaccess_id"),
        PROTOCOL("protocol"),
        PORT("port"),
        HOST("host"),
        REALM("realm"),
        USERNAME("username"),
        PASSWORD("password");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
