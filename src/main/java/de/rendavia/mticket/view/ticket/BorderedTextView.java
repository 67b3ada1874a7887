/*
 * Text view that lets a border strategy paint over its text and passes it the view's size on every
 * size change, so the strategy knows its bounds before the next draw.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of a ticket header that draws its border with an {@link IBorderStrategy}, like
 * {@link CountView}.
 */
public class BorderedTextView extends AppCompatTextView {

    /**
     * May be null; the view then draws and sizes like a plain text view.
     */
    private final IBorderStrategy borderStrategy;

    public BorderedTextView(Context context, IBorderStrategy borderStrategy) {
        super(context);
        this.borderStrategy = borderStrategy;
    }

    /**
     * Draws the border on the canvas after the text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Undoes the scroll offset so that the border is drawn at fixed view coordinates.
        canvas.translate(getScrollX(), getScrollY());

        if (borderStrategy != null) {
            borderStrategy.drawBorder(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (borderStrategy != null) {
            borderStrategy.setDimension(w, h);
        }
    }
}
