/*
 * Models a semester: the name and begin and end dates from JSON, plus the local id and type that
 * the caller sets. Dates are exposed as epoch milliseconds and can be turned into a
 * CalendarPeriod. The setters wrap the millisecond values in new Date objects.
 */
package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Calendar;
import java.util.Date;

/**
 * A semester from the manifest ({name, begin, end}, dates as plain days). Id and semester type
 * are not in the JSON: the id is the database row id (-1 until stored) and the type is the key the
 * manifest groups the semesters under.
 */
public class Semester {
    /**
     * -1 is the default until the database assigns an id; transient keeps it and the type out of
     * JSON.
     */
    private transient int id = -1;
    private transient int semesterType;
    private String name;
    private Date begin;
    private Date end;

    public Semester() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSemesterType() {
        return semesterType;
    }

    public void setSemesterType(int semesterType) {
        this.semesterType = semesterType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns epoch milliseconds, not a Date, so callers cannot change the stored date.
     */
    public long getBegin() {
        return begin.getTime();
    }

    public void setBegin(long begin) {
        this.begin = new Date(begin);
    }

    public long getEnd() {
        return end.getTime();
    }

    public void setEnd(long end) {
        this.end = new Date(end);
    }

    /**
     * A new period from begin to end on every call, so callers may change it.
     */
    public CalendarPeriod getCalendarPeriod() {
        // Calendar.getInstance uses the device's default time zone and locale for both ends.
        Calendar periodBegin = Calendar.getInstance();
        periodBegin.setTimeInMillis(getBegin());
        Calendar periodEnd = Calendar.getInstance();
        periodEnd.setTimeInMillis(getEnd());
        return new CalendarPeriod(periodBegin, periodEnd);
    }
}
