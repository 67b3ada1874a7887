package de.rendavia.mticket.date.interval;

import java.util.Calendar;

/**
 * This interface is used to check whether a date is in an interval or not.
 */
public interface DateInterval {

    /**
     * Checks whether the given date is in an interval.
     *
     * @param calendar the date to check
     * @return true if the dates matches the interval, otherwise false
     */
    boolean isInInterval(Calendar calendar);

}
