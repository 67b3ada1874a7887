/*
 * Semester interval driven by the slider's semester list. Alignment moves a time to the begin of
 * its semester, or of the next one, and a step jumps to the first semester begin after the current
 * time. A semester's label is its name. Blacklist checks are passed to the base class but made at
 * the semester's last moment. Every lookup scans the list in order, so that list must be sorted by
 * begin.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.content.Context;

import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.Calendar;
import java.util.Date;

/**
 * Selects one of the slider's semesters; the ticket is valid from the begin of that semester.
 */
public class IntervalSemester extends Interval {

    public IntervalSemester(final ValidationDateSlider slider) {
        super(slider);
    }

    /**
     * A time inside a semester moves to the semester's begin, a time in a break to the begin of
     * the next semester; without one it moves to the start of its day.
     */
    @Override
    public void alignTime(final Calendar cal) {
        final Semester semester = findSemester(cal.getTimeInMillis(), true);
        if (semester != null) {
            cal.setTimeInMillis(semester.getBegin());
        } else {
            // With no semester containing or following the time, as after the last semester, the
            // time still gets a day-start alignment.
            alignDayStartTime(cal);
        }
    }

    @Override
    protected boolean addUnit(final Calendar cal) {
        // The semester list is sorted by begin.
        for (Semester semester : mSlider.getSemesterList()) {
            if (semester.getBegin() > cal.getTimeInMillis()) {
                cal.setTimeInMillis(semester.getBegin());
                return true;
            }
        }
        // No semester begins later, so false reports that there is no further unit to step to.
        return false;
    }

    /**
     * A semester is checked at its last moment, because the blacklisted break before it ends at
     * the end of the semester's first day.
     */
    @Override
    protected boolean isBlacklisted(final Calendar cal) {
        final Semester semester = findSemester(cal.getTimeInMillis(), false);
        if (semester == null) {
            return super.isBlacklisted(cal);
        }
        final Calendar last = Calendar.getInstance();
        // findSemester treats the end as exclusive, so the end minus one millisecond is the
        // semester's last moment.
        last.setTimeInMillis(semester.getEnd() - 1);
        return super.isBlacklisted(last);
    }

    /**
     * The semester containing the time, or with orNext the first one beginning after it.
     */
    private Semester findSemester(final long time, final boolean orNext) {
        for (Semester semester : mSlider.getSemesterList()) {
            // Begin is inclusive and end exclusive, so a time exactly at one semester's end falls
            // into the next semester if it begins there.
            if (semester.getBegin() <= time && time < semester.getEnd()) {
                return semester;
            }
        }
        if (orNext) {
            for (Semester semester : mSlider.getSemesterList()) {
                // The first later begin is the next semester only because the list is sorted by
                // begin.
                if (semester.getBegin() > time) {
                    return semester;
                }
            }
        }
        return null;
    }

    @Override
    public String formatDateTime(final Context context, final Date time) {
        final Semester semester = findSemester(time.getTime(), false);
        if (semester != null) {
            return semester.getName();
        }
        return formatDate(context, time.getTime());
    }
}
