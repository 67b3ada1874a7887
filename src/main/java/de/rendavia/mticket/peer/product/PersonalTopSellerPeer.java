/*
 * Stores personal top sellers in the personal_top_seller SQLite table for the sortable peer base
 * class, turning each row into a BasePersonalTopSeller and back. putIntoContentValues flattens an
 * object, serializing the product identifier, the CartProduct parameters and the ticket action to
 * JSON, and getObjectFromCursor parses those columns back. Lookups find one entry by parameter
 * hash, by serialized product identifier or by id, and lists return all entries by sort order or
 * the three heaviest by weight. Every query except the lookup by id is limited to the active
 * backend's rows, and notifyChanges sends ACTION_CHANGE as a local broadcast for listeners.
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
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.ticket.action.TicketAction;

import java.util.ArrayList;

public class PersonalTopSellerPeer extends SQLitePeerSortable<BasePersonalTopSeller> {

    private static final String TAG = "PersonalTopSellerPeer";

    public static final String TABLE_NAME = "personal_top_seller";

    public static final String PRIMARY_KEY = Columns.PERSONAL_TOP_SELLER_ID.key;

    /**
     * Built from the fully qualified class name plus ".CHANGE", so receivers for favorites do not
     * receive it and vice versa.
     */
    public static final String ACTION_CHANGE = PersonalTopSellerPeer.class.getName() + ".CHANGE";

    /**
     * Each constant's key is the literal SQL column name used by the selections, cursor reads and
     * ContentValues puts below.
     */
    public enum Columns {

        PERSONAL_TOP_SELLER_ID("personal_top_seller_id"),
        BACKEND_KEY("backend_key"),
        CUSTOMER_CODE("customer_code"),
        PERSONAL_TOP_SELLER_ORDER("personal_top_seller_order"),
        PERSONAL_TOP_SELLER_NAME("personal_top_seller_name"),
        PERSONAL_TOP_SELLER_TICKET_DESCRIPTION("personal_top_seller_ticket_description"),
        PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER("personal_top_seller_product_identifier"),
        PERSONAL_TOP_SELLER_PARAMETERS("personal_top_seller_parameters"),
        /**
         * Stored beside the serialized parameters so an entry can be found by
         * getPersonalTopSellerByHash without comparing the whole parameter JSON.
         */
        PERSONAL_TOP_SELLER_PARAMETERS_HASH("personal_top_seller_parameters_hash"),
        /**
         * Written and read as a string; getPersonalTopSellersTopThree sorts on it.
         */
        PERSONAL_TOP_SELLER_WEIGHT("personal_top_seller_weight"),
        /**
         * Holds only the action string of the ticket action, letting SQL filter by action without
         * parsing the NEXT_ACTION JSON.
         */
        NEXT_ACTION_TYPE("next_action_type"),
        NEXT_ACTION("next_action"),
        ;

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    public PersonalTopSellerPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Reaches only receivers in this process; no method here calls it, so code that changes
     * entries must call it itself.
     */
    public static void notifyChanges(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CHANGE));
    }

    @Override
    protected int getMaxOrderValue() {
        // The maximum covers only the active backend's rows, giving each backend its own order
        // sequence.
        String query =
                "SELECT MAX(" + getOrderColumnName() + ") AS " + "max_order" + " FROM " + TABLE_NAME + " WHERE " + Columns.BACKEND_KEY.key + " = ?";

        String[] selectionArgs = new String[]{
                BackendManager.getActiveBackend().getKey()};

        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, selectionArgs);
            // The aggregate always yields one row; with no rows MAX is NULL and getInt reads it as
            // 0 on an SQLite cursor, so -1 is returned only if no row comes back.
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
        return Columns.PERSONAL_TOP_SELLER_ORDER.key;
    }

    /**
     * Returns the first active-backend entry whose stored hash equals the argument, or null when
     * none matches; no order is given, so with duplicate hashes which row comes first is not
     * fixed.
     */
    public BasePersonalTopSeller getPersonalTopSellerByHash(String parametersHash) {
        BasePersonalTopSeller basePersonalTopSeller = null;

        String selection = Columns.PERSONAL_TOP_SELLER_PARAMETERS_HASH.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] selectionArgs = new String[]{
                parametersHash, BackendManager.getActiveBackend().getKey()
        };
        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            basePersonalTopSeller = getObjectFromCursor(cursor);
        }
        // The cursor is closed only on this path; an exception while reading the row skips this
        // close.
        cursor.close();
        return basePersonalTopSeller;
    }

    public BasePersonalTopSeller getPersonalTopSellerById(long personalTopSellerId) {
        BasePersonalTopSeller personalTopSeller = null;
        // The id is a long, so concatenation gives a plain number literal. No backend filter
        // applies, and the limit "1" reads at most one row; null is returned when none matches.
        String selection = Columns.PERSONAL_TOP_SELLER_ID.key + " == " + personalTopSellerId;
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_NAME, null, selection, null, null, null, null, "1");
            if (cursor.moveToFirst()) {
                personalTopSeller = getObjectFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return personalTopSeller;
    }

    /**
     * The argument is compared as text with the stored serialized identifier, so it must be in the
     * same form that getSerializedJsonString produces in putIntoContentValues.
     */
    public BasePersonalTopSeller getPersonalTopSellerByProductIdentifier(String serializedProductIdentifier) {
        BasePersonalTopSeller basePersonalTopSeller = null;

        String selection = Columns.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] selectionArgs = new String[]{
                serializedProductIdentifier, BackendManager.getActiveBackend().getKey()
        };

        Cursor cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            // copy to data class
            basePersonalTopSeller = getObjectFromCursor(cursor);
        }
        cursor.close();
        return basePersonalTopSeller;
    }

    public ArrayList<BasePersonalTopSeller> getPersonalTopSellers() {
        Cursor cursor = null;
        try {
            String selection = Columns.BACKEND_KEY.key + " = ?";
            String[] selectionArgs = new String[]{
                    BackendManager.getActiveBackend().getKey()
            };
            // Rows come in ascending order value; an empty table for the active backend gives an
            // empty list, not null.
            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, Columns.PERSONAL_TOP_SELLER_ORDER.key + " ASC");

            ArrayList<BasePersonalTopSeller> personalTopSellerList = new ArrayList<>();

            // read all rows
            while (cursor.moveToNext()) {
                personalTopSellerList.add(getObjectFromCursor(cursor));
            }
            return personalTopSellerList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<BasePersonalTopSeller> getPersonalTopSellersTopThree() {
        Cursor cursor = null;
        try {
            String selection = Columns.BACKEND_KEY.key + " = ?";
            String[] selectionArgs = new String[]{
                    BackendManager.getActiveBackend().getKey()
            };
            // The query builder places the orderBy text after ORDER BY, so the appended " limit 3"
            // becomes the statement's LIMIT; fewer than three matching rows give a shorter list.
            cursor = mDatabase.query(
                    TABLE_NAME, null, selection, selectionArgs, null, null, Columns.PERSONAL_TOP_SELLER_WEIGHT.key + " DESC" + " limit 3");
            ArrayList<BasePersonalTopSeller> personalTopSellerList = new ArrayList<>();
            // read all rows
            while (cursor.moveToNext()) {
                personalTopSellerList.add(getObjectFromCursor(cursor));
            }
            return personalTopSellerList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @Override
    protected BasePersonalTopSeller getObjectFromCursor(Cursor cursor) {
        BasePersonalTopSeller basePersonalTopSeller = new BasePersonalTopSeller();
        // Columns are found by name, so the column order of the SELECT does not matter; the order
        // value is not copied into the object.
        basePersonalTopSeller.setPersonalTopSellerId(cursor.getInt(cursor.getColumnIndex(getPrimaryKeyName())));
        basePersonalTopSeller.setBackendKey(cursor.getString(cursor.getColumnIndex(Columns.BACKEND_KEY.key)));
        basePersonalTopSeller.setCustomerCode(cursor.getString(cursor.getColumnIndex(Columns.CUSTOMER_CODE.key)));
        basePersonalTopSeller.setPersonalTopSellerName(cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_NAME.key)));
        basePersonalTopSeller.setPersonalTopSellerTicketDescription(cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.key)));

        String serializedProductIdentifier = cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.key));
        basePersonalTopSeller.setProductIdentifier(GsonUtils.getGson().fromJson(serializedProductIdentifier, ProductIdentifier.class));

        String serializedParameters = cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_PARAMETERS.key));
        // Gson yields null for a NULL column or stored "null" text, so an entry saved without
        // parameters comes back with null parameters.
        basePersonalTopSeller.setParameters(GsonUtils.getGson().fromJson(serializedParameters, CartProduct.class));

        basePersonalTopSeller.setParametersHash(cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_PARAMETERS_HASH.key)));
        // The weight stays a string from column to object, without any numeric parsing here.
        basePersonalTopSeller.setPersonalTopSellerWeightString(cursor.getString(cursor.getColumnIndex(Columns.PERSONAL_TOP_SELLER_WEIGHT.key)));

        String nextAction = cursor.getString(cursor.getColumnIndex(Columns.NEXT_ACTION.key));
        basePersonalTopSeller.setTicketAction(GsonUtils.getGson().fromJson(nextAction, TicketAction.class));

        return basePersonalTopSeller;
    }

    @Override
    protected String getPrimaryKeyValue(BasePersonalTopSeller basePersonalTopSeller) {
        // A null object maps to "-1", the same negative value putIntoContentValues treats as
        // having no id.
        return basePersonalTopSeller != null ? String.valueOf(basePersonalTopSeller.getPersonalTopSellerId()) : "-1";
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues cv, BasePersonalTopSeller basePersonalTopSeller) {
        // A negative id leaves the key out, so no explicit id is written; 0 counts as a real id
        // and is written.
        if (basePersonalTopSeller.getPersonalTopSellerId() >= 0) {
            cv.put(PRIMARY_KEY, basePersonalTopSeller.getPersonalTopSellerId());
        }
        cv.put(Columns.BACKEND_KEY.key, basePersonalTopSeller.getBackendKey());
        cv.put(Columns.CUSTOMER_CODE.key, basePersonalTopSeller.getCustomerCode());
        cv.put(Columns.PERSONAL_TOP_SELLER_NAME.key, basePersonalTopSeller.getPersonalTopSellerName());
        cv.put(Columns.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.key, basePersonalTopSeller.getPersonalTopSellerTicketDescription());
        // The product identifier must not be null, since it is dereferenced; its serialized text
        // is what getPersonalTopSellerByProductIdentifier compares against.
        cv.put(Columns.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.key, basePersonalTopSeller.getProductIdentifier().getSerializedJsonString());
        // Gson writes null parameters as the text "null", which getObjectFromCursor parses back to
        // null.
        cv.put(Columns.PERSONAL_TOP_SELLER_PARAMETERS.key, GsonUtils.getGson().toJson(basePersonalTopSeller.getParameters()));
        // The hash is stored as given; nothing here derives it from the parameters, so the caller
        // must keep the two consistent for hash lookups to find the entry.
        cv.put(Columns.PERSONAL_TOP_SELLER_PARAMETERS_HASH.key, basePersonalTopSeller.getParametersHash());
        cv.put(Columns.PERSONAL_TOP_SELLER_WEIGHT.key, basePersonalTopSeller.getPersonalTopSellerWeightString());

        String actionType = null;
        if (basePersonalTopSeller.getTicketAction() != null) {
            actionType = basePersonalTopSeller.getTicketAction().getAction();
        }

        // Save type separately for easier know-how for queries.
        cv.put(Columns.NEXT_ACTION_TYPE.key, actionType);

        // A null action is written as the text "null" and reads back as null, while
        // NEXT_ACTION_TYPE above stays SQL NULL.
        String nextAction = GsonUtils.getGson().toJson(basePersonalTopSeller.getTicketAction());
        cv.put(Columns.NEXT_ACTION.key, nextAction);
        return cv;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
