/*
 * Stands in for a backend export: exportBackendsAsJson ignores its arguments and does nothing, and
 * isActive always reports false.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.view.View;

public class BackendExporter
{
    private static final String TAG = "BackendExporter";

    public static void exportBackendsAsJson(final Context con, View dialogView)
    {
        // intentionally left empty
    }

    public static boolean isActive()
    {
        return false;
    }
}
