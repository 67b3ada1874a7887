/*
 * Stores one row per home-screen widget in the appwidget table, keyed by the host-assigned widget
 * id and holding the widget's last known width, height and type. The NextSqlitePeer overrides
 * supply the table layout and key filters for the inherited insert and queryList. The public query
 * and delete methods build their SQL selections by writing integer ids straight into the text.
 * Both the widget providers and the list service read and write this table.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.peer.NextSqlitePeer;

import java.util.Collections;
import java.util.List;

public class AppWidgetPeer extends NextSqlitePeer<AppWidgetData> {

    private static final String TAG = "AppWidgetPeer";

    public static final String TABLE_NAME = "appwidget";

    /**
     * Primary key column; its values are the host's widget ids.
     */
    public static final String COLUMN_WIDGET_ID = "widget_id";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_TYPE = "type";

    public static final String[] ALL_COLUMNS = new String[] {
            COLUMN_WIDGET_ID,
            COLUMN_WIDTH,
            COLUMN_HEIGHT,
            COLUMN_TYPE,
    };

    public AppWidgetPeer(Context context) {
        super(context);
    }

    public AppWidgetPeer(Context context, DatabaseProvider databaseProvider) {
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
        return COLUMN_WIDGET_ID;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        return null;
    }

    @Override
    protected void addConstraints(ContentValues contentValues) {
    }

    @Override
    protected void addItemValues(ContentValues contentValues, AppWidgetData data) {
        // The widget id is written on every insert because it is the key and comes from the host
        // rather than from the database.
        contentValues.put(COLUMN_WIDGET_ID, data.getWidgetId());
        contentValues.put(COLUMN_WIDTH, data.getWidth());
        contentValues.put(COLUMN_HEIGHT, data.getHeight());
        contentValues.put(COLUMN_TYPE, data.getType());
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List<AppWidgetData> data) {
        // For example, widgets 5 and 8 give "5,8". The list must be non-empty, because the trim
        // always removes one character.
        for (AppWidgetData widgetData : data) {
            builder.append(widgetData.getWidgetId());
            builder.append(",");
        }

        // Remove the last comma.
        builder.setLength(builder.length() - 1);

        return null;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder builder, AppWidgetData data) {
        builder.append(data.getWidgetId());

        return null;
    }

    @Override
    protected AppWidgetData createItem(Cursor cursor) {
        return AppWidgetData.fromCursor(cursor);
    }

    @Nullable
    public AppWidgetData queryById(int appWidgetId) {
        // Returns the matching row, or null when no row has this widget id.
        final SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();
        Cursor cursor = null;
        AppWidgetData item;

        try {
            // The integer is concatenated into the selection, so no selection arguments are
            // needed; for example, id 42 gives "widget_id == 42".
            final String selection = COLUMN_WIDGET_ID + " == " + appWidgetId;

            // The final limit argument "1" caps the result at one row.
            cursor = db.query(
                    getTableName(),
                    getAllColumns(),
                    selection,
                    null,
                    null,
                    null,
                    null,
                    "1"
            );

            if (cursor.moveToFirst()) {
                item = AppWidgetData.fromCursor(cursor);
            } else {
                item = null;
            }
        } finally {
            // The cursor is closed even if fromCursor throws.
            if (cursor != null)
                cursor.close();
        }

        return item;
    }

    @NonNull
    public List<AppWidgetData> queryByIds(int[] appWidgetIds) {
        final List<AppWidgetData> result;

        // An empty array returns an empty immutable list without touching the database, so no "IN
        // ()" selection is ever built.
        if (appWidgetIds.length > 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append(COLUMN_WIDGET_ID);
            builder.append(" IN ");
            appendIdList(builder, appWidgetIds);
            result = queryList(builder.toString(), null, null);
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Returns every row of one widget type; for example, TYPE_TICKETS gives the selection "type ==
     * 1".
     */
    @NonNull
    public List<AppWidgetData> queryByType(int type) {
        final StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_TYPE);
        builder.append(" == ");
        builder.append(type);

        return queryList(builder.toString(), null, null);
    }

    /**
     * With doExcept false, the listed ids are deleted; with true, every other row is deleted.
     * Returns the number of rows removed.
     */
    public int deleteByIds(int[] appWidgetIds, boolean doExcept) {
        final int result;

        // An empty array deletes nothing and returns 0, even when doExcept is true, so an empty
        // keep-list never clears the table.
        if (appWidgetIds.length > 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append(COLUMN_WIDGET_ID);

            if (doExcept) {
                builder.append(" NOT IN ");
            } else {
                builder.append(" IN ");
            }

            appendIdList(builder, appWidgetIds);

            final SQLiteDatabase db = getDatabaseProvider().getWritableDatabase();
            result = db.delete(getTableName(), builder.toString(), null);
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Writes the ids in parentheses; for example, {3, 7} gives "(3,7)". Both callers check for an
     * empty array first, because the trim relies on at least one id having been appended.
     */
    private void appendIdList(StringBuilder builder, int[] appWidgetIds) {
        builder.append("(");

        for (int id : appWidgetIds) {
            builder.append(id);
            builder.append(",");
        }

        // Remove the last comma.
        builder.setLength(builder.length() - 1);
        builder.append(")");
    }

}
