/*
 * Data access for ticket users stored in the ticketuser table, built on the generic NextSqlitePeer
 * base that calls back into these overrides for table name, key column, column list, row mapping
 * and value writing. Each row written is stamped with the active backend's key, and the constraint
 * hook adds a matching backend_key condition, so rows stay tied to one backend. findMatch scans
 * the stored users for one whose name and birthday agree with a reference user, and queryById
 * reads a single row by its numeric id.
 */
package de.rendavia.mticket.peer.ticketuser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.HashMap;
import java.util.List;

public class TicketUserPeer extends NextSqlitePeer<TicketUser> {

    public static final String TABLE_NAME = "ticketuser";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_BIRTHDAY = "birthday";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_BACKEND_KEY = "backend_key";

    private static final String TAG = "TicketUserPeer";

    /**
     * Only these three keys of a user's data map are compared by findMatch; data and icon play no
     * part in matching.
     */
    private static final String[] MATCH_FIELDS = new String[] {
            COLUMN_FIRST_NAME,
            COLUMN_LAST_NAME,
            COLUMN_BIRTHDAY,
    };

    /**
     * Columns read back for each row; backend_key is written by addConstraints but is not in this
     * list, so it is absent from cursors built from it.
     */
    private static final String[] COLS_ALL = new String[]{
            COLUMN_ID,
            COLUMN_FIRST_NAME,
            COLUMN_LAST_NAME,
            COLUMN_BIRTHDAY,
            COLUMN_DATA,
            COLUMN_ICON,
    };

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_ID;
    }

    /**
     * Writes the ids straight into the SQL as a comma-separated list, e.g. ids 3 and 7 give "3,7",
     * and returns null because there are no bind arguments. The trailing comma is cut off by
     * shortening the builder by one, so the list must not be empty.
     */
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sb,
                                            @NonNull List<TicketUser> items) {
        for (TicketUser item : items) {
            sb.append(item.getId());
            sb.append(",");
        }
        sb.setLength(sb.length() - 1);
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, TicketUser obj) {
        sb.append(obj.getId());
        return null;
    }

    /**
     * Stores the active backend's key with each written row so appendConstraints can later select
     * it again.
     */
    @Override
    protected void addConstraints(ContentValues cv) {
        cv.put(COLUMN_BACKEND_KEY, BackendManager.getActiveBackend().getKey());
    }

    /**
     * Adds a "backend_key = ?" condition and returns the active backend key as its single bind
     * argument, matching that one placeholder.
     */
    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        appendAnd(sb).append(COLUMN_BACKEND_KEY).append(" = ?");
        return new String[]{
                BackendManager.getActiveBackend().getKey()
        };
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLS_ALL;
    }

    /**
     * Returns the first stored user, in queryAll order, whose first name, last name and birthday
     * equal those of the reference; a reference without data returns null rather than matching
     * everything. Example: a reference with first_name and last_name but no birthday matches a
     * stored user with the same names and any birthday.
     */
    public TicketUser findMatch(TicketUser user) {
        HashMap<String, String> userData = user.getData();
        if (userData == null || userData.size() == 0) {
            return null;
        }
        List<TicketUser> users = queryAll(null, true, null);
        for (TicketUser currUser : users) {
            HashMap<String, String> currUserData = currUser.getData();
            boolean foundMatch = true;
            for (String matchField : MATCH_FIELDS) {
                String refValue = userData.get(matchField);
                // fields not set on the reference user are ignored
                if (refValue != null && !refValue.equals(currUserData.get(matchField))) {
                    foundMatch = false;
                    break;
                }
            }
            if (foundMatch) {
                return currUser;
            }
        }
        return null;
    }

    public TicketUserPeer(Context context, DatabaseProvider dbProvider) {
        super(context, dbProvider);
    }

    /**
     * Looks up one row by putting the number straight into the selection, with no backend_key
     * condition; returns null when no row has that id. The cursor is closed in finally even if
     * createItem throws.
     */
    public TicketUser queryById(long ticketUserId) {
        SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, COLS_ALL, COLUMN_ID + " = " + ticketUserId, null, null,
                              null, null);
            if (cursor.moveToFirst()) {
                return createItem(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void addItemValues(ContentValues cv, TicketUser item) {
        item.putInto(cv);
    }

    @Override
    protected TicketUser createItem(Cursor cursor) {
        return TicketUser.fromCursor(cursor);
    }
}
