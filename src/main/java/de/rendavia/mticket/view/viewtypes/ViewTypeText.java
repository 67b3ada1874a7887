/*
 * Shows a free-text layout field as an inline text input and keeps the field value in step with
 * what is typed. onCreateView inflates the layout and hands it to postprocessLayout, which sets
 * the label and the keyboard type from the model's content and attaches a focus-loss listener that
 * commits the trimmed text. The keyboard's Next action commits the untrimmed text and moves focus
 * on, while Done only toggles the soft keyboard. The current value is kept in the instance state
 * bundle across recreation and is added to the request JSON through addPropertyToRequestBlock.
 */
package de.rendavia.mticket.view.viewtypes;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.util.HashMap;

public class ViewTypeText extends ViewType implements TextView.OnEditorActionListener {
    private static final String KEYBOARD_TYPE = "keyboard_type";
    private static final String TAG = "ViewTypeText";
    private static final String TAG_TEXT_VALUE = "TEXT_VALUE";

    /**
     * Maps the model's keyboard_type strings to InputType flags; for example "email" gives
     * TYPE_CLASS_TEXT with the email variation, and "numbertext" gives plain text with no
     * capitalization flag. setInputType falls back to text with sentence capitalization for any
     * key not found here.
     */
    private static final HashMap<String, Integer> KEYBOARD_INPUT_MAP = new HashMap<>();

    static {
        KEYBOARD_INPUT_MAP.put("text", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        KEYBOARD_INPUT_MAP.put("numbertext", InputType.TYPE_CLASS_TEXT);
        KEYBOARD_INPUT_MAP.put("number", InputType.TYPE_CLASS_NUMBER);
        KEYBOARD_INPUT_MAP.put("phone", InputType.TYPE_CLASS_PHONE);
        KEYBOARD_INPUT_MAP.put("email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        KEYBOARD_INPUT_MAP.put("url", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    public ViewTypeText(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_autocomplete_inline, getFieldView(), false);
        DialogViewHolder viewHolder = new DialogViewHolder(layout);
        postprocessLayout(viewHolder, model);
        return viewHolder;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LogCat.d(TAG, "onEditorAction actionId=" + actionId + " KeyEvent=" + event);
        // Next commits the raw text through the one-argument setValue, which does not trim, and
        // then moves focus on; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            LogCat.v(TAG, "onEditorAction NEXT");
            setValue(v.getText().toString());
            focusNextView();
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            LogCat.v(TAG, "onEditorAction DONE");
            // Done does not commit the text here; the focus-loss listener in postprocessLayout
            // commits it when the view loses focus.
            InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }
        // Any other action returns false, so the default editor handling still runs.
        return false;
    }

    @Override
    public void onViewClick(ViewHolder viewHolder) {
        // Focus is requested first so that showSoftInput has a focused view to open the keyboard
        // for.
        viewHolder.getValueView().requestFocus();
        InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(viewHolder.getValueView(), InputMethodManager.SHOW_IMPLICIT);
    }

    protected void postprocessLayout(final DialogViewHolder holder, BaseLayoutField model) {
        setLabel(holder, model);
        setInputType(holder, model);
        // On focus loss the trimmed text is committed only when it differs from the current value,
        // so leaving an unchanged field causes no redundant setValue call.
        holder.getValueView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String value = holder.getValueView().getText().toString().trim();
                    if (!value.equals(getValue())) {
                        setValue(value, false);
                    }
                }
            }
        });
    }

    @Override
    public void putJsonValue(JsonObject result, boolean ignoreLocalErrors, boolean forFavourite) {
        addPropertyToRequestBlock(result, getValue());
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // A missing key gives null, and then the current value is left as it was. ID_VALUE redraws
        // the view in its normal, non-error state.
        String text = savedInstanceState.getString(getStateTag(ViewTypeText.class, TAG_TEXT_VALUE));
        if (text != null) {
            setCurrentValue(text);
            updateView(getViewHolder(), text, ID_VALUE);
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // A null value is not written, and restoreInstanceState then leaves the current value as
        // it was.
        super.saveInstanceState(outState);
        String text = getValue();
        if (text != null) {
            outState.putString(getStateTag(ViewTypeText.class, TAG_TEXT_VALUE), text);
        }
    }

    protected void setInputType(DialogViewHolder holder, BaseLayoutField model) {
        holder.getTextInputLayout().setPasswordVisibilityToggleEnabled(false);
        // The keyboard type is read from getModel() rather than the model parameter; a missing key
        // or an unmapped string both end in text with sentence capitalization.
        if (getModel().getContent().has(KEYBOARD_TYPE)) {
            String keyType = getModel().getContent().get(KEYBOARD_TYPE).getAsString();
            Integer keyTypeInt = KEYBOARD_INPUT_MAP.get(keyType);
            if (keyTypeInt != null) {
                holder.setInputType(keyTypeInt);
            } else {
                holder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
        } else {
            holder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        holder.setupKeyboardNextButton(this);
        // With horizontal scrolling off and at most three lines, long input wraps instead of
        // scrolling sideways.
        holder.getValueView().setHorizontallyScrolling(false);
        holder.getValueView().setMaxLines(3);
    }

    protected void setLabel(ViewHolder holder, BaseLayoutField model) {
        // The label is set only when it is non-null and has at least one printable character, so a
        // blank label leaves the layout's own label text.
        if (null != model.getLabel() && TextUtils.isGraphic(model.getLabel())) {
            holder.setLabelText(model.getLabel());
        }
    }

    @Override
    public void setLocalValidationError(String error) {
        // ID_ERROR shows the error. The typed text is then re-committed, trimmed, because the error
        // may arrive before the focus-loss listener has run.
        updateView(getViewHolder(), error.toString(), ID_ERROR);
        setCurrentValue(getViewHolder().getValueView().getText().toString().trim());
    }

    @Override
    protected void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
        // Guards against a call made before the view holder or its value view exists.
        if ((getViewHolder() != null) && (getViewHolder().getValueView() != null)) {
            getViewHolder().getValueView().setEnabled(isEnabled);
        }
    }
}
