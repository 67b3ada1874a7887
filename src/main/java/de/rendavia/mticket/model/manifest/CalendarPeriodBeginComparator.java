/*
 * Sorts calendar periods ascending by their begin, using the begin's own compareTo.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

/**
 * Orders periods by begin, earliest first.
 */
public class CalendarPeriodBeginComparator implements Comparator<CalendarPeriod> {

    @Override
    public int compare(CalendarPeriod lhs, CalendarPeriod rhs) {
        // Ties keep their relative order under a stable sort such as Collections.sort.
        return lhs.getPeriodBegin().compareTo(rhs.getPeriodBegin());
    }
}
