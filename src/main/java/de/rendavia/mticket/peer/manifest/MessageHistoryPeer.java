/*
 * Keeps per-message display state in the message_history table: when a message was last shown or
 * cancelled, in which session, and whether it should never be shown again. History rows share
 * their id with rows of the message table. MessagePeer.query calls fillMessageHistory to attach
 * the matching history to each message it loads, and deleteObsoleteMessageHistory drops history
 * whose message is gone.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageHistory;

import java.util.Date;
import java.util.List;

public class MessageHistoryPeer extends SQLitePeer<MessageHistory> {
    public static final String TABLE_NAME = "message_history";
    public static final String PRIMARY_KEY = "id";

    private static final String TAG = MessageHistoryPeer.class.getSimpleName();

    public MessageHistoryPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Deletes all MessageHistory instances for which no corresponding entry in message table exists anymore.
     *
     * @return row count reported by the cursor of the statement
     */
    public int deleteObsoleteMessageHistory() {
        Cursor c = null;

        StringBuilder sb = new StringBuilder();
        // Builds DELETE ... WHERE id NOT IN (SELECT id FROM message). The enum constants are
        // appended by name, and SQLite matches identifiers case-insensitively, so ID resolves to
        // the id column.
        sb.append("DELETE FROM " + TABLE_NAME + " WHERE ");
        sb.append(Columns.ID).append(" NOT IN (SELECT ").append(MessagePeer.Columns.ID).append(" FROM ").append(MessagePeer.TABLE_NAME).append(")");

        try {
            // The statement runs through rawQuery, and the finally block closes the cursor even if
            // getCount throws.
            c = this.mDatabase.rawQuery(sb.toString(), null);
            return c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs one query per message, keyed by the message id. If several rows matched, each would be
     * set in turn and the last kept; a message without a row keeps whatever history it already
     * had. A null list returns at once.
     */
    public void fillMessageHistory(List<Message> result) {
        if (result == null) {
            return;
        }
        String selection = Columns.ID.key + " = ?";
        String[] selectionArgs;
        Cursor c;
        for (Message message : result) {
            selectionArgs = new String[] {message.getId()};
            c = this.mDatabase.query(MessageHistoryPeer.TABLE_NAME, null, selection, selectionArgs, null, null, null, null);
            while(c.moveToNext()) {
                MessageHistory messageHistory = this.getObjectFromCursor(c);
                message.setHistory(messageHistory);
            }
            c.close();
        }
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
    protected MessageHistory getObjectFromCursor(Cursor cursor) {
        MessageHistory result = new MessageHistory();
        result.setId(cursor.getString(cursor.getColumnIndex(Columns.ID.key)));
        // Dates are stored as epoch milliseconds; a NULL column leaves the date unset instead of
        // reading 0 and producing the epoch start.
        if (!cursor.isNull(cursor.getColumnIndex(Columns.LAST_SHOWN_DATE.key))) {
            result.setLastShownDate(new Date(cursor.getLong(cursor.getColumnIndex(Columns.LAST_SHOWN_DATE.key))));
        }
        result.setLastShownSessionId(cursor.getString(cursor.getColumnIndex(Columns.LAST_SHOWN_SESSION_ID.key)));

        if (!cursor.isNull(cursor.getColumnIndex(Columns.LAST_CANCEL_DATE.key))) {
            result.setLastCancelDate(new Date(cursor.getLong(cursor.getColumnIndex(Columns.LAST_CANCEL_DATE.key))));
        }
        result.setLastCancelSessionId(cursor.getString(cursor.getColumnIndex(Columns.LAST_CANCEL_SESSION_ID.key)));
        // Stored as 1 or 0; any stored value other than 1 reads as false.
        result.setNeverShowAgain(cursor.getInt(cursor.getColumnIndex(Columns.NEVER_SHOW_AGAIN.key)) == 1);
        return result;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, MessageHistory object) {
        values.put(Columns.ID.key, object.getId());
        // A null date is left out of the values entirely, so that column is not part of the write
        // rather than being set to NULL.
        if (object.getLastShownDate() != null) {
            values.put(Columns.LAST_SHOWN_DATE.key, object.getLastShownDate().getTime());
        }
        values.put(Columns.LAST_SHOWN_SESSION_ID.key, object.getLastShownSessionId());

        if (object.getLastCancelDate() != null) {
            values.put(Columns.LAST_CANCEL_DATE.key, object.getLastCancelDate().getTime());
        }
        values.put(Columns.LAST_CANCEL_SESSION_ID.key, object.getLastCancelSessionId());
        values.put(Columns.NEVER_SHOW_AGAIN.key, object.shouldNeverShowAgain() ? 1 : 0);
        return values;
    }

    /**
     * Enum with the table constants.
     */
    public enum Columns {
        ID("id"),
        LAST_SHOWN_DATE("lastShownDate"),
        LAST_SHOWN_SESSION_ID("lastShownSessionId"),
        LAST_CANCEL_DATE("lastCancelDate"),
        LAST_CANCEL_SESSION_ID("lastCancelSessionId"),
        NEVER_SHOW_AGAIN("neverShowAgain");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
