/*
 * Draws a live analog clock in one colour. A runnable re-posts itself so the view redraws once per
 * second while it is attached. onDraw reads the corrected real time and paints a ring, twelve hour
 * marks, three hands and a centre dot, all sized in proportion to the radius. One Paint is shared
 * by all steps, and its style and stroke width are changed before each one.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.rendavia.mticket.common.ServiceUtils;

import java.util.Calendar;

/**
 * Analog clock of a ticket header. It shows the current real time (device time corrected by the
 * last server time) in one colour and moves its second hand every second while attached, so a
 * screenshot of the ticket is told apart from the live ticket.
 */
public class TickeosTicketClock extends View {

    private static final long TICK_MILLIS = 1000;

    /**
     * drawHand overwrites the stroke width on every call, so each drawing step must set the style
     * it needs first.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every frame; Calendar.getInstance uses the default time zone, so the hands show
     * local time.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Redraws now and then schedules the next run; a real time ending in .250 s gives a
            // delay of 1000 - 250 = 750 ms, which lands on the next full second.
            invalidate();
            // Aligns the next tick to the start of the next second.
            postDelayed(mTicker, TICK_MILLIS - ServiceUtils.getRealTime() % TICK_MILLIS);
        }
    };

    public TickeosTicketClock(Context context, int color) {
        super(context);
        mPaint.setColor(color);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps at most one pending ticker, so the clock never advances twice per
        // second.
        removeCallbacks(mTicker);
        post(mTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the runnable chain, so a detached view is no longer redrawn or kept busy by the
        // message queue.
        removeCallbacks(mTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The clock fits the smaller side of the padded area; zero or negative space skips drawing
        // entirely.
        final float radius = Math.min(w, h) / 2f;
        if (radius <= 0) {
            return;
        }
        final float cx = getPaddingLeft() + w / 2f;
        final float cy = getPaddingTop() + h / 2f;

        mCalendar.setTimeInMillis(ServiceUtils.getRealTime());
        final float seconds = mCalendar.get(Calendar.SECOND);
        final float minutes = mCalendar.get(Calendar.MINUTE) + seconds / 60f;
        // Calendar.HOUR runs from 0 to 11, so 30 degrees per hour is one turn in twelve hours. The
        // fractional parts move the hands smoothly: 3:30 gives hours 3.5 and an angle of 105
        // degrees.
        final float hours = mCalendar.get(Calendar.HOUR) + minutes / 60f;

        // dial and hour marks
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 20f);
        // The ring is inset by radius/40, half of its stroke width radius/20, so the whole stroke
        // stays inside the circle.
        canvas.drawCircle(cx, cy, radius - radius / 40f, mPaint);
        for (int i = 0; i < 12; i++) {
            // Each mark is a short ray from 80% to 92% of the radius, every 30 degrees.
            drawHand(canvas, cx, cy, i * 30f, radius * 0.8f, radius * 0.92f, radius / 30f);
        }

        drawHand(canvas, cx, cy, hours * 30f, 0, radius * 0.5f, radius / 12f);
        drawHand(canvas, cx, cy, minutes * 6f, 0, radius * 0.75f, radius / 16f);
        // Seconds have no fractional part, so the second hand jumps once per tick.
        drawHand(canvas, cx, cy, seconds * 6f, 0, radius * 0.85f, radius / 40f);

        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius / 12f, mPaint);
    }

    /**
     * Draws a line on the ray at the given angle (degrees clockwise from 12 o'clock) from the
     * inner to the outer distance.
     */
    private void drawHand(Canvas canvas, float cx, float cy, float degrees, float from, float to, float width) {
        final double rad = Math.toRadians(degrees);
        final float sin = (float) Math.sin(rad);
        final float cos = (float) Math.cos(rad);
        mPaint.setStrokeWidth(width);
        // Screen y grows downward, so the cosine is subtracted: 0 degrees points up, and 90
        // degrees (sin 1, cos 0) points right.
        canvas.drawLine(cx + from * sin, cy - from * cos, cx + to * sin, cy - to * cos, mPaint);
    }
}
