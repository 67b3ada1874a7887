/*
 * Converts Formatter-style date conversions such as "%tY" into SimpleDateFormat patterns and
 * formats dates with them. translateFormat does plain text substitution from a fixed, unmodifiable
 * table built once in the static block, and the other two methods build on it with the given
 * locale.
 */
package de.rendavia.mticket.helper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateFormatter {

    private static final String TAG = "DateFormatter";

    private static final Map<String, String> replacements;

    static {
        HashMap<String, String> aMap = new HashMap<>();

        aMap.put("%tA", "EEEE");
        aMap.put("%ta", "EEE");
        aMap.put("%tB", "MMMM");
        aMap.put("%tb", "MMM");
        aMap.put("%th", "MMM");
        // Keys mapped to an empty string are removed from the pattern with nothing in their place.
        aMap.put("%tC", "");
        aMap.put("%td", "dd");
        aMap.put("%te", "d");
        aMap.put("%tD", "MM/dd/yy");
        aMap.put("%tF", "yyyy-MM-dd");
        aMap.put("%tj", "DDD");
        aMap.put("%tm", "MM");
        aMap.put("%tw", "ww");
        aMap.put("%tY", "yyyy");
        aMap.put("%ty", "yy");
        aMap.put("%tH", "HH");
        aMap.put("%tI", "hh");
        aMap.put("%tk", "H");
        aMap.put("%tl", "h");
        aMap.put("%tM", "mm");
        aMap.put("%tS", "ss");
        aMap.put("%tL", "SSS");
        aMap.put("%tN", "");
        aMap.put("%tp", "a");
        aMap.put("%Tp", "a");
        aMap.put("%tz", "Z");
        aMap.put("%tZ", "z");
        aMap.put("%tR", "HH:mm");
        aMap.put("%tT", "HH:mm:ss");
        aMap.put("%tr", "hh:mm:ss a");

        replacements = Collections.unmodifiableMap(aMap);
    }

    public static String getReadableDateTime(Date date, String format, Locale locale) {
        SimpleDateFormat sdf = getSimpleDateFormat(format, locale);
        return sdf.format(date);
    }

    public static SimpleDateFormat getSimpleDateFormat(String format, Locale locale) {
        String translatedFormat = translateFormat(format);

        return new SimpleDateFormat(translatedFormat, locale);
    }

    public static String translateFormat(String s) {
        String date = s;

        // Every key is three characters starting with "%t" or "%T" and no replacement contains
        // "%", so no substitution can create or break another key and the HashMap iteration order
        // does not change the result. Example: "%td.%tm.%tY %tH:%tM" becomes "dd.MM.yyyy HH:mm".
        for (String key : replacements.keySet()) {
            if (s.contains(key)) {
                // replaceAll takes a regex, but the keys hold no regex metacharacters and so match
                // literally; text outside the keys stays in the pattern as is.
                date = date.replaceAll(key, replacements.get(key));
            }
        }

        return date;
    }

}
