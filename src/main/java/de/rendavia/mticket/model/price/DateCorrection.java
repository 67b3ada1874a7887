/*
 * Holds a correction whose corrected value is a date string from the backend, and converts that
 * string to a Date or a millisecond timestamp using one fixed pattern. It extends the shared
 * correction fields and writes corrected_value to the parcel after them. Reads and writes must
 * therefore keep the base-class order plus this one trailing string. CREATOR rebuilds instances
 * through the Parcel constructor, which hands off to readFromParcel.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;

import de.rendavia.mticket.common.LogCat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Concrete correction which sets a date. The value of this class is always based on the format
 * "yyyy-MM-dd HH:mm:ss".
 */
public class DateCorrection extends Correction {

    private static final transient String TAG = "DateCorrection";

    /**
     * One formatter is shared by all instances, and Locale.US keeps parsing independent of the
     * device locale.
     */
    private static transient SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private String corrected_value;

    /**
     * Gets the date from this correction.
     *
     * @return The date, based on {@link DateCorrection#corrected_value}.
     */
    public Date getCorrectedValueAsDate() {
        Date date;
        // A value that does not match the pattern is logged and replaced by the current moment, so
        // this path returns a Date rather than null.
        try {
            date = mDateFormat.parse(corrected_value);
        } catch (final ParseException e) {
            date = new Date();
            LogCat.e(TAG, e.getClass().getSimpleName() + " in  getCorrectedValueAsDate():" + e.getMessage());
        }
        return date;
    }

    /**
     * Milliseconds since the epoch of the parsed date, including the current-time fallback used
     * when parsing fails.
     */
    public long getCorrectedValueAsTimestamp() {
        return getCorrectedValueAsDate().getTime();
    }

    public String getCorrectedValue() {
        return corrected_value;
    }

    public void setCorrectedValue(final String corrected_value) {
        this.corrected_value = corrected_value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DateCorrection [").append(super.toString());
        sb.append(", corrected_value=").append(corrected_value);
        sb.append("]");
        return sb.toString();
    }

    public static final Creator<DateCorrection> CREATOR = new Creator<DateCorrection>() {
        @Override
        public DateCorrection createFromParcel(final Parcel source) {
            return new DateCorrection(source);
        }

        @Override
        public DateCorrection[] newArray(final int size) {
            return new DateCorrection[size];
        }
    };

    /**
     * Reads the base fields first and then corrected_value, mirroring writeToParcel.
     */
    protected void readFromParcel(final Parcel in) {
        super.readFromParcel(in);
        corrected_value = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(corrected_value);
    }

    public DateCorrection(final Parcel in) {
        readFromParcel(in);
    }

    public DateCorrection() {
    }
}
