/*
 * Stores InvocationEvent records in the invocation table through the NextSqlitePeer hooks, with no
 * backend or other row filter. Writing delegates to InvocationEvent.putInto and reading to
 * InvocationEvent.fromCursor, which picks the event class from the type column. limitEntries trims
 * the table to the rows with the highest ids.
 */
package de.rendavia.mticket.peer.invocation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.List;

/**
 * Lets you create invocations from data in the SQL database.
 *
 */
public class InvocationPeer extends NextSqlitePeer<InvocationEvent> {
    private static final String TAG = "InvocationPeer";

    public static final String TABLE_NAME = "invocation";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_TYPE = "type";  // like TYPE_PRODUCT or something
    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_METHOD = "method";
    public static final String COLUMN_EXCEPTION = "exception";
    public static final String COLUMN_ARGS = "args";
    public static final String COLUMN_RESULT = "result";

    /**
     * Kept as a string because it is concatenated straight into the SQL of limitEntries.
     */
    private static final String MAX_ENTRY_COUNT = "25";
    /**
     * The projection must include COLUMN_TYPE, since fromCursor switches on it before building the
     * event.
     */
    private static final String[] COLS_ALL = { COLUMN_ID, COLUMN_TIME, COLUMN_KIND, COLUMN_METHOD, COLUMN_TYPE,
            COLUMN_ARGS, COLUMN_RESULT, COLUMN_EXCEPTION };

    public InvocationPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected void addConstraints(ContentValues values) {
        // There are no constraints
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        return null;  // We have no constraints...
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder whereBuilder, @NonNull List<InvocationEvent> items) {
        // Builds a comma-separated id list, e.g. "4,9" for events with ids 4 and 9, trimming the
        // final comma; numeric ids need no bind arguments.
        for (InvocationEvent item: items) {
            whereBuilder.append(item.getId());
            whereBuilder.append(",");
        }
        whereBuilder.setLength(whereBuilder.length() - 1);

        return null;  // no arguments required
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLS_ALL;
    }

    /**
     * Deletes every row whose id is not among the 25 highest and returns the number of deleted
     * rows; with ids 1 to 30 present, rows 1 to 5 go and the result is 5. With 25 or fewer rows
     * nothing is deleted and it returns 0.
     */
    public int limitEntries() {
        final SQLiteDatabase database = getDatabaseProvider().getWritableDatabase();
        return database.delete(TABLE_NAME,
                COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NAME
                + " ORDER BY " + COLUMN_ID  + " DESC LIMIT " + MAX_ENTRY_COUNT + ")"
                , null);
    }

    @Override
    protected void addItemValues(ContentValues values, InvocationEvent item) {
        item.putInto(values);
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder whereBuilder, InvocationEvent item) {
        whereBuilder.append(item.getId());

        return null;  // no arguments required
    }

    @Override
    protected InvocationEvent createItem(Cursor cursor) {
        return InvocationEvent.fromCursor(cursor);
    }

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

}
