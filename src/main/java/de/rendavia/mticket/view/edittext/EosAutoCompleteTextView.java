/*
 * Autocomplete field whose constructors all set its input type. Its replaceText override only logs
 * the chosen text without calling super, so picking a drop-down item does not write that item into
 * the field by itself.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import de.rendavia.mticket.common.LogCat;

public class EosAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private final static String TAG = "EosAutoCompleteTextView";

    public EosAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public EosAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EosAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES // capitalize first letter
        );
    }

    /**
     * Because super is not called, the field's content only changes through code that calls
     * setText.
     */
    @Override
    protected void replaceText(CharSequence text) {
        LogCat.v(TAG, "replaceText: " + text.toString());
    }
}
