/*
 * Minute-precision interval. Alignment only clears seconds and milliseconds, while units are whole
 * days, aligned to the day start and stepped by one calendar day. A minute step of one lets the
 * time of day be chosen within a day. The label shows abbreviated weekday, date, year and time.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.text.format.DateUtils;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a point in time to the minute: a day and the time of day on it.
 */
public class IntervalTime extends Interval {

    public IntervalTime(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public void alignTime(final Calendar cal) {
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    @Override
    protected void alignUnit(final Calendar cal) {
        // Units are aligned to the day start separately from alignTime, which keeps the hour and
        // minute.
        alignDayStartTime(cal);
    }

    @Override
    protected boolean addUnit(final Calendar cal) {
        cal.add(Calendar.DATE, 1);
        return true;
    }

    @Override
    protected boolean isDayBased() {
        return true;
    }

    @Override
    protected int getMinuteStep() {
        return 1;
    }

    @Override
    public String formatDateTime(final Context context, final Date time) {
        return DateUtils.formatDateTime(context, time.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
    }
}
