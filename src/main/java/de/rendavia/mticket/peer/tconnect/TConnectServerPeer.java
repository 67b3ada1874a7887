/*
 * Persists TConnectServer records in the tconnect_server SQLite table by filling in the hooks of
 * NextSqlitePeer: table name, column list, key formatting, row writing and row reading. Rows are
 * keyed by server_id, which holds the item's getId value, and key lists are built as comma-joined
 * ids appended straight into the SQL builder. When saving, a server without a backend is stamped
 * with the key of the backend active at that moment. Reading is handed to
 * TConnectServer.fromCursor.
 */
package de.rendavia.mticket.peer.tconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.List;

/**
 * TConnect Server Peer class.
 */
public class TConnectServerPeer extends NextSqlitePeer<TConnectServer> {

    public static final String TABLE_NAME = "tconnect_server";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_BACKEND = "backend";
    public static final String COLUMN_SERVERID = "server_id";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_AUTH_URI = "auth_uri";
    public static final String COLUMN_DONE_URI = "done_uri";
    public static final String COLUMN_REGISTRATION_DONE_URI = "registration_done_uri";
    public static final String COLUMN_REQUEST_CODE_PARAM = "request_code_param";
    public static final String COLUMN_REQUEST_ERROR_PARAM = "request_error_param";
    public static final String COLUMN_REQUEST_ERROR_DESC_PARAM = "request_error_desc_param";
    public static final String COLUMN_LOGO_IDENT = "logo_ident";

    /**
     * Column projection returned by getAllColumns; it includes _ID, which addItemValues does not
     * fill in.
     */
    private static final String[] ALL_COLUMNS = {
            COLUMN_ID,
            COLUMN_BACKEND,
            COLUMN_SERVERID,
            COLUMN_LABEL,
            COLUMN_AUTH_URI,
            COLUMN_DONE_URI,
            COLUMN_REGISTRATION_DONE_URI,
            COLUMN_REQUEST_CODE_PARAM,
            COLUMN_REQUEST_ERROR_PARAM,
            COLUMN_REQUEST_ERROR_DESC_PARAM,
            COLUMN_LOGO_IDENT };

    public TConnectServerPeer(Context context) {
        // Uses the shared DatabaseProvider instance for this context.
        this(context, DatabaseProvider.getInstance(context));
    }

    public TConnectServerPeer(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

    @Override
    @NonNull
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    @NonNull
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, TConnectServer item) {
        // The id is written into the SQL text itself, and null is returned rather than any
        // argument array.
        sb.append(item.getId());
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sb, @NonNull List<TConnectServer> itemList) {
        for (TConnectServer item : itemList) {
            sb.append(item.getId());
            sb.append(",");
        }
        // Drops the comma after the last id, so ids 3 and 7 become "3,7"; the list must not be
        // empty, otherwise this cuts a character already in sb or throws when sb is empty.
        sb.setLength(sb.length() - 1);
        return null;
    }

    @Override
    protected String[] appendConstraints(StringBuilder constraints) {
        return null;
    }

    @Override
    @NonNull
    protected String getPrimaryKeyColumn() {
        // The key column is server_id, not _ID, matching the getId values appended by the two key
        // methods above.
        return COLUMN_SERVERID;
    }

    @Override
    protected void addItemValues(ContentValues cv, TConnectServer item) {
        cv.put(COLUMN_SERVERID, item.getId());
        // fall back to the active backend when the server has none
        if (item.getBackend() == null) {
            // The active backend is read at save time, so a later backend switch leaves earlier
            // rows on the old key.
            cv.put(COLUMN_BACKEND, BackendManager.getActiveBackend().getKey());
        } else {
            cv.put(COLUMN_BACKEND, item.getBackend());
        }
        cv.put(COLUMN_LABEL, item.getLabel());
        cv.put(COLUMN_AUTH_URI, item.getAuthUri());
        cv.put(COLUMN_DONE_URI, item.getDoneUri());
        cv.put(COLUMN_REGISTRATION_DONE_URI, item.getRegistrationDoneUri());
        cv.put(COLUMN_LOGO_IDENT, item.getLogoResourceIdentifier());
        cv.put(COLUMN_REQUEST_CODE_PARAM, item.getRequestCodeParam());
        cv.put(COLUMN_REQUEST_ERROR_PARAM, item.getRequestErrorParameter());
        cv.put(COLUMN_REQUEST_ERROR_DESC_PARAM, item.getRequestErrorDescriptionParameter());
    }

    @Override
    protected void addConstraints(ContentValues cv) {

    }

    @Override
    protected TConnectServer createItem(Cursor c) {
        return TConnectServer.fromCursor(c);
    }

}
