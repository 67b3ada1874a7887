/*
 * Maps BaseLocation objects to rows of the location table for the NextSqlitePeer base class, which
 * calls these overrides to learn the table, key column and column list, to build WHERE clauses and
 * to convert between rows and objects. Each write tags the row with the key of the backend active
 * at that moment. The constraint override filters on the active backend's key, so locations saved
 * under one backend are left out while another is active. Rows are keyed by the location's string
 * id, and the time column lets the history be read newest first.
 */
package de.rendavia.mticket.peer.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.peer.NextSqlitePeer;
import de.rendavia.mticket.peer.SQLiteUtils;

import java.util.List;

public class LocationPeer extends NextSqlitePeer<BaseLocation> {
    public static final String TABLE_NAME = "location";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_REGION = "region";
    public static final String COLUMN_COMPLETE_NAME = "complete_name";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_BACKEND = "backend";

    private static final String TAG = LocationPeer.class.getSimpleName();


    /**
     * Column list handed to the base class through getAllColumns; a new table column also needs
     * matching entries in addItemValues and createItem to be written and read back.
     */
    private static final String[] COLS_ALL = new String[]{
            COLUMN_ID,
            COLUMN_TYPE,
            COLUMN_NAME,
            COLUMN_REGION,
            COLUMN_COMPLETE_NAME,
            COLUMN_LAT,
            COLUMN_LON,
            COLUMN_TIME,
            COLUMN_BACKEND,
    };

    public LocationPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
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

    /**
     * No extra values are added here because addItemValues already writes the backend column.
     */
    @Override
    protected void addConstraints(ContentValues values) {
    }

    /**
     * Appends the constraint for all objects this Peer is responsible for (the active backend) to the
     * WHERE clause of a database query.
     *
     * @param queryBuilder {@link StringBuilder} containing the whole WHERE statement that you can append the condition to, not including the 'WHERE' string
     * @return selectionArgs for the SQLiteDb query
     */
    @Override
    protected String[] appendConstraints(StringBuilder queryBuilder) {
        // The active backend is read on every call, so switching backends changes which rows later
        // queries see. The condition is joined with AND to whatever the builder already holds, and
        // the one returned argument binds the backend key to its single placeholder.
        String backend = BackendManager.getActiveBackend().getKey();

        String[] selectionArgs = new String[1];
        selectionArgs[0] = backend;
        appendAnd(queryBuilder).append(COLUMN_BACKEND).append(" = ?");
        return selectionArgs;
    }

    /**
     * Writes one placeholder per entity and returns the ids in list order, so the nth placeholder
     * binds the nth entity's id; for three locations this gives three placeholders and the
     * arguments [id0, id1, id2].
     */
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder queryBuilder, @NonNull List<BaseLocation> entityList) {
        int listSize = entityList.size();
        SQLiteUtils.appendPlaceholderList(queryBuilder, listSize);

        String[] selectionArgs = new String[listSize];
        for (int i = 0; i < listSize; i++) {
            selectionArgs[i] = entityList.get(i).getId();
        }
        return selectionArgs;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLS_ALL;
    }

    /**
     * Returns stored locations ordered by the time column, largest value first.
     */
    public List<BaseLocation> queryHistory() {
        return this.queryAll(null, true, COLUMN_TIME + " DESC");
    }

    @Override
    protected void addItemValues(ContentValues values, BaseLocation entity) {
        values.put(COLUMN_ID, entity.getId());
        values.put(COLUMN_TYPE, entity.getType());
        values.put(COLUMN_NAME, entity.getName());
        values.put(COLUMN_REGION, entity.getRegion());
        values.put(COLUMN_COMPLETE_NAME, entity.getCompleteName());
        values.put(COLUMN_LAT, entity.getLatitude());
        values.put(COLUMN_LON, entity.getLongitude());
        values.put(COLUMN_TIME, entity.getTime());
        // The backend key comes from global state rather than from the entity, so the stored value
        // is whichever backend is active at write time.
        values.put(COLUMN_BACKEND, BackendManager.getActiveBackend().getKey());
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder queryBuilder, BaseLocation entity) {
        // A single placeholder bound to the entity's id, matching the id primary key column.
        queryBuilder.append("?");
        return new String[]{entity.getId()};
    }

    @Override
    protected BaseLocation createItem(Cursor cursor) {
        // Latitude and longitude are read back as floats, and the time is set afterwards because
        // the constructor does not take it.
        BaseLocation item = new BaseLocation(
                cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)),
                cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndex(COLUMN_REGION)),
                cursor.getString(cursor.getColumnIndex(COLUMN_COMPLETE_NAME)),
                cursor.getFloat(cursor.getColumnIndex(COLUMN_LAT)),
                cursor.getFloat(cursor.getColumnIndex(COLUMN_LON))
        );
        item.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
        return item;
    }
}
