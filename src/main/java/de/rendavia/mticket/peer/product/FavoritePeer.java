/*
 * Stores favorites in the favorite SQLite table for the sortable peer base class, turning each row
 * into a BaseFavorite and back. The overridden hooks serve that base class: putIntoContentValues
 * flattens an object into a row, getObjectFromCursor rebuilds one from the current cursor row, and
 * getOrderColumnName with getMaxOrderValue name the sort column and give its current top value.
 * Every query except the lookup by id is limited to rows whose backend key equals the key of
 * BackendManager's active backend, so results follow whichever backend is active at call time.
 * Callers tell listeners about edits through notifyChanges, which sends ACTION_CHANGE as a local
 * broadcast.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeerSortable;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.ticket.action.TicketAction;

import java.util.ArrayList;

public class FavoritePeer extends SQLitePeerSortable<BaseFavorite> {

    private static final String TAG = "FavoritePeer";

    public static final String TABLE_NAME = "favorite";

    /**
     * The favorite_id column serves as the key for lookups by id and is the only column
     * existsFavoriteName selects.
     */
    public static final String PRIMARY_KEY = Columns.FAVORITE_ID.key;

    /**
     * Built from the fully qualified class name plus ".CHANGE", so it differs from the action of
     * any other peer built the same way; receivers must register for this exact string.
     */
    public static final String ACTION_CHANGE = FavoritePeer.class.getName() + ".CHANGE";

    /**
     * Each constant's key is the literal SQL column name used in every selection, cursor read and
     * ContentValues put of this class.
     */
    public enum Columns {

        FAVORITE_ID("favorite_id"),
        BACKEND_KEY("backend_key"),
        FAVORITE_ORDER("favorite_order"),
        FAVORITE_NAME("favorite_name"),
        /**
         * Neither getObjectFromCursor nor putIntoContentValues reads or writes this column.
         */
        FAVORITE_PRODUCT_ID_OLD("favorite_product_id"),
        FAVORITE_PRODUCT_IDENTIFIER("favorite_product_identifier"),
        PRODUCT_REF("product_ref"),
        PRODUCT_PATH("product_path"),
        /**
         * Still read in getObjectFromCursor and written in putIntoContentValues, so the column
         * must keep existing in the table.
         */
        @Deprecated
        FAVORITE_FIELD_VALUES("favorite_field_values"),
        FAVORITE_FIELD_SUMMARY("favorite_field_summary"),
        /**
         * Holds only the action string of the ticket action, so SQL can filter on it, as
         * deleteFavoritesNotMatchingAProduct does, without parsing the JSON in NEXT_ACTION.
         */
        NEXT_ACTION_TYPE("next_action_type"),
        NEXT_ACTION("next_action"),
        ;

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    public FavoritePeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Reaches only receivers in the same process; no method here calls it, so code that changes
     * favorites has to call it itself.
     */
    public static void notifyChanges(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CHANGE));
    }

    /**
     * Removes active-backend favorites whose serialized product identifier is absent from
     * product.product_identifier, but keeps those whose next action type is
     * PRODUCT_EXTERNAL_CREATE_FAVORITE. Matching is an exact text comparison, so both tables must
     * hold the identifier in the same serialized form. In SQL a NULL next_action_type makes the !=
     * test NULL rather than true, so such rows are kept as well.
     */
    public int deleteFavoritesNotMatchingAProduct() {
        int deletedItems = 0;
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + Columns.BACKEND_KEY.key + " = ? AND " + Columns.FAVORITE_PRODUCT_IDENTIFIER.key
                + " NOT IN (SELECT " + "product_identifier" + " FROM " + "product" + ") AND " + Columns.NEXT_ACTION_TYPE.key + " != ?";

        // The arguments bind in order: the backend key to the first placeholder, the action type
        // to the one after !=.
        String[] selectionArgs = new String[]{
                BackendManager.getActiveBackend().getKey(), "PRODUCT_EXTERNAL_CREATE_FAVORITE"};

        Cursor cursor = null;
        try {
            // the statement of a raw query only runs once the cursor is read
            cursor = mDatabase.rawQuery(query, selectionArgs);
            deletedItems = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deletedItems;
    }

    /**
     * Only presence matters, so just the key column is fetched; a row with the same name under
     * another backend does not count.
     */
    public boolean existsFavoriteName(String name) {
        boolean exists = false;

        String query = getPrimaryKeyName();
        String selection = Columns.FAVORITE_NAME.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] selectionArgs = new String[]{
                name,
                BackendManager.getActiveBackend().getKey()
        };

        Cursor cursor = null;
        try {
            cursor = mDatabase.query(getTableName(), new String[]{query}, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                exists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    public BaseFavorite getFavoriteById(long favoriteID) {
        // The id is a long, so concatenating it gives a plain number literal. No backend filter
        // applies here, so a favorite of any backend is found; the limit "1" reads at most one
        // row, and null is returned when none matches.
        String selection = Columns.FAVORITE_ID.key + " == " + favoriteID;
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_NAME, null, selection, null, null, null, null, "1");
            if (cursor.moveToFirst()) {
                // The finally block still runs after this return, closing the cursor only once the
                // row has been copied into the object.
                return getObjectFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public ArrayList<BaseFavorite> getFavorites() {
        Cursor cursor = null;
        try {
            String selection = Columns.BACKEND_KEY.key + " = ?";
            String[] selectionArgs = new String[]{
                    BackendManager.getActiveBackend().getKey()
            };
            // Rows come back in ascending favorite_order; when the active backend has no favorites
            // the list is empty, not null.
            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, Columns.FAVORITE_ORDER.key + " ASC");

            ArrayList<BaseFavorite> favoriteList = new ArrayList<>();

            // read all rows
            while (cursor.moveToNext()) {
                favoriteList.add(getObjectFromCursor(cursor));
            }
            return favoriteList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected int getMaxOrderValue() {
        // MAX is taken over the active backend's rows only, so each backend keeps its own order
        // sequence.
        String query =
                "SELECT MAX(" + getOrderColumnName() + ") AS " + "max_order" + " FROM " + TABLE_NAME + " WHERE " + Columns.BACKEND_KEY.key + " = ?";

        String[] selectionArgs = new String[]{
                BackendManager.getActiveBackend().getKey()};

        Cursor cursor = null;
        try {

            cursor = mDatabase.rawQuery(query, selectionArgs);
            // An aggregate without GROUP BY always yields one row; with no matching rows MAX is
            // NULL, which getInt on an SQLite cursor reads as 0, so the -1 below is returned only
            // if no row comes back at all.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("max_order");
                return cursor.getInt(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    @Override
    protected String getOrderColumnName() {
        return Columns.FAVORITE_ORDER.key;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @Override
    protected BaseFavorite getObjectFromCursor(Cursor cursor) {
        BaseFavorite baseFavorite = new BaseFavorite();
        // Columns are looked up by name, so the column order of the SELECT does not matter; the
        // order value is not copied into the object.
        baseFavorite.setFavoriteId(cursor.getInt(cursor.getColumnIndex(getPrimaryKeyName())));
        baseFavorite.setBackendKey(cursor.getString(cursor.getColumnIndex(Columns.BACKEND_KEY.key)));
        baseFavorite.setFavoriteName(cursor.getString(cursor.getColumnIndex(Columns.FAVORITE_NAME.key)));

        String serializedProductIdentifier = cursor.getString(cursor.getColumnIndex(Columns.FAVORITE_PRODUCT_IDENTIFIER.key));
        // Gson yields null for a NULL column and for stored "null" text, so a missing identifier
        // comes back as null.
        baseFavorite.setProductIdentifier(GsonUtils.getGson().fromJson(serializedProductIdentifier, ProductIdentifier.class));

        baseFavorite.setProductRef(cursor.getString(cursor.getColumnIndex(Columns.PRODUCT_REF.key)));
        baseFavorite.setProductPath(cursor.getString(cursor.getColumnIndex(Columns.PRODUCT_PATH.key)));

        baseFavorite.setFavoriteJsonFields(cursor.getString(cursor.getColumnIndex(Columns.FAVORITE_FIELD_VALUES.key)));
        baseFavorite.setFavoriteJsonFieldSummary(cursor.getString(cursor.getColumnIndex(Columns.FAVORITE_FIELD_SUMMARY.key)));

        String nextAction = cursor.getString(cursor.getColumnIndex(Columns.NEXT_ACTION.key));
        baseFavorite.setTicketAction(GsonUtils.getGson().fromJson(nextAction, TicketAction.class));

        return baseFavorite;
    }

    @Override
    protected String getPrimaryKeyValue(BaseFavorite baseFavorite) {
        // A null object maps to "-1", the same negative value putIntoContentValues treats as
        // having no id.
        return baseFavorite != null ? String.valueOf(baseFavorite.getFavoriteId()) : "-1";
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues cv, BaseFavorite baseFavorite) {
        // A negative id leaves the key out of the row, so no explicit id is written; 0 counts as a
        // real id and is written.
        if (baseFavorite.getFavoriteId() >= 0) {
            cv.put(PRIMARY_KEY, baseFavorite.getFavoriteId());
        }
        cv.put(Columns.BACKEND_KEY.key, baseFavorite.getBackendKey());
        cv.put(Columns.FAVORITE_NAME.key, baseFavorite.getFavoriteName());
        // The product identifier must not be null, since it is dereferenced here; the serialized
        // text is what the delete query compares and what getObjectFromCursor parses back.
        cv.put(Columns.FAVORITE_PRODUCT_IDENTIFIER.key, baseFavorite.getProductIdentifier().getSerializedJsonString());
        cv.put(Columns.PRODUCT_REF.key, baseFavorite.getProductRef());
        cv.put(Columns.PRODUCT_PATH.key, baseFavorite.getProductPath());
        cv.put(Columns.FAVORITE_FIELD_VALUES.key, baseFavorite.getFavoriteJsonFields());
        cv.put(Columns.FAVORITE_FIELD_SUMMARY.key, baseFavorite.getFavoriteJsonFieldSummary());

        String actionType = null;
        if (baseFavorite.getTicketAction() != null) {
            actionType = baseFavorite.getTicketAction().getAction();
        }

        // Save type separately for easier know-how for queries.
        cv.put(Columns.NEXT_ACTION_TYPE.key, actionType);

        // Gson writes a null action as the text "null", which reads back as null, while
        // NEXT_ACTION_TYPE above stays SQL NULL.
        String nextAction = GsonUtils.getGson().toJson(baseFavorite.getTicketAction());
        cv.put(Columns.NEXT_ACTION.key, nextAction);
        return cv;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
