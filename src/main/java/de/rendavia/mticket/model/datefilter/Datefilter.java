/*
 * Defines the contract of a date rule. contains tests a single instant, and the two modify methods
 * move a range limit, held in a Calendar that they change in place, toward the accepted dates,
 * checked against the opposite limit in epoch milliseconds. Subclasses that can reject days inside
 * a range report this through canHaveGaps. clearTime is a shared helper for working with whole
 * days.
 */
package de.rendavia.mticket.model.datefilter;

import java.util.Calendar;

/**
 * A rule that accepts or rejects dates and narrows the limits of a date range to accepted dates.
 * Filters may only narrow: modifyLower never moves the lower limit back and modifyUpper never
 * moves the upper limit forward (DatefilterList checks this).
 */
public abstract class Datefilter
{
    /**
     * @return true if the date given in epoch milliseconds is accepted
     */
    public abstract boolean contains(long millis);

    /**
     * Moves the lower limit forward to the next accepted date.
     *
     * @param cal the lower limit, modified in place
     * @param upperLimit the current upper limit in epoch milliseconds
     * @return false if no accepted date lies between the limits
     */
    public abstract boolean modifyLower(Calendar cal, long upperLimit);

    /**
     * Moves the upper limit back to the previous accepted date.
     *
     * @param cal the upper limit, modified in place
     * @param lowerLimit the current lower limit in epoch milliseconds
     * @return false if no accepted date lies between the limits
     */
    public abstract boolean modifyUpper(Calendar cal, long lowerLimit);

    /**
     * @return true if the filter can reject dates in the middle of an accepted range
     */
    public boolean canHaveGaps()
    {
        // The default assumes that accepted dates form one unbroken range; subclasses that can
        // exclude single days must override it.
        return false;
    }

    /**
     * Sets the time of day to 00:00:00.000, keeping the date.
     */
    protected static void clearTime(Calendar cal)
    {
        // HOUR_OF_DAY is used so the result is midnight whether the time was AM or PM. For
        // example, 14:35:12.250 becomes 00:00:00.000 on the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
