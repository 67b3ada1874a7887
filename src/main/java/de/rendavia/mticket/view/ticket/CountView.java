package de.rendavia.mticket.view.ticket;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The Class CountView.
 */
public abstract class CountView extends AppCompatTextView {

    private static final String TAG = "CountView";

    private Map<String, String> mSchemata;
    private List<Long> mOrderedSchemataKeys;
    private String mDefaultSchemata;
    private Handler mHandler;

    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    private Runnable mCounterUpdate;
    private boolean mBlinking = false;
    private boolean mBlinkState = false;

    /**
     * Add leading zero.
     *
     * @param number the number
     * @return string
     */
    private static String addLeadingZero(final long number) {
        String string;
        // Negative values get a zero prefix too, for example -3 becomes "0-3".
        if (number <= 9) {
            string = "0" + String.valueOf(number);
        } else {
            string = String.valueOf(number);
        }

        return string;
    }

    /**
     * Instantiates a new count view.
     *
     * @param context CountView
     * @param content TicketHeaderContentCount
     */
    public CountView(Context context, TicketHeaderContentCount content) {
        super(context);

        mDefaultSchemata = content.getDefaultSchemata();
        mSchemata = content.getSchemata();

        orderSchemataKeys();

        mCounterUpdate = new Runnable() {
            public void run() {
                // A null handler means the view lost focus or was detached. The loop ends without
                // posting again.
                if (mHandler == null) {
                    return;
                }

                if (!didCounterFinish()) {
                    long delay = 1000;
                    if (mBlinking) {
                        delay = 500;
                    }

                    // While blinking, the ticks alternate between hidden and shown every 500 ms,
                    // which gives one visible refresh per second.
                    if (mBlinking && !mBlinkState) {
                        mBlinkState = true;
                        setVisibility(View.INVISIBLE);
                    } else {
                        mBlinkState = false;

                        setVisibility(View.VISIBLE);
                        updateCounterValue();
                        setText(getCounterValue());
                    }

                    mHandler.postDelayed(mCounterUpdate, delay);
                }
            }
        };
    }

    private IBorderStrategy borderStrategy = null;

    /**
     * set a strategy for use of ticket templates
     *
     * @param context        activity context
     * @param content        TicketHeaderContentCount
     * @param borderStrategy draws the border of this view
     */
    public CountView(Context context, TicketHeaderContentCount content, IBorderStrategy borderStrategy) {
        this(context, content);
        this.borderStrategy = borderStrategy;
    }

    /**
     * To override.
     *
     * @return true, if successful
     */
    protected abstract boolean didCounterFinish();

    /**
     * To override.
     *
     * @return string
     */
    protected abstract String getCounterValue();

    /**
     * To override.
     *
     * @return long
     */
    protected abstract long getRawCounterValue();

    /**
     * To override.
     */
    protected abstract void updateCounterValue();

    /**
     * Orders the schemata keys that we have some sort of hierarchy of time periods tied to a schemata.
     * <p>
     * The keys of mSchemata are not ordered, so they are parsed and sorted numerically.
     * e.g.
     * <p>
     * 86400 => %dd%
     * 0 => 0sec
     */
    private void orderSchemataKeys() {
        if (mSchemata == null) {
            return;
        }

        // Keys that are not numeric are logged and skipped, so their schemata can never be chosen.
        mOrderedSchemataKeys = new ArrayList<Long>(mSchemata.size());
        for (String key : mSchemata.keySet()) {
            try {
                mOrderedSchemataKeys.add(Long.valueOf(key));
            } catch (NumberFormatException e) {
                LogCat.e(TAG, e.getClass().getSimpleName() + " in orderSchemataKeys: " + e.getMessage());
            }
        }
        Collections.sort(mOrderedSchemataKeys);
    }

