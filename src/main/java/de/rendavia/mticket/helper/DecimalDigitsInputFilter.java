/*
 * Input filter that can restrict inserted text to letters or to digits and caps the field length
 * at mDigits characters, where 0 means no cap.
 */
package de.rendavia.mticket.helper;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

    private int mDigits;
    private String mInputType;

    public DecimalDigitsInputFilter(String inputType, int digits) {
        mDigits = digits;
        mInputType = inputType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {

        // One disallowed character rejects the whole inserted chunk by returning ""; a deletion
        // (start equals end) passes these loops untouched.
        if (mInputType != null && mInputType.equals("letters")) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetter(source.charAt(i))) {
                    return "";
                }
            }
        }
        if (mInputType != null && mInputType.equals("numeric")) {
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))) {
                    return "";
                }
            }
        }
        // Checks the length the field would have after the edit.
        if (mDigits == 0 || dest.length() - (dend - dstart) + (end - start) <= mDigits) {
            // Example for the check above: dest "123", limit 4, typing "45" gives 3 - 0 + 2 = 5,
            // so it is rejected; null keeps the input as typed.
            return null;
        }
        return "";
    }

}
