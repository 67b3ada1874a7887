/*
 * Month interval: alignment goes to the start of the day and then to day one of the month, each
 * step adds one calendar month, and the label shows only month and year.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.text.format.DateUtils;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a calendar month; the ticket is valid from the first day of that month.
 */
public class IntervalMonth extends Interval {

    public IntervalMonth(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public void alignTime(final Calendar cal) {
        alignDayStartTime(cal);
        // The day is set after alignDayStartTime, so the time of day that call leaves in place is
        // kept.
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    protected boolean addUnit(final Calendar cal) {
        // Stepping from day one never has to clamp the day, so 1 January steps to 1 February.
        cal.add(Calendar.MONTH, 1);
        return true;
    }

    @Override
    public String formatDateTime(final Context context, final Date time) {
        return DateUtils.formatDateTime(context, time.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }
}
