/*
 * Maps Resource records to rows of the resource table, scoped to one backend through a backend
 * column, keeps one hash per backend in resource_hash, and resolves a resource identifier to a
 * file path under the app's files directory. The protected overrides give NextSqlitePeer the table
 * name, key column, column list and the mapping between rows and Resource objects. The backend
 * passed to the constructor decides what may run: when it is null, appendConstraints adds no
 * backend filter, while addConstraints and the no-argument hash methods throw
 * UnsupportedOperationException. The file lookup does not use that backend but the active one from
 * BackendManager.
 */
package de.rendavia.mticket.peer.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.peer.NextSqlitePeer;
import de.rendavia.mticket.peer.SQLiteUtils;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Persists resource meta-data in the database.
 */
public class ResourcePeer extends NextSqlitePeer<Resource> {
    public static final String TABLE_NAME = "resource";
    public static final String TABLE_NAME_HASH = "resource_hash";
    public static final String COLUMN_IDENTIFIER = "identifier";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_MIMETYPE = "mimetype";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_URL = "url";

    /**
     * Kept out of COLS_ALL and Resource; addConstraints fills it on writes and appendConstraints
     * filters on it.
     */
    public static final String COLUMN_BACKEND = "backend";


    /**
     * Name of the subdirectory under the app's files directory that getResourceRoot returns.
     */
    public static final String PATH_PREFIX = "tick";

    private static final String TAG = "ResourcePeer";

    /**
     * createItem finds these columns by name, so a cursor built from this list must contain all
     * five.
     */
    private static final String[] COLS_ALL = {
            COLUMN_IDENTIFIER,
            COLUMN_HASH,
            COLUMN_MIMETYPE,
            COLUMN_SIZE,
            COLUMN_URL,
    };

    /**
     * May be null, which allows only unfiltered reads; see addConstraints and appendConstraints.
     */
    private String mBackend;


    /**
     * Uses the shared provider from DatabaseProvider.getInstance(context); the other constructor
     * lets a caller pass its own provider.
     */
    public ResourcePeer(@NonNull Context context, String backend) {
        this(context, DatabaseProvider.getInstance(context), backend);
    }

    public ResourcePeer(@NonNull Context context, @NonNull DatabaseProvider provider, String backend) {
        super(context, provider);
        mBackend = backend;
    }

    /**
     * Both no-argument hash methods need a backend and throw UnsupportedOperationException without
     * one instead of querying.
     */
    public String getResourceHash() {
        if (mBackend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }
        return getResourceHash(mBackend);
    }

    public void setResourceHash(@NonNull String hash) {
        if (mBackend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }
        setResourceHash(mBackend, hash);
    }

    /**
     * Static, so it needs no peer. The result is getFilesDir() followed by the separator and
     * "tick", for example "<files dir>/tick".
     */
    public static String getResourceRoot(Context context) {
        return context.getFilesDir() + File.separator + ResourcePeer.PATH_PREFIX;
    }

    /**
     * Returns the hash stored for the given backend, taking the first row if there are several, or
     * null when there is none. The finally block closes the cursor on both the return inside the
     * try and the fall-through.
     */
    public String getResourceHash(String backend) {
        // load table resource_hash
        Cursor cursor = null;
        try {
            // Get all entries for backend
            String[] args = {
                    backend
            };

            SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();

            cursor = db.query(TABLE_NAME_HASH, new String[]{COLUMN_HASH}, COLUMN_BACKEND + " = ?",
                    args, null, null, null, null);


            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public void setResourceHash(@NonNull String backend, @NonNull String hash) {
        // Values are passed as bound parameters, not built into the SQL text; INSERT OR REPLACE
        // replaces a row that conflicts on a unique key instead of failing.
        getDatabaseProvider().getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE_NAME_HASH + " (" + COLUMN_BACKEND + ", " + COLUMN_HASH + ") VALUES (?, ?);",
                new String[]{backend, hash});
    }

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_IDENTIFIER;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLS_ALL;
    }

    @Override
    protected void addItemValues(ContentValues values, Resource item) {
        // The backend column is not set here; addConstraints adds it from mBackend.
        values.put(COLUMN_IDENTIFIER, item.getIdentifier());
        values.put(COLUMN_HASH, item.getHash());
        values.put(COLUMN_MIMETYPE, item.getMimeType());
        values.put(COLUMN_SIZE, item.getSize());
        values.put(COLUMN_URL, item.getUrl());
    }

    @Override
    protected String[] appendPrimaryKeyValue(@NonNull StringBuilder sb, Resource item) {
        // Exactly one placeholder goes into the clause, so the returned array holds exactly one
        // bound value.
        sb.append("?");
        return new String[]{
                item.getIdentifier()
        };
    }

    @Override
    protected Resource createItem(Cursor cursor) {
        // getColumnIndex gives -1 for a column the cursor lacks, so the query must project every
        // column of COLS_ALL; size is read as an int.
        return new Resource(
                cursor.getString(cursor.getColumnIndex(COLUMN_IDENTIFIER)),
                cursor.getString(cursor.getColumnIndex(COLUMN_HASH)),
                cursor.getString(cursor.getColumnIndex(COLUMN_MIMETYPE)),
                cursor.getInt((cursor.getColumnIndex(COLUMN_SIZE))),
                cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
    }

    @Override
    protected void addConstraints(@NonNull ContentValues values) {
        // A peer with no backend would write rows with no owner, so values cannot be built without
        // one.
        if (mBackend == null) {
            throw new UnsupportedOperationException("Only queries allowed when backend == null");
        }
        values.put(COLUMN_BACKEND, mBackend);
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {

        // Returning null adds no clause, so a peer without a backend queries rows of every
        // backend.
        if (mBackend == null) {
            return null;
        }
        appendAnd(sb).append(COLUMN_BACKEND + " = ?");
        return new String[]{mBackend};
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sb, @NonNull List<Resource> items) {
        // The identifiers are in list order, so the i-th placeholder binds to the i-th item; an
        // empty list gives an empty array.
        int length = items.size();
        SQLiteUtils.appendPlaceholderList(sb, length);
        String[] identifiers = new String[length];
        for (int idx = 0; idx < length; idx++) {
            identifiers[idx] = items.get(idx).getIdentifier();
        }
        return identifiers;
    }


    /**
     * Returns null when no row matches or the file is missing, logging the latter; the caller owns
     * the returned stream and must close it.
     */
    public InputStream openResourceByKey(String key) {
        String path = queryResourcePathByKey(key);

        if (path == null) {
            return null;
        }

        try {
            return new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            LogCat.stackTrace(TAG, "openResourceByKey", e);
            return null;
        }
    }

    public String queryResourcePathByKey(String key) {

        // Filters by the active backend from BackendManager, not by mBackend. On a match the path
        // comes from FileUtils.getPathForSha1 with the resource root and the stored hash; with no
        // match the result is null.
        String[] args = new String[]{key, BackendManager.getActiveBackend().getKey()};
        String whereClause = COLUMN_IDENTIFIER + " = ? AND " + COLUMN_BACKEND + " = ?";
        SQLiteDatabase db = getDatabaseProvider().getWritableDatabase();

        Cursor c = null;

        try {
            c = db.query(getTableName(), new String[]{COLUMN_HASH}, whereClause, args,
                    null, null, null, null);

            if (c.moveToFirst()) {
                return FileUtils.getPathForSha1(getResourceRoot(getContext()), c.getString(0));
            } else return null;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
