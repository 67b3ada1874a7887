/*
 * Maps log messages to rows of one SQLite table and offers the queries a sender needs. These are:
 * new messages of the active backend, failed ones whose retry time has come, and a purge of those
 * that failed too often. Parameters are kept as one JSON text column through the shared Gson
 * instance. Row mapping goes through the SQLitePeer hooks getObjectFromCursor and
 * putIntoContentValues, while the custom queries use mDatabase directly.
 */
package de.rendavia.mticket.peer;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.log.LogMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Log messages waiting to be sent to the backend they were written for. Messages that failed to
 * send carry an error count and the time of their next try.
 */
public class LogMessagePeer extends SQLitePeer<LogMessage> {
    public static final String TABLE_NAME = "log_messages";
    public static final String PRIMARY_KEY = "log_message_id";

    /**
     * Captures the generic list type so Gson can read and write the parameter list with its
     * element type; List.class alone would lose it.
     */
    private static final Type PARAMS_TYPE = new TypeToken<List<KeyValueParam>>() {
    }.getType();

    public LogMessagePeer(DatabaseProvider databaseProvider) {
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
    protected LogMessage getObjectFromCursor(Cursor cursor) {
        LogMessage message = new LogMessage();
        // getColumnIndex returns -1 for an unknown column, and the getters then fail, so these
        // names must match the table.
        message.setId(cursor.getLong(cursor.getColumnIndex(PRIMARY_KEY)));
        message.setBackendKey(cursor.getString(cursor.getColumnIndex(Columns.BACKEND_KEY.key)));
        message.setMessageCode(cursor.getString(cursor.getColumnIndex(Columns.MESSAGE_CODE.key)));
        message.setMessage(cursor.getString(cursor.getColumnIndex(Columns.MESSAGE.key)));
        message.setDate(cursor.getString(cursor.getColumnIndex(Columns.DATE.key)));
        // A null params column gives a null list, because Gson returns null for null input.
        List<KeyValueParam> params = GsonUtils.getGson().fromJson(
                cursor.getString(cursor.getColumnIndex(Columns.PARAMS.key)), PARAMS_TYPE);
        message.setParams(params);
        message.setErrorcount(cursor.getInt(cursor.getColumnIndex(Columns.ERRORCOUNT.key)));
        message.setRetrydate(cursor.getLong(cursor.getColumnIndex(Columns.RETRYDATE.key)));
        return message;
    }

    /**
     * A message without a backend is stored for the active backend; a message without an id gets
     * a new row, one with an id replaces its row.
     */
    @Override
    protected ContentValues putIntoContentValues(ContentValues values, LogMessage message) {
        // A negative id means the message has not been stored yet, and leaving the key out lets
        // SQLite assign one. An id of 0 already counts as stored.
        if (message.getId() >= 0) {
            values.put(PRIMARY_KEY, message.getId());
        }
        String backendKey = message.getBackendKey();
        if (backendKey == null) {
            // The backend key is resolved when the message is written, so it stays with the
            // backend that was active then, even after a switch.
            backendKey = BackendManager.getActiveBackend().getKey();
        }
        values.put(Columns.BACKEND_KEY.key, backendKey);
        values.put(Columns.MESSAGE_CODE.key, message.getMessageCode());
        values.put(Columns.MESSAGE.key, message.getMessage());
        values.put(Columns.DATE.key, message.getDate());
        // Written with the same type token used for reading, so the list keeps its shape; a null
        // list is written as the text "null" and reads back as null.
        values.put(Columns.PARAMS.key, GsonUtils.getGson().toJson(message.getParams(), PARAMS_TYPE));
        values.put(Columns.ERRORCOUNT.key, message.getErrorcount());
        values.put(Columns.RETRYDATE.key, message.getRetrydate());
        return values;
    }

    /**
     * @return the active backend's messages that have not failed yet, oldest first
     */
    public List<LogMessage> getLogMessages() {
        // The key is bound as an argument rather than put into the text, so quotes in a key cannot
        // break the statement.
        return query(Columns.ERRORCOUNT.key + " = 0 AND " + Columns.BACKEND_KEY.key + " = ?",
                new String[] {BackendManager.getActiveBackend().getKey()});
    }

    /**
     * @return the active backend's messages that failed before and are due for another try
     */
    public List<LogMessage> getLogMessagesWithErrorcount() {
        // Compares retrydate, in milliseconds, with now: a message with retrydate 5000 is returned
        // once the clock passes 5000 ms and not before.
        return query(Columns.ERRORCOUNT.key + " > 0 AND " + Columns.RETRYDATE.key + " <= ? AND "
                        + Columns.BACKEND_KEY.key + " = ?",
                new String[] {String.valueOf(System.currentTimeMillis()), BackendManager.getActiveBackend().getKey()});
    }

    /**
     * Deletes the messages that failed at least maxErrorcount times.
     *
     * @return number of rows deleted
     */
    public int deleteLogMessages(int maxErrorcount) {
        // Covers all backends, not only the active one. With maxErrorcount 3, every row with an
        // errorcount of 3 or more is deleted.
        return mDatabase.delete(TABLE_NAME, Columns.ERRORCOUNT.key + " >= ?",
                new String[] {String.valueOf(maxErrorcount)});
    }

    private List<LogMessage> query(String selection, String[] selectionArgs) {
        List<LogMessage> result = new ArrayList<>();
        // A null column array reads every column, and ordering by the primary key gives ascending
        // ids.
        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, PRIMARY_KEY);
        try {
            while (cursor.moveToNext()) {
                result.add(getObjectFromCursor(cursor));
            }
        } finally {
            // Closing in finally frees the cursor even when mapping a row throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Enum with the table constants.
     */
    public enum Columns {
        /**
         * The primary key column is not listed here; its name is PRIMARY_KEY.
         */
        BACKEND_KEY("backend_key"),
        MESSAGE_CODE("message_code"),
        MESSAGE("message"),
        DATE("date"),
        PARAMS("params"),
        ERRORCOUNT("errorcount"),
        RETRYDATE("retrydate");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
