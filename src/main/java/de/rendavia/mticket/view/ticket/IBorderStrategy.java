/*
 * Draws a border on a canvas, sized by its host's width and height.
 */
package de.rendavia.mticket.view.ticket;

import android.graphics.Canvas;

public interface IBorderStrategy {

    void drawBorder(Canvas canvas);

    void setDimension(int w, int h);

}
