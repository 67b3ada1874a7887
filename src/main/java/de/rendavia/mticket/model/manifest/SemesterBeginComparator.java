/*
 * Sorts semesters ascending by their begin in milliseconds.
 */
package de.rendavia.mticket.model.manifest;

import java.util.Comparator;

/**
 * Orders semesters by begin, earliest first.
 */
public class SemesterBeginComparator implements Comparator<Semester> {

    @Override
    public int compare(Semester lhs, Semester rhs) {
        // Long.compare avoids the overflow that subtracting two long values and casting to int
        // could cause.
        return Long.compare(lhs.getBegin(), rhs.getBegin());
    }
}
