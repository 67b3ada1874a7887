/*
 * Stores holiday dates in the holidays table through SQLitePeer, one row per Date, keeping the
 * date as epoch milliseconds in the holidays column. Reading and writing are inverses, so a Date
 * written and read back keeps its millisecond value; the holidays_id key column is reported to the
 * base class but never read into the Date.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;

import java.util.Date;

public class HolidayPeer extends SQLitePeer<Date> {
    public static final String TABLE_NAME = "holidays";
    public static final String PRIMARY_KEY = "holidays_id";

    protected int mSemesterType;

    public HolidayPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Date getObjectFromCursor(Cursor cursor) {
        long time = cursor.getLong(cursor.getColumnIndex(Columns.HOLIDAYS.key));
        return new Date(time);
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, Date object) {
        values.put(Columns.HOLIDAYS.key, object.getTime());
        return values;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Enum with the table constant.
     */
    public enum Columns {
        /**
         * The only mapped column; its key is the stored column name.
         */
        HOLIDAYS("holidays");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
