/*
 * Reports a date as being in the break by negating the parent's semester check, so a date exactly
 * on either bound counts as break.
 */
package de.rendavia.mticket.date.interval;

import java.util.Calendar;

public class InBreakInterval extends InSemesterInterval {

    public InBreakInterval(long beginMillis, long endMillis) {
        super(beginMillis, endMillis);
    }

    public InBreakInterval(Calendar begin, Calendar end) {
        super(begin, end);
    }

    @Override
    public boolean isInInterval(Calendar calendar) {
        return !super.isInInterval(calendar);
    }

}
