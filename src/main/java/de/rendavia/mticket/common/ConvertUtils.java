/*
 * Conversion helpers that forward to ByteUtils and String.format.
 */
package de.rendavia.mticket.common;

import java.util.Calendar;
import java.util.Locale;

public class ConvertUtils
{
    /**
     * private constructor to prevent object creation of this utility class
     */
    private ConvertUtils()
    {
    }

    public static String convertByteArrayToHexString(byte[] bytes)
    {
        return ByteUtils.bytesToHex(bytes);
    }

    /**
     * Formats the calendars with a {@link String#format} pattern, e.g. "%td.%tm.%ty" with the same
     * calendar three times. A null locale applies no localization.
     */
    public static String convertCalendarToString(Locale locale, String format, Calendar... calendars)
    {
        // The cast passes the calendars as separate format arguments rather than as one array
        // argument, so each %t conversion uses the next calendar.
        return String.format(locale, format, (Object[]) calendars);
    }
}
