/*
 * Restricts instants to an optional fixed window in epoch milliseconds, where NO_BOUND on either
 * side leaves that side open. contains rejects instants outside the window, modifyLower raises a
 * lower limit to the start and modifyUpper lowers an upper limit to the end. Neither modify method
 * ever reports an empty range; both always return true.
 */
package de.rendavia.mticket.model.datefilter;

import java.util.Calendar;
import java.util.Date;

public class OuterRangeDatefilter extends Datefilter
{
    @SuppressWarnings("unused")
    private static final String TAG = OuterRangeDatefilter.class.getSimpleName();

    /**
     * Because -1 is the sentinel, an actual bound of -1 ms cannot be expressed.
     */
    public static final int NO_BOUND = -1;

    private long mStart = NO_BOUND;
    private long mEnd = NO_BOUND;

    public OuterRangeDatefilter()
    {
    }

    private static String dateToString(long time)
    {
        // Values up to 1000, which include NO_BOUND, are printed as raw numbers instead of being
        // formatted as dates.
        if (time <= 1000)
        {
            return Long.toString(time);
        }
        else
        {
            return DatefilterList.DATE_FORMAT.format(new Date(time));
        }
    }

    private void dump(@SuppressWarnings("UnusedParameters") String methodName)
    {
    }

    @Override
    public boolean contains(long millis)
    {
        dump("contains");

        // Both bounds are inclusive: millis equal to mStart or mEnd still matches.
        if (mStart != NO_BOUND && millis < mStart)
        {
            return false;
        }

        if (mEnd != NO_BOUND && millis > mEnd)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean modifyLower(Calendar cal, long upperLimit)
    {
        dump("modifyLower");

        if (mStart != NO_BOUND)
        {
            long limitFrom = cal.getTimeInMillis();
            // Only ever tightens the limit; a limit already after mStart is kept.
            if (limitFrom < mStart)
            {
                cal.setTimeInMillis(mStart);
            }
        }

        return true;
    }

    @Override
    public boolean modifyUpper(Calendar cal, long lowerLimit)
    {
        dump("modifyUpper");

        if (mEnd != NO_BOUND)
        {
            long limitTo = cal.getTimeInMillis();
            // Only ever tightens the limit; a limit already before mEnd is kept.
            if (limitTo > mEnd)
            {
                cal.setTimeInMillis(mEnd);
            }
        }

        return true;
    }

    public void setEnd(long end)
    {
        mEnd = end;
    }

    public void setStart(long start)
    {
        mStart = start;
    }
}
