package de.rendavia.mticket.model.datefilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

/**
 * A list of date filters; a date matches only if it matches every filter.
 */
public class DatefilterList
{
    private static final String TAG = DatefilterList.class.getSimpleName();

    private static final long serialVersionUID = -4555267228863898988L;
    
    final public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.US);
    
    private final ArrayList<Datefilter> mFilters = new ArrayList<>();

    public DatefilterList()
    {
        
    }

    public DatefilterList(Collection<? extends Datefilter> filters)
    {
        mFilters.addAll(filters);
    }
    
    public boolean add(Datefilter filter)
    {
        return mFilters.add(filter);
    }
    
    public void clear()
    {
        mFilters.clear();
    }

    /**
     * A date matches only if every filter contains it; an empty list accepts every date.
     */
    public boolean contains(long millis)
    {
        ArrayList<Datefilter> filters = mFilters; 
        int nFilters = filters.size();
        for (int i = 0; i < nFilters; ++i)
        {
            Datefilter filter = filters.get(i);
            if (!filter.contains(millis))
            {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Narrows the given limits with all filters of this list.
     * 
     * @param eventFrom the lower limit, modified in place
     * @param eventTo the upper limit, modified in place
     * @return true if limits are ok, false if range between limits is empty
     */
    public boolean getLimits(Calendar eventFrom, Calendar eventTo)
    {
        // Limits from the previous pass, used to check that each filter only narrows the range and
        // to see whether it changed anything.
        long limitTo = eventTo.getTimeInMillis();
        long limitFrom = eventFrom.getTimeInMillis();
        
        ArrayList<Datefilter> filters = mFilters;
        int nFilters = filters.size();
        // Index of the first filter that can exclude dates in the middle of a range; -1 while none
        // has been seen.
        int firstGapRestriction = -1;
        
        for (int i = 0; i < nFilters; ++i)
        {
            Datefilter filter = filters.get(i);
            if (firstGapRestriction < 0)
            {
                if (filter.canHaveGaps())
                {
                    firstGapRestriction =  i;
                }
            }
            
            // The lower bound is narrowed first so modifyUpper gets the new lower limit as its
            // floor.
            if (!filter.modifyLower(eventFrom, limitTo))
            {
                return false;
            }
            
            long newLimitFrom = eventFrom.getTimeInMillis();
            if (newLimitFrom < limitFrom)
            {
                // A filter must never widen the range; a wider range could undo what earlier
                // filters narrowed and the rerun loop might never end.
                throw new IllegalStateException(filter.getClass() + " decreased lower limit");
            }
            if (newLimitFrom > limitTo)
            {
                // nothing is left to search
                return false;
            }
            
            if (!filter.modifyUpper(eventTo, newLimitFrom))
            {
                return false;
            }
            
            long newLimitTo = eventTo.getTimeInMillis();
            if (newLimitTo > limitTo)
            {
                throw new IllegalStateException(filter.getClass() + " increased upper limit");
            }
            if (newLimitFrom > newLimitTo)
            {
                // nothing is left to search
                return false;
            }
            
            // Filters with gaps may accept the old limits but not the new ones, so after any
            // change by a later filter the pass restarts at the first gapped filter. This ends
            // because limits only narrow.
            if (firstGapRestriction >= 0 && i > firstGapRestriction)
            {
                // apply the filters again, starting at the first gapped filter,
                // whenever a later filter has changed the limits
                if (newLimitTo != limitTo || newLimitFrom != limitFrom)
                {
                    // one less, because i will be incremented again
                    i = firstGapRestriction - 1;
                }
            }
            
            limitFrom = newLimitFrom;
            limitTo = newLimitTo;
        }
        
        return true;
    }
    
    public boolean remove(Datefilter filter)
    {
        return mFilters.remove(filter);
    }
    
    public Datefilter remove(int i)
    {
        return mFilters.remove(i);
    }
}
