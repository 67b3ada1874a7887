/*
 * Quarter-hour interval: it reuses the minute interval, rounds the minute down to a multiple of
 * fifteen, and uses a minute step of fifteen.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;

/**
 * Selects a point in time on a quarter hour (:00, :15, :30, :45).
 */
public class IntervalTimeQuarter extends IntervalTime {

    private static final int QUARTER = 15;

    public IntervalTimeQuarter(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public void alignTime(final Calendar cal) {
        super.alignTime(cal);
        // Integer division rounds down: minute 44 gives 44 / 15 * 15 = 30.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) / QUARTER * QUARTER);
    }

    @Override
    protected int getMinuteStep() {
        return QUARTER;
    }
}
