/*
 * Generic base for table access that builds selections from primary keys plus optional subclass
 * constraints. It runs queries, inserts, deletes and whole-list replacement through a
 * DatabaseProvider. Subclasses supply the table, the columns, the row mapping and the way keys and
 * constraints are written into the SQL. They return placeholder arguments, which the base joins in
 * text order with concatArgs. Every write adds the constraint values, and replaceList deletes and
 * reinserts inside one transaction, so a failure leaves the old rows in place.
 */
package de.rendavia.mticket.peer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the table peers: subclasses map items to rows and may restrict every query and write
 * to their own rows (e.g. those of one backend) through the constraint hooks.
 *
 * @param <T> type of the stored items
 */
public abstract class NextSqlitePeer<T> {

    private final Context mContext;
    private final DatabaseProvider mDatabaseProvider;

    public NextSqlitePeer(Context context) {
        // Uses the shared provider for the context; the second constructor lets a caller pass
        // another one.
        this(context, DatabaseProvider.getInstance(context));
    }

    public NextSqlitePeer(Context context, DatabaseProvider databaseProvider) {
        mContext = context;
        mDatabaseProvider = databaseProvider;
    }

    @NonNull
    protected abstract String getTableName();

    @NonNull
    protected abstract String getPrimaryKeyColumn();

    /**
     * @return the columns read by {@link #createItem(Cursor)}
     */
    @NonNull
    protected abstract String[] getAllColumns();

    protected abstract T createItem(Cursor cursor);

    /**
     * Fills the columns of one item. It runs before addConstraints, so a constraint value for the
     * same column overwrites the item's value.
     */
    protected abstract void addItemValues(ContentValues values, T item);

    /**
     * Adds the values every written row of this peer carries.
     */
    protected abstract void addConstraints(ContentValues values);

    /**
     * Appends the condition restricting queries to this peer's rows.
     *
     * @return the selection arguments of the appended condition, or null
     */
    protected abstract String[] appendConstraints(StringBuilder builder);

    /**
     * Appends the primary key value of the item, inline or as placeholder.
     *
     * @return the selection arguments of the appended value, or null
     */
    protected abstract String[] appendPrimaryKeyValue(StringBuilder builder, T item);

