/*
 * Excludes blacklisted weekdays, numbered as Calendar.DAY_OF_WEEK minus one, so 0 is Sunday and 6
 * is Saturday. contains checks a single instant through a shared scratch calendar. The modify
 * methods step the limit one day at a time, forward or backward, until they reach an allowed
 * weekday, keeping its time of day. canHaveGaps returns true because blocked weekdays split a
 * range.
 */
package de.rendavia.mticket.model.datefilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class WeekdayDatefilter extends Datefilter
{
    /**
     * Holds values 0 to 6; duplicates are allowed, and other values never match a day.
     */
    private final List<Integer> mBlacklist = new ArrayList<>();
    private final Calendar mTempCalendar = Calendar.getInstance();

    private boolean modifyTime(Calendar cal, int step)
    {
        final List<Integer> blacklist = mBlacklist;
        int nDaysChecked = 0;
        // The loop fails after more than seven steps, which happens only when all seven weekdays
        // are blacklisted.
        while (blacklist.contains(cal.get(Calendar.DAY_OF_WEEK) - 1))
        {
            cal.add(Calendar.DAY_OF_MONTH, step);
            ++nDaysChecked;
            if (nDaysChecked > 7)
            {
                return false;
            }
        }

        return true;
    }
    
    public void addAllToBlacklist(Collection<Integer> weekdays)
    {
        mBlacklist.addAll(weekdays);
    }
    
    public void addToBlacklist(Integer weekday)
    {
        mBlacklist.add(weekday);
    }

    @Override
    public boolean contains(long millis)
    {
        // An empty blacklist lets every instant match.
        if (mBlacklist == null || mBlacklist.size() <= 0)
        {
            return true;
        }

        Calendar cal = mTempCalendar;
        cal.setTimeInMillis(millis);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return !mBlacklist.contains(dayOfWeek);
    }

    @Override
    public boolean modifyLower(Calendar cal, long upperLimit)
    {
        // upperLimit is not consulted; only the seven-step cap can fail.
        return modifyTime(cal, 1);
    }

    @Override
    public boolean modifyUpper(Calendar cal, long lowerLimit)
    {
        long oldLimit = cal.getTimeInMillis();
        boolean success = modifyTime(cal, -1);
        if (!success)
        {
            return false;
        }

        if (oldLimit != cal.getTimeInMillis())
        {
            // the limit was moved backwards; move it one day
            // into the future again
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return true;
    }

    /**
     * Replaces the contents instead of appending to them, unlike the add methods.
     */
    public void setBlacklist(Collection<Integer> blacklist)
    {
        mBlacklist.clear();
        mBlacklist.addAll(blacklist);
    }

    @Override
    public boolean canHaveGaps()
    {
        return true;
    }
}
