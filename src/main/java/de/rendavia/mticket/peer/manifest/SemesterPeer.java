/*
 * Reads and writes academic semesters in the semester table through SQLitePeer, each row holding a
 * name, a type number and begin and end values stored as longs. getSemesters returns either all
 * semesters or only those of one type. putIntoContentValues writes the primary key only when the
 * object carries a non-negative id.
 */
package de.rendavia.mticket.peer.manifest;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.manifest.Semester;

import java.util.ArrayList;
import java.util.List;

public class SemesterPeer extends SQLitePeer<Semester> {
    public static final String TABLE_NAME = "semester";
    public static final String PRIMARY_KEY = "semester_id";

    private static final String TAG = SemesterPeer.class.getSimpleName();
    /**
     * A type of 0 means no filter in getSemesters.
     */
    private static final int TYPE_NONE = 0;

    public SemesterPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * With type 0 the selection and arguments stay null, so every row is returned; any other type
     * keeps only rows whose semester_type equals it. The enum name SEMESTER_TYPE matches the
     * semester_type column because SQLite compares identifiers case-insensitively. The list is
     * returned from inside try, and finally closes the cursor after the loop.
     */
    public List<Semester> getSemesters(int type) {
        Cursor c = null;
        String selection = null;
        String[] selectionArgs = null;
        if(type != TYPE_NONE) {
            selection = Columns.SEMESTER_TYPE + " = ?";
            selectionArgs = new String[] {String.valueOf(type)};
        }

        try {
            c = this.mDatabase.query(SemesterPeer.TABLE_NAME, null, selection, selectionArgs, null, null, null);
            List<Semester> result = new ArrayList<>();
            while(c.moveToNext()) {
                result.add(this.getObjectFromCursor(c));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @Override
    protected Semester getObjectFromCursor(Cursor cursor) {
        Semester result = new Semester();
        result.setId(cursor.getInt(cursor.getColumnIndex(getPrimaryKeyName())));
        result.setSemesterType(cursor.getInt(cursor.getColumnIndex(Columns.SEMESTER_TYPE.key)));
        result.setName(cursor.getString(cursor.getColumnIndex(Columns.NAME.key)));
        result.setBegin(cursor.getLong(cursor.getColumnIndex(Columns.BEGIN.key)));
        result.setEnd(cursor.getLong(cursor.getColumnIndex(Columns.END.key)));
        return result;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, Semester object) {
        values.put(Columns.NAME.key, object.getName());
        values.put(Columns.SEMESTER_TYPE.key, object.getSemesterType());
        values.put(Columns.BEGIN.key, object.getBegin());
        values.put(Columns.END.key, object.getEnd());
        // A negative id leaves semester_id out of the values, so the row's key is not taken from
        // the object; an id of 0 or more is written as given.
        if (object.getId() >= 0) {
            values.put(PRIMARY_KEY, object.getId());
        }
        return values;
    }

    /**
     * Enum with the table constants.
     */
    public enum Columns {
        NAME("name"),
        SEMESTER_TYPE("semester_type"),
        BEGIN("begin"),
        END("end");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
