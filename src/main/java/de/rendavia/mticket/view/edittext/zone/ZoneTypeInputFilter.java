/*
 * Rejects an edit when any inserted character does not fit the zone input type: letter fields take
 * only letters, numeric fields only digits, and alphanumeric fields take everything.
 */
package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;
import android.text.Spanned;

import de.rendavia.mticket.view.edittext.zone.ZoneEditText.ZoneInputType;

/**
 * Input filter for zone input types: alphanumeric, letters and numeric only.
 *
 */
public class ZoneTypeInputFilter implements InputFilter {

    /** Current input type */
    private ZoneInputType mInputType;

    /**
     * Constructor
     *
     * @param inputType {@link ZoneInputType}
     */
    public ZoneTypeInputFilter(ZoneInputType inputType) {
        mInputType = inputType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Starts as allowed so alphanumeric fields and deletions, where start equals end, always
        // pass.
        boolean entryAllowed = true;

        switch (mInputType) {
            case ALPHANUMERIC:
                // Default
                break;
            case LETTERS:
                for (int i = start; i < end; i++) {
                    // Character.isLetter also accepts letters outside A to Z.
                    if (!Character.isLetter(source.charAt(i))) {
                        entryAllowed = false;
                        break;
                    }
                }
                break;
            case NUMERIC:
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        entryAllowed = false;
                        break;
                    }
                }
                break;
        }

        // Null keeps the edit; an empty string drops the whole insert, so pasting "A1" into a
        // letters field adds nothing, not "A".
        return entryAllowed ? null : ""; //$NON-NLS-1$
    }
}
