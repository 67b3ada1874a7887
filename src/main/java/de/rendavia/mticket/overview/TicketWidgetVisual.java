package de.rendavia.mticket.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import de.rendavia.mticket.helper.EosViewUtils;
import de.tickeos.mobile.android.R;

/**
 * Draws the status circle for ticket progress and formats the remaining or upcoming time.
 */
public class TicketWidgetVisual {
    private final Context mContext;
    private final RectF mRectF;
    private final Paint mPaint;

    private int mColorStatusStart;
    private int mColorStatusMedium;
    private int mColorStatusEnd;
    private int mColorStatusExpired;
    private int mStatusCircleSize;

    private boolean mIsLarge = true;

    public TicketWidgetVisual(final Context context, final boolean isLarge) {
        mContext = context;
        mRectF = new RectF();

        mColorStatusStart = EosViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_start);
        mColorStatusMedium = EosViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_medium);
        mColorStatusEnd = EosViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_end);
        mColorStatusExpired = EosViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_expired);

        mPaint = new Paint();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mIsLarge = isLarge;
        updateSize();
    }

    /**
     * Creates a Bitmap that represents the progress from 0% to 100%.
     * A full circle is drawn that shows e.g. remaining time.
     *
     * @param percent Progress in the bounds 0f .. 1f
     * @return Bitmap showing the progress circle
     */
    public Bitmap createProgressBitmap(final float percent) {
        final int size = mStatusCircleSize;
        final RectF rectF = mRectF;
        final Paint paint = mPaint;

        // Draw
        final Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        // The drawing works in a 0..100 space scaled to the pixel size, so all coordinates below
        // are percentages.
        final float s = ((float) size / 100.0f);
        canvas.scale(s, s);

        // Outline circle
        paint.setColor(0xff000000);
        // The outline is inset 5 units so the 2.5-unit stroke is not clipped at the bitmap edge.
        rectF.set(5.0f, 5.0f, 95f, 95f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        canvas.drawArc(rectF, 0, 360, false, paint);

        // Fill color (depends on percentage)
        if (percent >= 1.0f) {
            // 1.0 or more means the ticket is expired.
            paint.setColor(mColorStatusExpired);
        } else if (percent >= 0.9f) {
            // remaining duration < 10% (of total)
            paint.setColor(mColorStatusEnd);
        } else if (percent >= 0.75f) {
            // remaining duration < 25% (of total)
            paint.setColor(mColorStatusMedium);
        } else {
            paint.setColor(mColorStatusStart);
        }

        // The wedge starts at 12 o'clock (-90 degrees) and sweeps clockwise, e.g. 0.25 gives a
        // 90-degree quarter.
        rectF.set(10.0f, 10.0f, 90f, 90f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(rectF, -90.0f, percent * 360.0f, true, paint);
        return bm;
    }

    public CharSequence formatDuration(final long duration, final boolean useDuration) {
        return formatDuration(mContext, duration, useDuration);
    }

    public void setLarge(final boolean isLarge) {
        if (isLarge != mIsLarge) {
            mIsLarge = isLarge;
            updateSize();
        }
    }

    /**
     * Reads the circle size in pixels from the large or medium dimension; it applies only to
     * bitmaps created afterwards.
     */
    private void updateSize() {
        final int resId;
        if (!mIsLarge) {
            resId = R.dimen.tickeos_widget_circle_size_medium;
        } else {
            resId = R.dimen.tickeos_widget_circle_size_large;
        }
        mStatusCircleSize = mContext.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Display in
     * <ul>
     * <li>{@literal >=} 2 days: Days</li>
     * <li>{@literal >=} 2 hours: Hours</li>
     * <li>{@literal >=} 30 sec: Minutes</li>
     * <li>else: Minutes</li>
     * </ul>
     *
     * @param duration Duration to format
     * @param useDuration If true use duration,
     *                    else use "in"
     * @return Formatted duration
     */
    public static CharSequence formatDuration(final Context context, final long duration, final boolean useDuration) {
        // 172800000 ms is 2 days, 7200000 ms is 2 hours and 30000 ms is 30 seconds. Values are
        // rounded, e.g. 3.6 days shows as 4.
        if (useDuration) {
            // Duration
            if (duration >= 172800000L) {
                // at least 2 days -> display days
                return context.getString(R.string.tickeos_duration_d, Long.toString(Math.round(duration / (float) (24 * 60 * 60 * 1000))));
            } else if (duration >= 7200000L) {
                // at least 2 hours -> display hours
                return context.getString(R.string.tickeos_duration_h, Long.toString(Math.round(duration / (float) (60 * 60 * 1000))));
            } else if (duration >= 30000L) {
                // at least 30 sec -> display minutes
                return context.getString(R.string.tickeos_duration_m, Long.toString(Math.round(duration / (float) (60 * 1000))));
            } else if (duration >= 0) {
                // less than 30 sec -> display minutes (= 1 Min)
                return context.getString(R.string.tickeos_duration_m, Long.toString(1));
            }

            // Negative duration -> invalid
            return context.getString(R.string.tickeos_invalid);
        }

        // "in" x Minutes
        if (duration >= 172800000L) {
            // at least 2 days -> display days
            return context.getString(R.string.tickeos_valid_in_d, Long.toString(Math.round(duration / (float) (24 * 60 * 60 * 1000))));
        } else if (duration >= 7200000L) {
            // at least 2 hours -> display hours
            return context.getString(R.string.tickeos_valid_in_h, Long.toString(Math.round(duration / (float) (60 * 60 * 1000))));
        } else {
            // we will display minutes
            long minutes = Math.round(duration / (float) (60 * 1000));
            // Under 30 seconds rounds to 0, which is shown as 1 minute. Negative durations can
            // also round to a negative minute count, which is shown as it is.
            if (minutes == 0) {
                // less than 30 sec -> round up to 1 Minute
                minutes = 1;
            }
            return context.getString(R.string.tickeos_valid_in_m, Long.toString(minutes));
        }
    }
}
