package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;
import android.text.Spanned;

/**
* Input filter
* Filter for length of zone fields
*
*/
public class ZoneLengthInputFilter implements InputFilter {

    /** Max length */
    private int mMaxLength;

    /**
     * Constructor
     *
     * @param maxLength int
     */
    public ZoneLengthInputFilter(int maxLength) {
        mMaxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A maximum of 0 disables the length limit.
        if (mMaxLength == 0) {
            return null;
        } else {
            // Checks the length the field would have after the edit.
            if (dest.length() - (dend - dstart) + (end - start) > mMaxLength) {
                return ""; //$NON-NLS-1$
            } else {
                return null;
            }
        }
    }

}
