/*
 * Stores broadcast messages in the message table through SQLitePeer: id, optional from and to
 * bounds as epoch milliseconds, type, interval, title, content, and the action list as JSON. query
 * selects the messages of one type whose bounds include the current time. It then uses
 * MessageHistoryPeer on the same DatabaseProvider to attach each message's display history, so
 * callers receive messages together with their history.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagePeer extends SQLitePeer<Message> {
    public static final String TABLE_NAME = "message";
    public static final String PRIMARY_KEY = "id";

    private static final String TAG = MessagePeer.class.getSimpleName();

    /**
     * Captures the generic type ArrayList<MessageAction>, which erasure would otherwise lose, so
     * Gson can rebuild the action list from its JSON text.
     */
    private static final Type ACTION_LIST_TYPE = new TypeToken<ArrayList<MessageAction>>(){}.getType();

    public MessagePeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Queries the message database for currently valid messages with specific type.
     *
     * @param type Type of messages to return; NULL yields an empty List.
     * @return List of messages fitting to {@code type}, or empty List if no message is found.
     */
    public List<Message> query(String type) {
        List<Message> result = new ArrayList<>();
        if(type == null) {
            return result;
        }
        String[] selectionArgs;
        // A message is current when from is NULL or not after now and to is NULL or not before
        // now. With from=1000 and to=2000 it matches at now=1500 and at both ends, but not at
        // now=2500. The from and to names are quoted because both are SQL keywords.
        long now = ServiceUtils.getCurrentTimestamp();
        selectionArgs = new String[] {type, String.valueOf(now), String.valueOf(now)};
        StringBuilder selection = new StringBuilder(Columns.TYPE.key + " = ? " +
                "AND (" + "\"" + Columns.FROM.key + "\"" + " IS NULL OR " + "\"" + Columns.FROM.key + "\"" + " <= ? ) " +
                "AND (" + "\"" + Columns.TO.key + "\"" + " IS NULL OR " + "\"" + Columns.TO.key + "\"" + " >= ? )");

        Cursor c = null;
        try {
            c = this.mDatabase.query(MessagePeer.TABLE_NAME, null, selection.toString(), selectionArgs, null, null, null, null);
            while(c.moveToNext()) {
                Message message = this.getObjectFromCursor(c);
                result.add(message);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // History is attached only after the cursor is closed, through a peer on the same
        // DatabaseProvider.
        MessageHistoryPeer messageHistoryPeer = new MessageHistoryPeer(this.mDatabaseProvider);
        messageHistoryPeer.fillMessageHistory(result);
        return result;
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
    protected Message getObjectFromCursor(Cursor cursor) {
        Message result = new Message();
        result.setId(cursor.getString(cursor.getColumnIndex(Columns.ID.key)));

        // A NULL bound maps to a null Date, which query treats as open-ended.
        if (!cursor.isNull(cursor.getColumnIndex(Columns.FROM.key))) {
            result.setFrom(new Date(cursor.getLong(cursor.getColumnIndex(Columns.FROM.key))));
        } else {
            result.setFrom(null);
        }

        if ((!cursor.isNull(cursor.getColumnIndex(Columns.TO.key)))) {
            result.setTo(new Date(cursor.getLong(cursor.getColumnIndex(Columns.TO.key))));
        } else {
            result.setTo(null);
        }

        result.setType(cursor.getString(cursor.getColumnIndex(Columns.TYPE.key)));
        result.setInterval(cursor.getString(cursor.getColumnIndex(Columns.INTERVAL.key)));
        result.setTitle(cursor.getString(cursor.getColumnIndex(Columns.TITLE.key)));
        result.setContent(cursor.getString(cursor.getColumnIndex(Columns.CONTENT.key)));
        // The whole action list lives in one JSON string and is parsed back with ACTION_LIST_TYPE.
        String actions = cursor.getString(cursor.getColumnIndex(Columns.ACTIONS.key));
        result.setActions(GsonUtils.getGson().fromJson(actions, ACTION_LIST_TYPE));
        return result;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, Message object) {
        values.put(Columns.ID.key, object.getId());
        if (object.getFrom() != null) {
            // Quoting is needed here because from and to are SQL keywords, while reading looks
            // them up by the bare name. A null bound is left out of the values.
            values.put("\"" + Columns.FROM.key + "\"", object.getFrom().getTime());
        }
        if (object.getTo() != null) {
            values.put("\"" + Columns.TO.key + "\"", object.getTo().getTime());
        }
        values.put(Columns.TYPE.key, object.getType());
        values.put(Columns.INTERVAL.key, object.getInterval());
        values.put(Columns.TITLE.key, object.getTitle());
        values.put(Columns.CONTENT.key, object.getContent());
        String actions = GsonUtils.getGson().toJson(object.getActions());
        values.put(Columns.ACTIONS.key, actions);
        return values;
    }

    /**
     * Enum with the table constants.
     */
    public enum Columns {
        ID("id"),
        FROM("from"),
        TO("to"),
        TYPE("type"),
        INTERVAL("interval"),
        TITLE("title"),
        CONTENT("content"),
        ACTIONS("actions");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
