/*
 * Maps CreditInfo objects to rows of the credit table and back by filling the hooks of
 * NextSqlitePeer: table and column names, the values written for an item, the primary key text for
 * one or many items, and the conversion from a row to an object. An optional backend string scopes
 * the peer: when set, every write gets a backend column value and every filter built by
 * appendConstraints matches that backend; when null, writes throw and no backend filter is added.
 * Product identifiers are stored as a JSON string and parsed back with the shared Gson instance.
 */
package de.rendavia.mticket.peer.credit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.List;

/**
 * Knows how to transform a Credit into SQLite data and the other way round.
 *
 */
public class CreditPeer extends NextSqlitePeer<CreditInfo> {

    public static final String TABLE_NAME = "credit";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_PRODUCT_IDENTIFIER = "product_identifier";  // JSON
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "desc";
    public static final String COLUMN_CREDIT_TEXT = "credit_text";
    public static final String COLUMN_BACKEND = "backend";

    private static final String TAG = "CreditPeer";
    /**
     * The backend column is left out of this projection, so createItem never reads it, though
     * appendConstraints still filters on it.
     */
    private static final String[] COLS_ALL = { COLUMN_ID, COLUMN_PRODUCT_IDENTIFIER, COLUMN_NAME, COLUMN_DESCRIPTION, COLUMN_CREDIT_TEXT };

    /**
     * Null means read-only use: addConstraints throws and appendConstraints adds no filter.
     */
    private String mBackend;

    public CreditPeer(Context context, DatabaseProvider databaseProvider, String backend) {
        super(context, databaseProvider);

        mBackend = backend;
    }

    @Override
    protected void addConstraints(ContentValues values) {
        // A row stored with a null backend could never match the backend = ? filter, so writes are
        // refused here.
        if (mBackend == null) {
            throw new UnsupportedOperationException("Only queries allowed when backend == null");
        }

        // for writing / inserting, add the backend
        values.put(COLUMN_BACKEND, mBackend);
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        if (mBackend == null) {
            return null;
        }

        // for selecting / querying with constraint
        appendAnd(builder).append(COLUMN_BACKEND).append(" = ?");
        return new String[] { mBackend };
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder whereBuilder, @NonNull List<CreditInfo> items) {
        // Writes the database ids as a comma-separated list, e.g. ids 3 and 7 give "3,7" once the
        // trailing comma is trimmed; the ids are numbers, so no bind arguments are returned.
        for (CreditInfo item: items) {
            whereBuilder.append(item.getDatabaseId());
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

    @Override
    protected void addItemValues(ContentValues values, CreditInfo item) {
        final ProductIdentifier productIdentifier = item.getProductIdentifier();
        // A null identifier leaves the column out of the values instead of writing JSON text for
        // it.
        if (productIdentifier != null) {
            values.put(COLUMN_PRODUCT_IDENTIFIER, item.getProductIdentifier().getSerializedJsonString());
        }

        values.put(COLUMN_NAME, item.getName());
        values.put(COLUMN_DESCRIPTION, item.getDescription());
        values.put(COLUMN_CREDIT_TEXT, item.getCreditText());
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder whereBuilder, CreditInfo item) {
        whereBuilder.append(item.getDatabaseId());

        return null;  // no arguments required
    }

    @Override
    protected CreditInfo createItem(Cursor cursor) {
        // Columns are looked up by name, so the cursor must come from COLS_ALL or another
        // projection holding these columns.
        final String productIdent = cursor.getString(cursor.getColumnIndex(COLUMN_PRODUCT_IDENTIFIER));
        final ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(productIdent, ProductIdentifier.class);

        return new CreditInfo(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                productIdentifier,
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)),
                cursor.getString(cursor.getColumnIndex(COLUMN_CREDIT_TEXT)));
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
