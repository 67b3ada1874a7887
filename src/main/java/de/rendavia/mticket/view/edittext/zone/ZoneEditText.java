package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import de.rendavia.mticket.view.edittext.LimitedEntryEditText;
import de.tickeos.mobile.android.R;

/**
 * This class is a single zone field for the ZoneMultiPart viewType.
 *
 */
public class ZoneEditText extends LimitedEntryEditText {

    /**
     * Zone input types
     *
     */
    public enum ZoneInputType {
        LETTERS, NUMERIC, ALPHANUMERIC;

        /**
         * Conversion with the capability to handle run-time exceptions.
         *
         * @param zoneInputType zoneInputType as String
         * @return Returns the instance if the specified instance exists, ALPHANUMERIC if not
         */
        public static ZoneInputType valueOfWithDefault(String zoneInputType) {
            try {
                // toUpperCase() follows the default locale. A null or unknown name falls through
                // to ALPHANUMERIC because every exception is caught.
                return ZoneInputType.valueOf(zoneInputType.toUpperCase());
            } catch (Exception ex) {
                return ZoneInputType.ALPHANUMERIC;
            }
        }
    }

    /** Min length for valid entries */
    private int mEntryMinLength = 0;

    /** Maximum length for valid entries */
    private int mEntryMaxLength = 0;

    /** Current input type */
    private ZoneInputType mZoneInputType = ZoneInputType.ALPHANUMERIC;

    /**
     * Constructor to be called when this view is created programmatically.
     *
     * @param context Context.
     */
    public ZoneEditText(Context context) {
        super(context);
    }

    /**
     * Constructor to be called when the layout is inflated.
     *
     * @param context Context.
     * @param attrs Attributes from the layout.
     */
    public ZoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor to be called when the layout is inflated.
     *
     * @param context Context.
     * @param attrs Attributes from the layout.
     * @param defStyle Default style.
     */
    public ZoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isEntryValid(CharSequence s) {
        // With a maximum of 0, only empty input is valid here, while the compound view treats a
        // maximum of 0 as unlimited.
        return s.length() <= mEntryMaxLength && s.length() >= mEntryMinLength;
    }

    /**
     * Set min and max length and other configurations
     * for current zone field.
     *
     * @param minLength min length of zone field
     * @param maxlength max length of zone field
     * @param inputType input type of zone field
     */
    public void configure(int minLength, int maxlength, String inputType) {
        mEntryMinLength = minLength;
        mEntryMaxLength = maxlength;

        mZoneInputType = ZoneInputType.valueOfWithDefault(inputType);

        switch (mZoneInputType) {
            case ALPHANUMERIC:
                // Default
                break;
            case LETTERS:
                // This sets the text class with capital characters. ZoneTypeInputFilter is what rejects
                // non-letters.
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                break;
            case NUMERIC:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }

        // Type filtering runs before length filtering. Setting these filters replaces any filters
        // already on the inner view.
        final InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new ZoneTypeInputFilter(mZoneInputType);
        filterArray[1] = new ZoneLengthInputFilter(mEntryMaxLength);
        getEditTextView().setFilters(filterArray);
    }

    /**
     * Gives the field an optional hint
     * after the zone compound view is inflated.
     */
    public void setOptionalHint() {
        setHint(getContext().getString(R.string.optional_value));
    }
}
