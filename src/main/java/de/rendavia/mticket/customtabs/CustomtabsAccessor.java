/*
 * Stub feature accessor: starting a browser only logs an error, and the availability check returns
 * a fixed result without inspecting anything.
 */
package de.rendavia.mticket.customtabs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import de.rendavia.mticket.FeatureAccessor;
import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.FeatureCheckerResult;
import de.rendavia.mticket.common.LogCat;

/**
 * Feature accessor for custom tabs, which are not available on this build.
 */
public class CustomtabsAccessor implements FeatureAccessor
{
    public static final int NOT_AVAILABLE_MESSAGE = 0;
    private static final String TAG = "CustomtabsAccessor";

    /**
     * Only logs an error, since no browser can be started on this build.
     *
     * @param activity The activity calls the start method.
     * @param uri      The URI of the HTML document to open.
     */
    public static void startBrowser(final Activity activity, final Uri uri)
    {
        // The activity and URI are ignored; nothing is opened and no exception is raised.
        LogCat.e(TAG, "startBrowser: not available on this build");
    }


    @Override
    public FeatureCheckerResult isAvailable(final Context context)
    {
        // The context is never read, so every call returns a new result carrying
        // FeatureChecker.AVAIL_OLD_APP whatever the device.
        return new FeatureCheckerResult(FeatureChecker.AVAIL_OLD_APP);
    }
}
