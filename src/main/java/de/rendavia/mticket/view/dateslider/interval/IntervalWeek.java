/*
 * Week interval. A time is aligned to the start of the first day of its week, following the
 * Calendar's first-day-of-week setting, and each step adds seven days. The label gives the week
 * number and a date range.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;
import android.text.format.DateUtils;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a calendar week; the ticket is valid from the first day of that week.
 */
public class IntervalWeek extends Interval {

    public IntervalWeek(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public void alignTime(final Calendar cal) {
        alignDayStartTime(cal);
        // Steps back day by day, so the week never begins after the given day.
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DATE, -1);
        }
    }

    @Override
    protected boolean addUnit(final Calendar cal) {
        cal.add(Calendar.DATE, 7);
        return true;
    }

    /**
     * The week number and the range from the given day to the last day of its week.
     */
    @Override
    public String formatDateTime(final Context context, final Date time) {
        final Calendar end = Calendar.getInstance();
        end.setTime(time);
        alignTime(end);
        // The week number is read from the aligned first day, before the seven days are added.
        final int week = end.get(Calendar.WEEK_OF_YEAR);
        // A range ending at midnight ends on the day before, so this shows the week's last day.
        end.add(Calendar.DATE, 7);
        return week + ": " + DateUtils.formatDateRange(context, time.getTime(), end.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
