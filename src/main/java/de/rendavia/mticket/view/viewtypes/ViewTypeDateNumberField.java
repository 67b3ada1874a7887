/*
 * Converts a date typed on the number keyboard into the server form when it is stored, and back
 * into the user form when it is shown. setValue passes every value through toServerDateString.
 * getSummaryValue and updateView both use getReadableDateString, which depends on
 * ViewTypeDate.parseDate. Text that does not parse as a date is kept as typed, in both directions.
 */
package de.rendavia.mticket.view.viewtypes;

import android.text.InputType;

import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date typed in on the number keyboard, e.g. a birthday. The user writes "dd.MM.yyyy" (or the
 * eight digits alone); the value is kept and sent in the server form "yyyy-MM-dd" and shown in
 * the user form.
 */
public class ViewTypeDateNumberField extends ViewTypeText {

    /**
     * Pattern used for input without dots, e.g. "05031990".
     */
    private static final String USER_DATE_FORMAT_DIGITS = "ddMMyyyy";

    public ViewTypeDateNumberField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Returns the value in the user form, or unchanged when it is not a date.
     */
    public String getReadableDateString(String value) {
        Date date = ViewTypeDate.parseDate(value);
        if (date == null) {
            return value;
        }
        // Locale.ENGLISH keeps the formatted text independent of the device locale.
        return new SimpleDateFormat(ViewTypeDate.USER_DATE_FORMAT_SHORT, Locale.ENGLISH).format(date);
    }

    /**
     * Returns typed input in the server form, or unchanged when it is no valid date.
     */
    private static String toServerDateString(String input) {
        if (input == null) {
            return null;
        }
        // Any dot picks the dotted pattern, so "05.03.1990" and "05031990" give the same date.
        // Mixed input such as "0503.1990" fails the dotted pattern and is kept as typed.
        String pattern = input.contains(".") ? ViewTypeDate.USER_DATE_FORMAT_SHORT : USER_DATE_FORMAT_DIGITS;
        SimpleDateFormat userFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // 31.02. is rejected instead of becoming 02.03.
        userFormat.setLenient(false);
        try {
            // The trimmed text is parsed, but a failure returns the input untrimmed.
            Date date = userFormat.parse(input.trim());
            return new SimpleDateFormat(ViewTypeDate.SERVER_DATE_FORMAT_SHORT, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return input;
        }
    }

    @Override
    protected void setInputType(DialogViewHolder holder, BaseLayoutField model) {
        // Turns off the password toggle of the input layout and requests the date variant of the
        // datetime keyboard.
        holder.getTextInputLayout().setPasswordVisibilityToggleEnabled(false);
        holder.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        holder.setupKeyboardNextButton(this);
    }

    @Override
    public void setValue(String newValue, boolean updateViews) {
        // A value already in server form, e.g. "1990-03-05", has no dot and fails the strict digit
        // pattern, so it is stored unchanged.
        super.setValue(toServerDateString(newValue), updateViews);
    }

    @Override
    protected String getSummaryValue() {
        return getReadableDateString(getValue());
    }

    @Override
    protected void updateView(ViewHolder viewHolder, String value, int tag) {
        // Only the value is shown in the user form; an error text (tag ID_ERROR) is kept.
        super.updateView(viewHolder, tag == ID_VALUE && value != null ? getReadableDateString(value) : value, tag);
    }
}
