/*
 * Static helpers for building SQLite selections: they combine two WHERE clauses and write the "?"
 * placeholders for an IN list whose values are bound separately.
 */
package de.rendavia.mticket.peer;

import android.text.TextUtils;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /**
     * Joins two selections with AND, each in parentheses; an empty one is left out.
     */
    public static String concatenateWhere(String a, String b) {
        // An empty or null first part returns the second one unchanged, even when that one is null
        // too.
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    /**
     * Appends count comma-separated placeholders, e.g. 3 gives "?,?,?".
     */
    public static void appendPlaceholderList(StringBuilder builder, int count) {
        // A count of zero or less appends nothing, so the caller must not emit an empty "IN ()".
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
    }
}
