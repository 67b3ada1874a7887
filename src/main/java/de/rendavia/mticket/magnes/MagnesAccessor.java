/*
 * Static entry points that always report the feature as unavailable. init and the onResume,
 * onPause and onDestroy hooks do nothing, getLibVersion returns an empty string and getPairingId
 * returns null. The private constructor keeps the class from being instantiated.
 */
package de.rendavia.mticket.magnes;

import android.content.Context;

import androidx.annotation.Nullable;

import de.rendavia.mticket.FeatureChecker;

public class MagnesAccessor {

    @SuppressWarnings("unused")
    private static final String TAG = MagnesAccessor.class.getSimpleName();

    private MagnesAccessor() {
    }

    public static void init(Context context, @Nullable String callingPackage) {

    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }

    public static int isAvailable(Context context) {
        // Always AVAIL_FEATURE_NOT_AVAILABLE, whatever context is passed.
        return FeatureChecker.AVAIL_FEATURE_NOT_AVAILABLE;
    }

    public static String getLibVersion() {
        return "";
    }

    public static String getPairingId() {
        // Callers must handle null here, not an empty string as getLibVersion gives.
        return null;
    }

}