    /**
     * Fill schema.
     *
     * @param schema thw schema
     * @param millis the ms
     * @return string
     */
    @SuppressWarnings("deprecation")
    @TargetApi(9)
    protected String fillSchema(String schema, Long millis) {
        long diff = millis;
        long d;
        long h;
        long m;
        long s;

        // divide the value into its days-hours-minutes-seconds parts and
        // subtract them so we can create a valid string by giving each value
        // the largest possible part of the total value

        Calendar now = Calendar.getInstance(Locale.getDefault());
        // This Calendar is set but never read afterwards.
        now.setTimeInMillis(diff);

        // Only units that appear in the schema are taken out of diff. Without %d%, 90000000 ms
        // shows as 25 hours, not 1 day 1 hour.
        if (schema.contains("%d%") || schema.contains("%dd%")) {
            d = TimeUnit.MILLISECONDS.toDays(diff);
            diff -= d * MILLIS_PER_DAY;

            if (schema.contains("%d%")) {
                schema = schema.replace("%d%", String.valueOf(d));
            } else if (schema.contains("%dd%")) {
                schema = schema.replace("%dd%", addLeadingZero(d));
            }
        }

        if (schema.contains("%H%") || schema.contains("%HH%")) {
            h = TimeUnit.MILLISECONDS.toHours(diff);
            diff -= h * MILLIS_PER_HOUR;

            if (schema.contains("%H%")) {
                schema = schema.replace("%H%", String.valueOf(h));
            } else if (schema.contains("%HH%")) {
                schema = schema.replace("%HH%", addLeadingZero(h));
            }
        }

        if (schema.contains("%m%") || schema.contains("%mm%")) {
            m = TimeUnit.MILLISECONDS.toMinutes(diff);
            diff -= m * MILLIS_PER_MINUTE;

            if (schema.contains("%m%")) {
                schema = schema.replace("%m%", String.valueOf(m));
            } else if (schema.contains("%mm%")) {
                schema = schema.replace("%mm%", addLeadingZero(m));
            }
        }

        if (schema.contains("%s%") || schema.contains("%ss%")) {
            s = TimeUnit.MILLISECONDS.toSeconds(diff);

            if (schema.contains("%s%")) {
                schema = schema.replace("%s%", String.valueOf(s));
            } else if (schema.contains("%ss%")) {
                schema = schema.replace("%ss%", addLeadingZero(s));
            }
        }
        return schema;
    }

    /**
     * Gets the correct schemata for the current count value of the counter.
     * If there are no different schemata, for the current counting position we take the default.
     *
     * @return the schemata for the current value
     */
    protected String getCurrentSchema() {
        // Integer division, so 59999 ms counts as 59 seconds.
        long counterValueInSeconds = getRawCounterValue() / 1000L;

        // some preparations. we do not enforce a valid schemata hierarchy
        // (0 less than 86400 less than max value)
        // so we have to numerically order the keys to match a minimum schemata
        // if there is one

        // if we have an order which schemata has the right to be for the current
        // time, we have to get to the (hopefully) shortest entry which is at
        // most as long taken as the current timestamp.
        // if 'orderedSchemataKeys' is empty or missing this is skipped and the current
        // default schemata is used/displayed
        if (mOrderedSchemataKeys != null) {
            for (Long key : mOrderedSchemataKeys) {
                // Picks the first key greater than the value, so with keys 0 and 86400, 3600 s
                // selects key 86400. Values at or above the largest key fall back to the default.
                if (counterValueInSeconds < key) {
                    return mSchemata.get(String.valueOf(key));
                }
            }
        }

        // if form some reason there is still no schemata, we stay at default
        return mDefaultSchemata;
    }

    /**
     * on attached.
     */
    @Override
    protected void onAttachedToWindow() {
        updateCounterValue();
        setText(getCounterValue());
        super.onAttachedToWindow();
        // Counting stopped at an earlier detach starts again in a window that has focus.
        if (mHandler == null && hasWindowFocus()) {
            resetHandler(true);
        }
    }

    /**
     * On detached from window.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Stops counting, as the window may keep its focus.
        resetHandler(false);
        System.gc();
        super.onDetachedFromWindow();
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

    /**
     * Window focus changed.
     *
     * @param b the b
     */
    @Override
    public void onWindowFocusChanged(boolean b) {
        super.onWindowFocusChanged(b);
        resetHandler(b);
    }

    /**
     * Resets the counter handler and so the triggering of the counter
     * calculation.
     * This us done to stop counting if view is out of focus.
     *
     * @param b triggers if the handler will be set or removed
     */
    public void resetHandler(boolean b) {
        // Gaining focus always creates a new handler. If focus were gained twice without a loss in
        // between, the old handler's loop would keep posting.
        if (!b && mHandler != null) {
            mHandler.removeCallbacks(mCounterUpdate);
            mHandler = null;
        } else if (b) {
            mHandler = new Handler();
            mHandler.postDelayed(mCounterUpdate, 1000);
        }
    }

    /**
     * Sets the blinking.
     */
    public void setBlinking(boolean blinking) {
        mBlinking = blinking;
    }
}
