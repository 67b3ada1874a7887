package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.edittext.LimitedEntryEditText;
import de.rendavia.mticket.view.viewtypes.ViewTypeCustomAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compound view for the MultiPartZone view type.
 * This view contain at least one row of {@link ZoneEditText} fields.
 *
 */
public class ZoneCompoundView extends LinearLayout implements LimitedEntryEditText.OnEntryInsertedListener, ViewTypeCustomAlertDialog.TextEditorInterface, TextView.OnEditorActionListener {

    public static final String TAG = "ZoneCompoundView"; //$NON-NLS-1$

    /** Min length for valid zone field entries */
    private int mZoneMinLength = 0;

    /** Maximum length for valid entries */
    private int mZoneMaxLength = 0;

    /** Total number of zone fields */
    private int mNumberOfZoneFields = 0;

    /** Number of required zone fields */
    private int mNumberOfRequiredZoneFields = 0;

    /** Number of zone fields rows */
    private int mZoneFieldRows = 0;

    /** List of {@link ZoneEditText zone fields} */
    private final List<ZoneEditText> mZoneFields = new ArrayList<ZoneEditText>();

    /** OnModifiedListener */
    private OnZoneFieldsModifiedListener mOnZoneFieldsModifiedListener;

    /**
     * Interface for notify the MultipartZone viewType whether
     * the number or content of the fields are correct
     *
     */
    public interface OnZoneFieldsModifiedListener {

        /**
         * Indicate that the fields are filled correctly
         */
        void onZoneFieldsFilledCorrectly();

        /**
         * Indicate that the fields are not filled correctly
         */
        void onZoneFieldsFilledNotCorrectly();

        /**
         * Indicate that the quantity of the zone input fields is empty
         */
        void onZoneFieldQuantityEmpty();

        /**
         * Indicate that the quantity of the zone input fields is populated
         */
        void onZoneFieldQuantityNotEmpty();

        /**
         * Callback for completing entry in the actual zone field and going to the next one
         */
        void onZoneFieldIMEActionNext();
    }

    /**
     * Constructor to be called when this view is created programmatically.
     *
     * @param context Context.
     */
    public ZoneCompoundView(Context context) {
        super(context);

        setup();
    }

    /**
     * Constructor to be called when the layout is inflated.
     *
     * @param context Context.
     * @param attrs Attributes from the layout.
     */
    public ZoneCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    /**
     * Shared by both constructors so that inflated and programmatically created views get the same
     * horizontal, full-width layout.
     */
    protected void setup() {
        setWillNotDraw(false);
        setLayoutParams(getStandardLayoutParams());
        setOrientation(HORIZONTAL);
    }

    /** @return standard layout params */
    private static LayoutParams getStandardLayoutParams() {
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        return layoutParams;
    }

