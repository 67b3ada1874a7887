package de.rendavia.mticket.helper;

import android.text.TextUtils;

/**
 * Utility operations for {@link String} objects.
 */
public class StringUtils {

    /**
     * Constructor.
     */
    private StringUtils() {
    }

    /**
     * Returns true, if the sequence is not null and every character in it represents a
     * printable character.
     *
     * @param text The sequence to check
     * @return whether every character in the sequence represents a printable character.
     * @see android.text.TextUtils#isGraphic(CharSequence)
     */
    public static boolean isGraphic(CharSequence text) {
        // Null counts as not graphic instead of being passed to TextUtils.
        return text != null && TextUtils.isGraphic(text);
    }
}
