/*
 * Draws a row of circles into a bitmap and keeps redrawing it with a different circle highlighted,
 * stepping forward or, if the content says reversed, backward. configure starts a Timer whose task
 * posts work to the activity's UI thread; each tick first draws the bitmap for the current
 * activeNumber and then advances it, wrapping at the ends. Any earlier timer is cancelled when
 * configure runs again, and the timer is also cancelled when the view leaves the window.
 */
package de.rendavia.mticket.view.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Image view showing a row of dots in which the highlighted dot moves on periodically.
 */
public class SecurityDotsView extends AppCompatImageView {
    private Timer mTimer;
    /**
     * One-based index of the highlighted dot, kept within 1 to content.getCount() by the timer's
     * wrap logic.
     */
    int activeNumber = 1;
    public SecurityDotsView(Context context, TicketHeaderContentSecurityDots content, int height) {
        super(context);
        configure(context, content, height);
    }

    private void createBitmap(TicketHeaderContentSecurityDots content, int height, int active) {
        final int h = GraphicUtils.convertDipToPix(height, getContext());
        final int d = GraphicUtils.convertDipToPix(content.getDistance(), getContext());
        final int defaultSize = GraphicUtils.convertDipToPix(content.getDefaultSize(), getContext());
        final int activeSize = GraphicUtils.convertDipToPix(content.getActiveSize(), getContext());

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Dot i is centred at (i - 0.5) * d, so with count 3 and d 20 the centres are 10, 30 and
        // 50 in an 80 px wide bitmap.
        Bitmap bmp = Bitmap.createBitmap((content.getCount()+1) * d, h, conf);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();

        for (int i = 1; i <= content.getCount(); i++) {
            if (i == active) {
                paint.setColor(GraphicUtils.parseColor(content.getActiveColor()));
                paint.setAntiAlias(true);
                canvas.drawCircle(Math.round((i - 0.5) * d), (h/2), activeSize / 2, paint);
            } else {
                paint.setColor(GraphicUtils.parseColor(content.getDefaultColor()));
                paint.setAntiAlias(true);
                canvas.drawCircle(Math.round((i - 0.5) * d), (h/2), defaultSize / 2, paint);
            }     
        }

        setImageBitmap(bmp);
    }

    public void configure(final Context context, final TicketHeaderContentSecurityDots content, final int height) {

        // A reversed row starts on the last dot; otherwise the current value is kept.
        if (content.getDirectionReversed()) activeNumber = content.getCount();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        mTimer = new Timer();
        // No initial delay, so the first frame is drawn at once; the period is the speed in
        // seconds turned into milliseconds, e.g. 0.5 gives 500 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drawing before advancing makes the first tick show the starting dot.
                        createBitmap(content, height, activeNumber);
                        if (content.getDirectionReversed() ) {
                            if (activeNumber > 1) {
                                activeNumber--;
                            } else {
                                activeNumber = content.getCount() ;
                            }
                        } else {
                            // With count 4 going forward the sequence is 1, 2, 3, 4, 1.
                            if (content.getCount() > activeNumber) {
                                activeNumber++;
                            } else {
                                activeNumber = 1;
                            }
                        }
                    }
                });
            }
        }, 0, Math.round(content.getSpeed() * 1000));

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further ticks once the view is detached.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

}
