/*
 * Wraps android.util.Log. Debug, info, verbose and warn calls print only when DEBUG is true. Error
 * and stackTrace calls always print, and stackTrace uses warn priority. Long messages are split
 * into pieces before printing, and null messages are dropped.
 */
package de.rendavia.mticket.common;

import android.os.Bundle;
import android.util.Log;

public class LogCat
{

    private static final boolean PRINT_LONG_MSGS = true;
    public static final boolean DEBUG = false;

    /**
     * private constructor to prevent object creation of this utility class
     */
    private LogCat()
    {
    }

    private static void print(int priority, String tag, String msg)
    {
        if (msg == null) {
            return;
        }
        if (PRINT_LONG_MSGS) {
            // Cuts at the last newline inside each 4000-character window and consumes that
            // newline; if there is none, it cuts at exactly 4000. For example, a 9000-character
            // message with no newlines prints as 4000, 4000 and 1000 characters.
            while (msg.length() > 4000) {
                String part = msg.substring(0, 4000);
                int lnIndex = part.lastIndexOf('\n');
                if (lnIndex >= 0) {
                    part = part.substring(0, lnIndex);
                    lnIndex++;  // if there is a ln... consume it
                } else {
                    lnIndex = 4000;
                }
                Log.println(priority, tag, part);
                msg = msg.substring(lnIndex);
            }
        }
        Log.println(priority, tag, msg);
    }

    public static String formatBundle(Bundle bundle)
    {
        if (bundle == null) {
            return "null";
        }

        // Reading any key makes the Bundle unpack its parcelled data, so toString then lists the
        // entries instead of only the parcel size.
        bundle.get("");
        return bundle.toString();
    }

    public static void d(String tag, String msg)
    {
        if (DEBUG) {
            LogCat.print(Log.DEBUG, tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        LogCat.print(Log.ERROR, tag, msg);
    }

    public static void i(String tag, String msg)
    {
        if (DEBUG) {
            LogCat.print(Log.INFO, tag, msg);
        }
    }

    public static void v(String tag, String msg)
    {
        if (DEBUG) {
            LogCat.print(Log.VERBOSE, tag, msg);
        }
    }

    public static void w(String tag, String msg)
    {
        if (DEBUG) {
            LogCat.print(Log.WARN, tag, msg);
        }
    }

    public static void stackTrace(String tag, Throwable t)
    {
        LogCat.print(Log.WARN, tag, Log.getStackTraceString(t));
    }

    public static void stackTrace(String tag, String msg, Throwable t)
    {
        LogCat.print(Log.WARN, tag, msg + ":\n" + Log.getStackTraceString(t));
    }
}