    /**
     * Appends the comma-separated primary keys of the items, inline or as placeholders.
     *
     * @return the selection arguments of the appended list, or null
     */
    protected abstract String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List<T> items);

    /**
     * Called after an insert with the row id the database gave the item.
     */
    protected void insertedId(@NonNull T item, long id) {
    }

    public Context getContext() {
        return mContext;
    }

    public DatabaseProvider getDatabaseProvider() {
        return mDatabaseProvider;
    }

    /**
     * Appends " AND " unless the builder is empty.
     */
    protected StringBuilder appendAnd(StringBuilder builder) {
        // Lets a constraint follow a key list or stand alone: an empty builder gets just the
        // condition, otherwise the result is "key IN (...) AND condition".
        if (builder.length() > 0) {
            builder.append(" AND ");
        }
        return builder;
    }

    /**
     * @return both argument arrays in order; null when both are null
     */
    public static String[] concatArgs(String[] first, String[] second) {
        // Returns one input array itself, not a copy, when the other is null. ["a"] and ["b","c"]
        // give ["a","b","c"], and the order must match the placeholders in the text.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Builds the selection for the given items (all rows if null) and, if constrained, this peer's
     * rows only. The arguments end up in args[0].
     */
    private String buildSelection(@Nullable List<T> items, boolean constrained, String[][] args) {
        StringBuilder builder = new StringBuilder();
        String[] selectionArgs = null;
        if (items != null) {
            // The key list comes first in the text, so its arguments must also come first.
            builder.append(getPrimaryKeyColumn()).append(" IN (");
            selectionArgs = appendPrimaryKeyList(builder, items);
            builder.append(")");
        }
        if (constrained) {
            // Constraint arguments follow the key arguments, matching the order of their
            // placeholders.
            selectionArgs = concatArgs(selectionArgs, appendConstraints(builder));
        }
        // Java has no out parameters, so the arguments go back through the one-slot array.
        args[0] = selectionArgs;
        // An empty builder, with no items and no or an empty constraint, gives null, which selects
        // every row.
        return builder.length() > 0 ? builder.toString() : null;
    }

    /**
     * Queries the stored rows of the given items, or all rows if items is null.
     *
     * @param constrained whether only this peer's rows are read
     * @param orderBy     ORDER BY clause, or null
     */
    @NonNull
    public List<T> queryAll(@Nullable List<T> items, boolean constrained, @Nullable String orderBy) {
        // An empty list means no items and so no rows, unlike null, which means all rows;
        // returning early also skips the database.
        if (items != null && items.isEmpty()) {
            return new ArrayList<>();
        }
        String[][] args = new String[1][];
        String selection = buildSelection(items, constrained, args);
        return queryList(selection, args[0], orderBy);
    }

    @NonNull
    public List<T> queryList(@Nullable String selection, @Nullable String[] selectionArgs, @Nullable String orderBy) {
        List<T> result = new ArrayList<>();
        // Queries use the readable database, and the cursor is closed in finally even if
        // createItem throws.
        SQLiteDatabase db = mDatabaseProvider.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only getAllColumns are read, so createItem must not use any other column.
            cursor = db.query(getTableName(), getAllColumns(), selection, selectionArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                result.add(createItem(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts the item, replacing a row with the same primary key.
     *
     * @return the row id, or -1 on failure
     */
    public long insert(T item) {
        return insert(mDatabaseProvider.getWritableDatabase(), item);
    }

    private long insert(SQLiteDatabase db, T item) {
        ContentValues values = new ContentValues();
        addItemValues(values, item);
        addConstraints(values);
        // CONFLICT_REPLACE deletes a row that clashes on the key or another unique column and then
        // inserts the new one; -1 signals failure.
        long id = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1) {
            // insertedId runs only on success, so a subclass can copy a generated key into the
            // item.
            insertedId(item, id);
        }
        return id;
    }

    public void insertAll(List<T> items) {
        SQLiteDatabase db = mDatabaseProvider.getWritableDatabase();
        // One transaction covers every item. An exception that escapes skips
        // setTransactionSuccessful, so endTransaction rolls all inserts back. An insert returning
        // -1 does not throw, so that row is simply missing after the commit.
        db.beginTransaction();
        try {
            for (T item : items) {
                insert(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the item's row among this peer's rows.
     *
     * @return number of rows deleted
     */
    public int delete(T item) {
        // Always constrained, unlike deleteAll, so an item cannot remove another peer's row that
        // has the same key.
        StringBuilder builder = new StringBuilder();
        builder.append(getPrimaryKeyColumn()).append(" = ");
        String[] args = appendPrimaryKeyValue(builder, item);
        // Key arguments come first and constraint arguments after them, matching the text "key =
        // ... AND condition".
        args = concatArgs(args, appendConstraints(builder));
        return mDatabaseProvider.getWritableDatabase().delete(getTableName(), builder.toString(), args);
    }

    /**
     * Deletes the rows of the given items, or all rows if items is null.
     *
     * @param constrained whether only this peer's rows are deleted
     * @return number of rows deleted
     */
    public int deleteAll(@Nullable List<T> items, boolean constrained) {
        // An empty list deletes nothing and returns 0, while null with constrained set to false
        // deletes every row of the table.
        if (items != null && items.isEmpty()) {
            return 0;
        }
        String[][] args = new String[1][];
        String selection = buildSelection(items, constrained, args);
        // A null selection deletes every row of the table.
        return mDatabaseProvider.getWritableDatabase().delete(getTableName(), selection, args[0]);
    }

    /**
     * Replaces this peer's rows by the given items; null stores none.
     */
    public void replaceList(@Nullable List<T> items) {
        SQLiteDatabase db = mDatabaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            String[][] args = new String[1][];
            // Deletes only this peer's rows (constrained, no item list), so rows under other
            // constraints in the same table stay.
            db.delete(getTableName(), buildSelection(null, true, args), args[0]);
            if (items != null) {
                for (T item : items) {
                    insert(db, item);
                }
            }
            // Marked successful only after every insert; an exception before this rolls the delete
            // back too, leaving the old rows.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
