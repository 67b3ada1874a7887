/*
 * Filters instants against a list of calendar periods, either as a whitelist where only instants
 * inside some period match, or, by default, as a blacklist where instants inside any period are
 * excluded. contains answers for a single instant, while modifyLower and modifyUpper move a search
 * range's lower or upper Calendar to the nearest acceptable point and return false when no room is
 * left. Both modify methods work on a sorted copy of the periods, so the stored list keeps its
 * insertion order. The blacklist paths reuse one scratch Calendar, so concurrent calls on one
 * instance would share it.
 */
package de.rendavia.mticket.model.datefilter;

import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.model.manifest.CalendarPeriodBeginComparator;
import de.rendavia.mticket.model.manifest.CalendarPeriodReverseEndComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CalendarPeriodDatefilter extends Datefilter
{
    @SuppressWarnings("unused")
    private static final String TAG = CalendarPeriodDatefilter.class.getSimpleName();

    /**
     * Kept in insertion order; duplicates are accepted and nothing here checks entries for null.
     */
    private final List<CalendarPeriod> mPeriods = new ArrayList<>();
    /**
     * False by default, so a new filter treats its periods as excluded ranges.
     */
    private boolean mWhitelist;
    /**
     * Scratch calendar reused by both modify methods instead of allocating one per call.
     */
    private Calendar mTempCal;

    public CalendarPeriodDatefilter()
    {
        mWhitelist = false;
        mTempCal = Calendar.getInstance();
    }

    public void add(CalendarPeriod period)
    {
        mPeriods.add(period);
    }
    
    public void addAll(Collection<CalendarPeriod> periods)
    {
        mPeriods.addAll(periods);
    }
    
    public void clear()
    {
        mPeriods.clear();
    }

    @Override
    public boolean contains(long millis)
    {
        // The first period that contains millis decides the result. With no periods, a blacklist
        // matches every instant and a whitelist matches none.
        for (CalendarPeriod period : mPeriods)
        {
            if (period.contains(millis))
            {
                return mWhitelist;
            }
        }

        return !mWhitelist;
    }

    @Override
    public boolean modifyLower(Calendar cal, long upperLimit)
    {
        // Sorting a copy leaves mPeriods untouched, at the cost of one list allocation per call.
        ArrayList<CalendarPeriod> periods = new ArrayList<>(mPeriods);
        Collections.sort(periods, new CalendarPeriodBeginComparator());

        long limitTime = cal.getTimeInMillis();

        if (mWhitelist)
        {
            // The loop returns at the first period whose begin lies after the limit, so the chosen
            // period depends on the comparator's order. If no period qualifies, cal is left
            // unchanged and true is returned.
            for (CalendarPeriod period : periods)
            {
                if (period.contains(cal))
                {
                    // no need to alter cal's date
                    return true;
                }

                long periodStartTime = period.getPeriodBegin().getTimeInMillis();
                if (periodStartTime > limitTime)
                {
                    cal.setTimeInMillis(periodStartTime);
                    return true;
                }
            }
        }
        else
        {
            Calendar tempCal = mTempCal;
            tempCal.setTimeInMillis(limitTime);
            // Periods are tested against the limit's day as passed through clearTime, not against
            // its exact time.
            clearTime(tempCal);

            for (CalendarPeriod period : periods)
            {
                if (period.contains(tempCal))
                {
                    // tempCal keeps the new value, so later periods in the sorted copy are tested
                    // against it. Adjacent blocked periods therefore chain: with the limit on the
                    // 3rd and periods 1st–5th and 6th–8th, cal moves to the 6th and then to the
                    // 9th.
                    tempCal.setTimeInMillis(period.getPeriodEnd().getTimeInMillis());
                    tempCal.add(Calendar.DAY_OF_MONTH, 1);
                    long newTime = tempCal.getTimeInMillis();
                    cal.setTimeInMillis(newTime);

                    if (newTime >= upperLimit)
                    {
                        // no acceptable gap until upperLimit
                        return false;
                    }
                }
            }

        }

        return true;
    }

    @Override
    public boolean modifyUpper(Calendar cal, long lowerLimit)
    {
        ArrayList<CalendarPeriod> periods = new ArrayList<>(mPeriods);
        Collections.sort(periods, new CalendarPeriodReverseEndComparator());

        long limitTime = cal.getTimeInMillis();

        if (mWhitelist)
        {
            // Mirrors modifyLower: the first period, in the reverse comparator's order, that ends
            // before the limit pulls cal back to its end.
            for (CalendarPeriod period : periods)
            {
                if (period.contains(cal))
                {
                    return true;
                }

                long periodEndTime = period.getPeriodEnd().getTimeInMillis();
                if (periodEndTime < limitTime)
                {
                    if (limitTime > periodEndTime)
                    {
                        cal.setTimeInMillis(periodEndTime);
                    }
                    return true;
                }
            }
            // end of whitelist not found
            return false;
        }
        else
        {
            Calendar tempCal = mTempCal;
            tempCal.setTimeInMillis(limitTime);
            clearTime(tempCal);

            for (CalendarPeriod period : periods)
            {
                if (period.contains(tempCal))
                {
                    // The period begin goes through clearTime before stepping back one day. With
                    // the limit on the 7th and a period 5th–9th, cal moves to the 4th.
                    tempCal.setTimeInMillis(period.getPeriodBegin().getTimeInMillis());
                    clearTime(tempCal);
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    long newTime = tempCal.getTimeInMillis();
                    cal.setTimeInMillis(newTime);

                    // Compares against the already narrowed lower limit passed in by the caller.
                    if (newTime <= lowerLimit)
                    {
                        // no acceptable gap down to lowerLimit
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void setWhitelist(boolean whitelist)
    {
        mWhitelist = whitelist;
    }

    @Override
    public boolean canHaveGaps()
    {
        return true;
    }
}