    /**
     * Inflates the zone view programmatically
     * depending on the number of zone fields and number of required ones
     *
     * @param window {@link Window}
     * @param numberOfRequiredZoneFields int
     * @param numberOfZoneFields int
     * @param minLength int
     * @param maxLength int
     * @param inputType String
     */
    public void inflateZoneFields(Window window, int numberOfRequiredZoneFields, int numberOfZoneFields, int minLength, int maxLength, String inputType) {
        mNumberOfRequiredZoneFields = numberOfRequiredZoneFields;
        mNumberOfZoneFields = numberOfZoneFields;
        mZoneMaxLength = maxLength;
        mZoneMinLength = minLength;

        // Listeners are notified before the old fields are cleared, so the count reflects the new
        // quantity but the zones still come from the previous fields.
        notifyListeners();

        // Only the list is cleared here. Child views added by an earlier call stay in the layout,
        // so calling this twice stacks the new fields after the old ones.
        mZoneFields.clear();

        // At most four fields per row
        if (mNumberOfZoneFields <= 4) {
            setOrientation(HORIZONTAL);
            for (int i = 0; i < mNumberOfZoneFields; i++) {
                final ZoneEditText zoneEditText = new ZoneEditText(getContext());
                zoneEditText.setDialogWindow(window);
                zoneEditText.setLayoutParams(getStandardLayoutParams());
                zoneEditText.setOnEntryInsertedListener(this);
                zoneEditText.getEditTextView().setOnEditorActionListener(this);
                zoneEditText.configure(mZoneMinLength, mZoneMaxLength, inputType);
                // Fields past the required count are optional; for example, 3 fields with 2
                // required give the optional hint to index 2 only.
                if (i >= mNumberOfRequiredZoneFields) {
                    zoneEditText.setOptionalHint();
                }
                mZoneFields.add(i, zoneEditText);
                addView(zoneEditText, i);
            }
        } else {
            setOrientation(VERTICAL);
            // Rows of four fields each; for example, 10 fields give ceil(10 / 4.0) = 3 rows
            // holding 4, 4 and 2 fields.
            mZoneFieldRows = (int) Math.ceil(mNumberOfZoneFields / (double) 4);
            // Create the zone fields before distributing them over the rows.
            for (int i = 0; i < mNumberOfZoneFields; i++) {
                final ZoneEditText zoneEditText = new ZoneEditText(getContext());
                zoneEditText.setDialogWindow(window);
                zoneEditText.setLayoutParams(getStandardLayoutParams());
                zoneEditText.setOnEntryInsertedListener(this);
                zoneEditText.getEditTextView().setOnEditorActionListener(this);
                zoneEditText.configure(mZoneMinLength, mZoneMaxLength, inputType);
                zoneEditText.setGravity(Gravity.CENTER);
                if (i >= mNumberOfRequiredZoneFields) {
                    zoneEditText.setOptionalHint();
                }
                mZoneFields.add(i, zoneEditText);
            }
            for (int i = 0; i < mZoneFieldRows; i++) {
                final LinearLayout zoneRowView = new LinearLayout(getContext());
                final LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rowParams.gravity = Gravity.CENTER_HORIZONTAL;
                zoneRowView.setLayoutParams(rowParams);
                // Row i takes fields i*4 up to but excluding min((i+1)*4, total), so the last row
                // may be shorter than four.
                for (int j = i * 4; j < Math.min((i + 1) * 4, mNumberOfZoneFields); j++) {
                    if ((j >= 0) && (j < mZoneFields.size())) {
                        zoneRowView.addView(mZoneFields.get(j));
                    }
                }
                addView(zoneRowView);
            }
        }
    }

    /**
     * Gives the fields of the last row the width of the first field.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // mZoneFieldRows stays 0 in the single-row case, so this resizing only applies to the
        // multi-row layout.
        if ((mZoneFields.size() > 0) && (mZoneFieldRows > 0)) {
            // getWidth() is the width from the previous layout pass, so it is 0 on the first
            // measure and the last row catches up on a later pass.
            final int internalMeasure = mZoneFields.get(0).getWidth();
            // Only the last row is resized, so a short row such as the final 2 of 10 fields
            // matches the width of a full row's field instead of stretching by weight.
            for (int i = (mZoneFieldRows - 1) * 4; i < Math.min(mZoneFieldRows * 4, mNumberOfZoneFields); i++) {
                LayoutParams rowParams = getStandardLayoutParams();
                rowParams.width = internalMeasure;
                if ((i >= 0) && (i < mZoneFields.size())) {
                    mZoneFields.get(i).setLayoutParams(rowParams);
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public String getText() {
        // Reading the text also writes the deduplicated and sorted zones back into the fields, so
        // this getter changes what the user sees.
        final List<String> zones = getZones();
        final List<String> zonesSorted = sortZones(zones);
        setText(zonesSorted, true);
        final String result = zonesSorted.toString();
        // Strips the brackets from List.toString(); for example, [A, B] becomes "A, B". An empty
        // list gives "".
        return result.substring(1, result.length() - 1);
    }

    @Override
    public void setText(String text) {
        if (text == null) {
            setText(new ArrayList<String>(), true);
        } else {
            // Splitting on commas and trimming is the inverse of getText(), which joins with ", ".
            final String[] array = text.split(","); //$NON-NLS-1$
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
            final List<String> zones = Arrays.asList(array);
            setText(zones, false);
        }
    }

    public void setText(List<String> zones, boolean alreadySorted) {
        clearZones();

        if (!alreadySorted) {
            zones = sortZones(zones);
        }

        // When there are more zones than fields, the first zones fill the fields in order. With
        // exactly two fields, the second field instead gets the last zone, so a range such as
        // A,B,C shows as A and C.
        if (mZoneFields.size() < zones.size()) {
            for (int i = 0; i < mZoneFields.size(); i++) {
                setZoneText(i, zones.get(i));
            }
            if (mZoneFields.size() == 2) {
                setZoneText(1, zones.get(zones.size() - 1));
            }
        } else {
            setZones(zones);
        }
    }

    /**
     * Sorts the zones depending on the backend configuration.
     * <p>
     * Duplicate entries are removed if not explicitly supported by the backend,
     * and the zones are sorted if the backend requests it.
     * </p>
     *
     * @param originalZones the raw zone list
     * @return list of zones with removed duplicates and sorted
     */
    public static List<String> sortZones(final List<String> originalZones) {

        List<String> sortedZones;
        if (originalZones == null) {
            sortedZones = new ArrayList<String>();
        } else {
            sortedZones = originalZones;

            // Deduplication keeps the first occurrence and its position because a LinkedHashSet
            // preserves insertion order.
            if (!BackendManager.getActiveBackend().hasFeatureKeepDuplicateTarifZones()) {
                // Delete duplicate zones: 'a,b,a' -> 'a,b'
                // Using LinkedHashSet to keep the order of the zones unchanged
                final Set<String> uniqueZonesSet = new LinkedHashSet<String>(sortedZones);
                sortedZones = new ArrayList<String>(uniqueZonesSet);
            }

            if (BackendManager.getActiveBackend().hasFeatureSortTicketZones()) {
                // Without deduplication this may sort the caller's own list in place. A fixed-size
                // list from Arrays.asList still allows sorting.
                Collections.sort(sortedZones);
            }
        }

        return sortedZones;
    }

