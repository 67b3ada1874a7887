/*
 * Holds a begin and an end calendar and reports whether a date lies strictly between them.
 */
package de.rendavia.mticket.date.interval;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class InSemesterInterval implements DateInterval {

    private final Calendar mBegin;
    private final Calendar mEnd;

    public InSemesterInterval(long beginMillis, long endMillis) {
        this.mBegin = new GregorianCalendar();
        this.mBegin.setTimeInMillis(beginMillis);
        this.mEnd = new GregorianCalendar();
        this.mEnd.setTimeInMillis(endMillis);
    }

    public InSemesterInterval(Calendar begin, Calendar end) {
        this.mBegin = begin;
        this.mEnd = end;
    }

    @Override
    public boolean isInInterval(Calendar calendar) {
        // Both bounds are exclusive: a date equal to begin or end, to the millisecond, is outside,
        // and if begin is after end no date matches.
        return mBegin.before(calendar) && mEnd.after(calendar);
    }

}
