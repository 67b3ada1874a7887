/*
 * Holds a status value: its text, tinted across its full length with a theme color, plus a color
 * id and a button background id that stays -1 until set.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import de.rendavia.mticket.helper.EosViewUtils;

public class StatusObject {
    private CharSequence text;
    private int colorId;
    private int buttonBackgroundId = -1;

    public int getButtonBackgroundId() {
        return buttonBackgroundId;
    }

    public int getColorId() {
        return colorId;
    }

    public CharSequence getText() {
        return text;
    }

    public void setButtonBackgroundId(int buttonBackgroundId) {
        this.buttonBackgroundId = buttonBackgroundId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public void setText(Context context, int textId, int colorId) {
        setText(context, context.getString(textId), colorId);
    }

    /**
     * The colorId here only tints the text through a span over the whole string; the colorId field
     * is not changed and must be set separately with setColorId.
     */
    public void setText(Context context, CharSequence text, int colorId) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        ssb.setSpan(new ForegroundColorSpan(EosViewUtils.getThemeColor(context, colorId)), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.text = ssb;
    }
}
