/*
 * Holds the stored size and type of one app widget, read from a database row by fromCursor. The
 * widget id and type are fixed at construction, while width and height can be changed afterwards
 * through their setters.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import de.rendavia.mticket.model.BaseModel;

public class AppWidgetData extends BaseModel {
    private int mWidgetId;
    private int mWidth;
    private int mHeight;
    private int mType;

    public AppWidgetData(int widgetId, int width, int height, int type) {
        mWidgetId = widgetId;
        mWidth = width;
        mHeight = height;
        mType = type;
    }

    /**
     * Reads the widget_id, width, height and type columns by name from the cursor's current row,
     * so the cursor must already be positioned on a row.
     */
    public static AppWidgetData fromCursor(Cursor cursor) {
        int widgetId = cursor.getInt(cursor.getColumnIndex("widget_id"));
        int width = cursor.getInt(cursor.getColumnIndex("width"));
        int height = cursor.getInt(cursor.getColumnIndex("height"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        return new AppWidgetData(widgetId, width, height, type);
    }

    public int getHeight() {
        return mHeight;
    }

    public int getType() {
        return mType;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
