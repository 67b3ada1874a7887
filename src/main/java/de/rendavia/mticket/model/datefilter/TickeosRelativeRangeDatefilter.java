/*
 * Allows a window relative to a reference instant mNow. The window runs from the start of the day
 * mDaysInPast "tickeos days" back, or from mNow itself when that count is not positive, to the
 * last millisecond of the day mDaysInFuture ahead. calculate computes both bounds lazily and
 * caches them; each setter clears mCalculated, so the next query recomputes. contains checks the
 * bounds inclusively and the modify methods clamp limits into them without ever failing. Until
 * setNow is called, mNow keeps its default of 0.
 */
package de.rendavia.mticket.model.datefilter;

import java.util.Calendar;

public class TickeosRelativeRangeDatefilter extends Datefilter
{
    @SuppressWarnings("unused")
    private static final String TAG = TickeosRelativeRangeDatefilter.class.getSimpleName();

    private int mDaysInPast = 0;
    private int mDaysInFuture = 0;
    private long mNow;
    private long mEarliest;
    private long mLatest;

    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Cache flag; every setter resets it so stale bounds are never used.
     */
    private boolean mCalculated = false;

    public TickeosRelativeRangeDatefilter()
    {
    }

    private void calculate()
    {
        if (mCalculated)
        {
            return;
        }

        final Calendar cal = mCalendar;

        // Zero or negative past days make the window start at mNow exactly, not at the start of
        // that day.
        if (mDaysInPast > 0)
        {
            cal.setTimeInMillis(mNow);
            clearTime(cal);
            modifyByTickeosDays(cal, -mDaysInPast);
            mEarliest = cal.getTimeInMillis();
        }
        else
        {
            mEarliest = mNow;
        }

        cal.setTimeInMillis(mNow);
        clearTime(cal);
        modifyByTickeosDays(cal, mDaysInFuture);
        // Fills the time fields with their maxima and 999 ms, giving the day's last millisecond.
        // For example, mNow at 10:00 with 0 future days yields 23:59:59.999 of the same day.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, 999);
        mLatest = cal.getTimeInMillis();

        mCalculated = true;
    }

    // every full 31 days count as one calendar month, the rest as days
    private static void modifyByTickeosDays(Calendar cal, int tickeosDays)
    {
        // The sign is split off so that division and remainder work on a positive count and both
        // parts step in the same direction.
        boolean negative = (tickeosDays < 0);
        if (negative)
        {
            tickeosDays = -tickeosDays;
        }

        // For example, 40 gives 1 month and 9 days. Starting from 31 January in a non-leap year,
        // adding the month clamps to 28 February, and the 9 days then give 9 March.
        int numMonths = tickeosDays / 31;
        int numDays = tickeosDays % 31;

        if (negative)
        {
            numMonths = -numMonths;
            numDays = -numDays;
        }

        cal.add(Calendar.MONTH, numMonths);
        cal.add(Calendar.DAY_OF_MONTH, numDays);
    }

    private void dump(@SuppressWarnings("UnusedParameters") String methodName)
    {
    }

    @Override
    public boolean contains(long millis)
    {
        calculate();
        dump("contains");

        if (millis < mEarliest)
        {
            return false;
        }

        if (millis > mLatest)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean modifyLower(Calendar cal, long upperLimit)
    {
        calculate();
        dump("modifyLower");

        long limitFrom = cal.getTimeInMillis();
        if (limitFrom < mEarliest)
        {
            cal.setTimeInMillis(mEarliest);
        }

        return true;
    }

    @Override
    public boolean modifyUpper(Calendar cal, long lowerLimit)
    {
        calculate();
        dump("modifyUpper");

        long limitTo = cal.getTimeInMillis();
        if (limitTo > mLatest)
        {
            cal.setTimeInMillis(mLatest);
        }

        return true;
    }

    public void setDaysInFuture(int daysInFuture)
    {
        mDaysInFuture = daysInFuture;
        mCalculated = false;
    }

    public void setDaysInPast(int daysInPast)
    {
        mDaysInPast = daysInPast;
        mCalculated = false;
    }

    public void setNow(long now)
    {
        mNow = now;
        mCalculated = false;
    }
}
