/*
 * Gives short haptic feedback on a view, telling error from success only by the feedback constant
 * used; a null view is ignored.
 */
package de.rendavia.mticket.helper;

import android.view.HapticFeedbackConstants;
import android.view.View;

import de.rendavia.mticket.common.LogCat;

public final class HapticFeedbackHandler {

    public static final String TAG = "HapticFeedbackHandler";

    private HapticFeedbackHandler() {
    }

    public static void performErrorFeedback(View v) {
        if (v != null) {
            // FLAG_IGNORE_GLOBAL_SETTING requests the feedback regardless of the system-wide
            // haptic setting; the success method below uses the same flag.
            v.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            LogCat.v(TAG, "performed haptic error feedback");
        }
    }

    public static void performSuccessFeedback(View v) {
        if (v != null) {
            v.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_TAP,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            LogCat.v(TAG, "performed haptic success feedback");
        }
    }
}