    /**
     * Clear all the edit texts from the fields.
     */
    protected void clearZones() {
        for (int i = 0; i < mZoneFields.size(); i++) {
            setZoneText(i, null);
        }
    }

    /**
     * Return the texts of all non-empty fields.
     *
     * @return list of strings.
     */
    protected List<String> getZones() {
        final List<String> zones = new ArrayList<String>();
        if (mZoneFields.size() > 0) {
            for (BaseEditText zoneEditText : mZoneFields) {
                // Empty fields are skipped, so the result is shorter than the field count and the
                // indexes no longer match the field positions.
                if (zoneEditText.getText().length() > 0) {
                    zones.add(zoneEditText.getText().toString());
                }
            }
        }
        return zones;
    }

    /**
     * Return fields with correct content regarding length values.
     *
     * @return ArrayList<String>
     */
    public ArrayList<String> getValidZoneFieldContent() {
        final ArrayList<String> validFieldContent = new ArrayList<String>();

        if (mZoneFields != null && mZoneFields.size() > 0) {
            for (BaseEditText zoneEditText : mZoneFields) {
                final String currentText = zoneEditText.getText().toString();
                // A maximum length of 0 means no length limit, so every field counts as valid,
                // including empty ones.
                if ((currentText.length() <= mZoneMaxLength && currentText.length() >= mZoneMinLength) || mZoneMaxLength == 0) {
                    validFieldContent.add(zoneEditText.getText().toString());
                }
            }
        }

        return validFieldContent;
    }

    /**
     * Set a list of zones to the filds
     *
     * @param zones list of string
     */
    protected void setZones(List<String> zones) {
        clearZones();

        for (int i = 0; i < mZoneFields.size(); i++) {
            // Empty strings are skipped, leaving those fields cleared by clearZones().
            if (zones.size() > i && zones.get(i).length() > 0) {
                setZoneText(i, zones.get(i));
            }
        }
    }

    /**
     * Set a string to a spectific zone filed depending on what position it has
     *
     * @param zonesIndex int
     * @param zone String
     */
    protected void setZoneText(int zonesIndex, String zone) {
        if (mZoneFields.size() > zonesIndex) {
            // The listener is detached while the text is set programmatically, so clearing or
            // filling a field does not trigger a jump to another field or a notification.
            mZoneFields.get(zonesIndex).setOnEntryInsertedListener(null); // Do not call these listeners when entries are cleared
            mZoneFields.get(zonesIndex).setText(zone);
            mZoneFields.get(zonesIndex).setOnEntryInsertedListener(ZoneCompoundView.this);
        }
    }

