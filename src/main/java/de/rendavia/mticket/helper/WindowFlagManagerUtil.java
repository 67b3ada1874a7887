package de.rendavia.mticket.helper;

import android.app.Activity;
import android.view.WindowManager;

import de.rendavia.mticket.common.LogCat;

/**
 * Every method logs and does nothing when the activity is null; the check reports false in that
 * case.
 */
public class WindowFlagManagerUtil {

    private final static String TAG = "WindowManager";

    /**
     * Constructor.
     */
    private WindowFlagManagerUtil() {
    }

    /**
     * This action clears the touch limitations.
     *
     * @param activity Activity that window manager acts on.
     */
    public static void clearWindowFlagsNotTouchable(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else LogCat.e(TAG, "Activity is null in Class.");
    }

    /**
     * This action set the touch limitations.
     *
     * @param activity Activity that window manager acts on.
     */
    public static void setWindowFlagsNotTouchable(Activity activity) {
        if (activity != null) {
            // The mask limits the change to FLAG_NOT_TOUCHABLE, leaving other window flags as they
            // are.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else LogCat.e(TAG, "Activity is null in Class.");
    }

    /**
     * This action checks touch limitations status.
     *
     * @param activity Activity that window manager acts on.
     * @return whether the window is flagged as not touchable.
     */
    public static boolean isWindowFlagsNotTouchable(Activity activity) {
        if (activity != null) {
            // Reads the current window attributes, so it reflects flags set by any caller.
            if ((activity.getWindow().getAttributes().flags &
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                return true;
            }
        } else LogCat.e(TAG, "Activity is null in Class.");
        return false;
    }

}
