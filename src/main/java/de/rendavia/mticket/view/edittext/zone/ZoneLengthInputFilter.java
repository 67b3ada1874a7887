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
    private int mDigits;

    /**
     * Constructor
     *
     * @param digits int
     */
    public ZoneLengthInputFilter(int digits) {
        mDigits = digits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A maximum of 0 disables the length limit.
        if (mDigits == 0) {
            return null;
        } else {
            // Checks the length the field would have after the edit.
            if (dest.length() - (dend - dstart) + (end - start) > mDigits) {
                return ""; //$NON-NLS-1$
            } else {
                return null;
            }
        }
    }

}
