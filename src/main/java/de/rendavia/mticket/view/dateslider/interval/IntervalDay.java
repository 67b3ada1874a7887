/*
 * Day interval for the validation date slider: a time is aligned to the start of its day, each
 * step adds one calendar day, and a choice is labelled with its date alone. It reports itself as
 * day based.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects a day; the ticket is valid from the start of that day.
 */
public class IntervalDay extends Interval {

    public IntervalDay(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public void alignTime(final Calendar cal) {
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
    public String formatDateTime(final Context context, final Date time) {
        return formatDate(context, time.getTime());
    }
}
