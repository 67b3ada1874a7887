package de.rendavia.mticket.model;

import java.util.Calendar;

/**
 * This class represents a calendar period.
 *
 */
public class CalendarPeriod {

    /**
     * period type constants
     */
    public enum PeriodTyp {
        DAY, WEEK, MONTH
    }

    private Calendar mPeriodBegin;
    private Calendar mPeriodEnd;

    /**
     * Default Konstruktor.
     */
    public CalendarPeriod() {
    }

    /**
     * Cunstructor. Starts the Period at the given calender with the given period type. The type MONTH generates a period
     * of a whole month. <br />
     *
     *
     * @param periodBegin
     *            - begin of period
     * @param periodTyp
     *            - DAY generates a period, which starts at the given calendar und ends just before the same time on the
     *            next day, ...<br />
     */
    public CalendarPeriod(final Calendar periodBegin, final PeriodTyp periodTyp) {
        // End is a clone, so shifting it never moves the caller's begin calendar. The begin itself
        // is kept by reference.
        super();
        mPeriodBegin = periodBegin;
        mPeriodEnd = (Calendar) periodBegin.clone();
        switch (periodTyp) {
        case DAY:
            // The end is the last millisecond inside the period, for example 00:00 to 23:59:59.999
            // the next day.
            mPeriodEnd.add(Calendar.DATE, 1);
            mPeriodEnd.add(Calendar.MILLISECOND, -1);
            break;
        case WEEK:
            mPeriodEnd.add(Calendar.DATE, 7);
            mPeriodEnd.add(Calendar.MILLISECOND, -1);
            break;

        case MONTH:
            // Adding a month respects month lengths: Jan 31 plus one month clamps to Feb 28 or 29,
            // before minus 1 ms.
            mPeriodEnd.add(Calendar.MONTH, 1);
            mPeriodEnd.add(Calendar.MILLISECOND, -1);
            break;

        default:
            throw new IllegalArgumentException("invalid argument for type: " + periodTyp);
        }
    }

    /**
     * @param periodBegin
     *            - begin of period
     * @param periodEnd
     *            - end of period
     */
    public CalendarPeriod(final Calendar periodBegin, final Calendar periodEnd) {
        super();
        mPeriodBegin = periodBegin;
        mPeriodEnd = periodEnd;
    }

    /**
     * @param calendar
     *            - given calendar
     * @return true, if the period contains the given calendar, false other wise
     */
    public boolean contains(final Calendar calendar) {
        return contains(calendar.getTimeInMillis());
    }

    /**
     * @param millisec
     *            - given date as milliseconds since midnight, January 1, 1970 UTC
     * @return true, if the period contains the date, false other wise
     */
    public boolean contains(final long millisec) {
        // Begin is inclusive and end exclusive, so the final millisecond of a generated period is
        // excluded. Throws NullPointerException if either bound is unset.
        return millisec >= mPeriodBegin.getTimeInMillis() && millisec < mPeriodEnd.getTimeInMillis();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalendarPeriod other = (CalendarPeriod) obj;
        if (mPeriodBegin == null) {
            if (other.mPeriodBegin != null) {
                return false;
            }
        } else if (!mPeriodBegin.equals(other.mPeriodBegin)) {
            return false;
        }
        if (mPeriodEnd == null) {
            if (other.mPeriodEnd != null) {
                return false;
            }
        } else if (!mPeriodEnd.equals(other.mPeriodEnd)) {
            return false;
        }
        return true;
    }

    /**
     * @return the begin of period
     */
    public Calendar getPeriodBegin() {
        return mPeriodBegin;
    }

    /**
     * @return the end of period
     */
    public Calendar getPeriodEnd() {
        return mPeriodEnd;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Must use the same fields as equals so equal periods hash alike. Mutating begin or end
        // changes the hash.
        result = prime * result + (mPeriodBegin == null ? 0 : mPeriodBegin.hashCode());
        result = prime * result + (mPeriodEnd == null ? 0 : mPeriodEnd.hashCode());
        return result;
    }

    /**
     * @param calendar
     *            - given calendar
     * @return true, if the period contains the given calendar, false other wise
     *
     *         Alias for {@link #contains(Calendar)}.
     */
    public boolean isInPeriod(final Calendar calendar) {
        return contains(calendar);
    }

    /**
     * @param periodBegin
     *            - begin of period
     */
    public void setPeriodBegin(final Calendar periodBegin) {
        mPeriodBegin = periodBegin;
    }

    /**
     * @param periodEnd
     *            - end of period
     */
    public void setPeriodEnd(final Calendar periodEnd) {
        mPeriodEnd = periodEnd;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when either bound is null.
        return new StringBuilder().append("CalendarPeriod [mPeriodBegin=").append(mPeriodBegin.getTime()).append(", mPeriodEnd=")
                .append(mPeriodEnd.getTime()).append("]").toString();
    }
}
