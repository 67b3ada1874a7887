/*
 * Expiry-month interval for a means of payment. It keeps the month alignment and stepping of
 * IntervalMonth but builds its own limits from the slider's now: from the current month to ten
 * years ahead, narrowed by the slider's min and max date. Nothing is blacklisted, and the label
 * shows month and year as digits.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.text.format.DateUtils;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects the month and year up to which a means of payment is valid, from the current month on.
 * It has its own limits, so it works with a slider that parsed no validation data; a min or max
 * date set on the slider narrows them.
 */
public class IntervalPayment extends IntervalMonth {

    private static final int YEARS_IN_FUTURE = 10;

    public IntervalPayment(final ValidationDateSlider slider) {
        super(slider);
        // Now is read from the slider here, so the initial time and the limits are fixed when the
        // interval is built.
        setInitialTime(slider.getNow());
        initLimits();
    }

    @Override
    protected Calendar getLowerLimit() {
        final Calendar lower = Calendar.getInstance();
        lower.setTimeInMillis(mSlider.getNow());
        alignTime(lower);
        // A min date counts only when it lies after the aligned current month, and it is then
        // aligned itself; for example, now on 17 March with a min date of 5 May gives the first of
        // May.
        if (mSlider.getMinDate() != null && mSlider.getMinDate().getTime() > lower.getTimeInMillis()) {
            lower.setTime(mSlider.getMinDate());
            alignTime(lower);
        }
        return lower;
    }

    @Override
    protected Calendar getUpperLimit() {
        final Calendar upper = Calendar.getInstance();
        upper.setTimeInMillis(mSlider.getNow());
        // For example, 17 March gives 17 March ten years later; unlike the lower limit, this is
        // not moved to the first of the month.
        upper.add(Calendar.YEAR, YEARS_IN_FUTURE);
        alignDayEndTime(upper);
        if (mSlider.getMaxDate() != null && mSlider.getMaxDate().getTime() < upper.getTimeInMillis()) {
            upper.setTime(mSlider.getMaxDate());
        }
        return upper;
    }

    @Override
    protected boolean isBlacklisted(final Calendar cal) {
        return false;
    }

    @Override
    public String formatDateTime(final Context context, final Date time) {
        return DateUtils.formatDateTime(context, time.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
    }
}
