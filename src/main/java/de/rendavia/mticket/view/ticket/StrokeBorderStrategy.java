/*
 * Draws a rectangular outline with a fixed colour and a stroke width given in dp. The host view
 * must call setDimension, for example from onSizeChanged, before drawBorder; until then drawBorder
 * only logs a warning and draws nothing.
 */
package de.rendavia.mticket.view.ticket;

import android.graphics.Canvas;
import android.graphics.Paint;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;

import kotlin.Pair;

public final class StrokeBorderStrategy implements IBorderStrategy {
    private final String TAG = "BorderStrategy";
    private final Paint paint;

    private final String color;
    private final int width;
    private Pair<Float, Float> dimensions;

    public StrokeBorderStrategy(String color, int width) {
        this.color = color;
        this.width = width;

        paint = new Paint();
        // The width is stored in dp for getWidth but converted to pixels for the stroke.
        paint.setStrokeWidth(EosViewUtils.dpToPx(width));
        paint.setColor(GraphicUtils.parseColor(color));
        paint.setStyle(Paint.Style.STROKE);
    }

    public final String getColor() {
        return this.color;
    }

    public final int getWidth() {
        return this.width;
    }

    @Override
    public void setDimension(int width, int height) {
        dimensions = new Pair<>((float) width, (float) height);
    }

    @Override
    public void drawBorder(Canvas canvas) {
        if (dimensions != null) {
            // The stroke straddles the rectangle edges, so half its width falls outside the area
            // from the origin to the stored size.
            canvas.drawRect(0F,0F, dimensions.getFirst(), dimensions.getSecond(), paint);
        } else {
            LogCat.w(TAG, "Set dimensions before calling draw Border. In View class use the method onSizeChanged()");
        }
    }
}