    @Override
    public void setCursorToEnd() {
        if (mZoneFields != null && mZoneFields.size() > 0) {
            mZoneFields.get(0).setCursorToEnd();
        }
    }

    /**
     * Sets the listener notified on changes on the zone fields.
     *
     * @param listener OnModifiedListener
     */
    public void setOnZoneFieldsModifiedListener(OnZoneFieldsModifiedListener listener) {
        mOnZoneFieldsModifiedListener = listener;
    }

    /**
     * Notify listeners depending on the number of the required fields
     * and whether they are filled the correctly.
     */
    public void notifyListeners() {
        if (mOnZoneFieldsModifiedListener != null) {
            if (mNumberOfZoneFields <= 0) {
                mOnZoneFieldsModifiedListener.onZoneFieldQuantityEmpty();
                mOnZoneFieldsModifiedListener.onZoneFieldsFilledNotCorrectly();
            } else {
                mOnZoneFieldsModifiedListener.onZoneFieldQuantityNotEmpty();
                int filledCorrectlyCount = 0;
                int filledIncorrectlyCount = 0;
                final List<String> zones = getZones();
                for (int i = 0; i < zones.size(); i++) {
                    final String currentZone = zones.get(i);
                    // An empty zone with minimum length 0 counts as correct. Since getZones()
                    // drops empty fields, only non-empty entries are counted here in practice.
                    if ((currentZone.length() <= mZoneMaxLength && currentZone.length() >= mZoneMinLength)) {
                        filledCorrectlyCount++;
                    } else if (currentZone.length() > 0) {
                        filledIncorrectlyCount++;
                    }
                }
                // With no maximum length, the fields are always reported correct, whatever the
                // required count.
                if (mZoneMaxLength == 0) {
                    mOnZoneFieldsModifiedListener.onZoneFieldsFilledCorrectly();
                } else {
                    // Valid only when at least the required number of zones are within length and
                    // no entered zone is out of range.
                    if ((filledCorrectlyCount >= mNumberOfRequiredZoneFields) && (filledIncorrectlyCount == 0)) {
                        mOnZoneFieldsModifiedListener.onZoneFieldsFilledCorrectly();
                    } else {
                        mOnZoneFieldsModifiedListener.onZoneFieldsFilledNotCorrectly();
                    }
                }
            }
        }
    }

    /**
     * Remove all duplicate fields.
     */
    protected void removeDuplicateZonesInFields() {
        final List<String> preDuplicateRemovalZones = getZones();
        final Set<String> uniqueZonesSet = new LinkedHashSet<String>(preDuplicateRemovalZones);

        setZones(new ArrayList<String>(uniqueZonesSet));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
            LogCat.v(TAG, "onEditorAction actionId " + actionId); //$NON-NLS-1$
            // This assumes a listener is set. With none set, any of these editor actions throws a
            // NullPointerException.
            mOnZoneFieldsModifiedListener.onZoneFieldIMEActionNext();
            return true;
        }

        return false;
    }

    @Override
    public void onValidEntryInserted(final String insertedString) {
        jumpToNextField(insertedString);
        notifyListeners();
    }

    /**
     * Method to detect when the current field is fully filled with
     * correct content so to jump to the next field.
     *
     * @param enteredString String
     */
    protected void jumpToNextField(final String enteredString) {
        // Focus moves only when the entry reaches exactly the maximum length. The focus goes to
        // the first empty field, which may lie before the current field.
        if (enteredString.length() == mZoneMaxLength) {
            for (int i = 0; i < mZoneFields.size(); i++) {
                if (mZoneFields.get(i).getText().length() == 0) {
                    mZoneFields.get(i).requestFocus();
                    return;
                }
            }
        }
    }

    @Override
    public void onInvalidEntryInserted(final String insertedString) {
        // Invalid entries are handled the same as valid ones, so the listener still learns about
        // an invalid state.
        jumpToNextField(insertedString);
        notifyListeners();
    }
}
