/*
 * Maps widget list entries (AppWidgetItem) to rows of the widgetitem table for the generic
 * NextSqlitePeer, which calls back into these overrides for the table name, key column, column
 * list, row values and key filters. Writes go through addItemValues, and after an insert
 * insertedId copies the new key back into the item. Reads go through createItem, which hands each
 * cursor row to AppWidgetItem.fromCursor. Key filters are built by appending the ids inline to the
 * caller's StringBuilder, so there are no separate bind arguments.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.List;

public class AppWidgetItemPeer extends NextSqlitePeer<AppWidgetItem> {

    private static final String TAG = "AppWidgetItemPeer";

    /**
     * Sentinel id for an item that has not been stored yet; addItemValues leaves the key column
     * out when it sees this value.
     */
    public static final long NO_ID = -1L;

    public static final String TABLE_NAME = "widgetitem";

    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_OBJECT_IDENTIFIER = "object_identifier";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_LOCNAME = "locname";
    public static final String COLUMN_DATA = "data";

    /**
     * Projection the base peer uses when reading rows of this table.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_POSITION,
            COLUMN_STATE,
            COLUMN_TYPE,
            COLUMN_OBJECT_IDENTIFIER,
            COLUMN_PRICE,
            COLUMN_TITLE,
            COLUMN_SUBTITLE,
            COLUMN_LOCNAME,
            COLUMN_DATA,
    };

    public AppWidgetItemPeer(Context context) {
        super(context);
    }

    public AppWidgetItemPeer(Context context, DatabaseProvider databaseProvider) {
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

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        // No constraints.
        return null;
    }

    @Override
    protected void addConstraints(ContentValues contentValues) {
        // No constraints.
    }

    @Override
    protected void addItemValues(ContentValues contentValues, AppWidgetItem item) {
        // With NO_ID the key is left out so the insert assigns one, which insertedId then stores
        // back in the item; any other id is written as it is.
        if (item.getId() != NO_ID) {
            contentValues.put(COLUMN_ID, item.getId());
        }

        contentValues.put(COLUMN_POSITION, item.getPosition());
        contentValues.put(COLUMN_STATE, item.getState());
        contentValues.put(COLUMN_TYPE, item.getType());

        // favorite, personal top seller, otherwise a product
        if (item.getType() == AppWidgetItem.TYPE_FAVORITE) {
            // The object_identifier column takes one of three sources depending on the type: the
            // favorite id, a personal top seller id looked up with the peer's context, or the
            // product identifier serialized to a JSON string.
            contentValues.put(COLUMN_OBJECT_IDENTIFIER, item.getFavoriteId());
        } else if (item.getType() == AppWidgetItem.TYPE_PERSONAL_TOPSELLER) {
            contentValues.put(COLUMN_OBJECT_IDENTIFIER, item.getPersonalTopSellerId(getContext()));
        } else {
            // Any type other than TYPE_FAVORITE or TYPE_PERSONAL_TOPSELLER is treated as a product
            // and needs a non-null product identifier.
            contentValues.put(COLUMN_OBJECT_IDENTIFIER, item.getProductIdentifier().getSerializedJsonString());
        }

        contentValues.put(COLUMN_PRICE, item.getPrice());
        contentValues.put(COLUMN_TITLE, item.getTitle());
        contentValues.put(COLUMN_SUBTITLE, item.getSubtitle());
        contentValues.put(COLUMN_DATA, item.getDataString());
    }

    @Override
    protected void insertedId(@NonNull AppWidgetItem item, long id) {
        // Called with the key of the new row, so the in-memory item carries the same id as its
        // stored row and can later be matched by appendPrimaryKeyValue.
        item.setId(id);
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List<AppWidgetItem> items) {
        // Writes the ids as a bare comma list; for example, ids 4 and 9 become "4,9". The list
        // must not be empty, because the trim below always removes one character.
        for (AppWidgetItem item : items) {
            builder.append(item.getId());
            builder.append(",");
        }

        // Remove the last comma.
        builder.setLength(builder.length() - 1);

        // Null because the ids are written inline into the builder rather than passed as
        // arguments.
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder builder, AppWidgetItem item) {
        builder.append(item.getId());

        return null;
    }

    @Override
    protected AppWidgetItem createItem(Cursor cursor) {
        return AppWidgetItem.fromCursor(cursor);
    }

}
