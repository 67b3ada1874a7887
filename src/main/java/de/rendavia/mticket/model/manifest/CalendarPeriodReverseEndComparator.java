/*
 * Sorts calendar periods descending by their end.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

/**
 * Orders periods by end, latest first.
 */
public class CalendarPeriodReverseEndComparator implements Comparator<CalendarPeriod> {

    @Override
    public int compare(CalendarPeriod lhs, CalendarPeriod rhs) {
        // Passing the arguments swapped reverses the natural order, so the latest end comes first.
        return rhs.getPeriodEnd().compareTo(lhs.getPeriodEnd());
    }
}
