/*
 * Base for date fields that pick a date through a ValidationDateSlider dialog and keep the choice
 * in mCalendar. Values move between server text, user text and a Calendar: parseDate reads either
 * text family, getServerDateFormat picks the date-only server form at midnight, and
 * getReadableDateTime uses the slider to format for display. The slider and dialog are built
 * lazily and cached, and subclasses supply the slider. onDateSet, setValue and
 * setValueToCalendarInternal keep mCalendar, mRawValue and the slider's initial time in step,
 * while putJsonValue sends the long server form.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.validator.DateValidator;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public abstract class ViewTypeDate extends ViewTypeDialog implements ValidationDateSlider.OnDateSetListener,
        ValidationDateSlider.TitleProvider {

    private static final String TAG = "ViewTypeDate";
    static final String SERVER_DATE_FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
    static final String SERVER_DATE_FORMAT_SHORT = "yyyy-MM-dd";
    public static final String USER_DATE_FORMAT_LONG = "dd.MM.yyyy HH:mm:ss";
    public static final String USER_DATE_FORMAT_SHORT = "dd.MM.yyyy";
    /**
     * Cached by getDialog; a null result from createDialog is not cached, so creation is retried
     * on the next call.
     */
    private Dialog mDialog;

    protected Calendar mCalendar;
    private ValidationDateSlider mSlider;
    /**
     * Server-format text of the last date set through setValueCalendar, returned as the dialog
     * result.
     */
    private String mRawValue;

    public ViewTypeDate(final LayoutFieldView view) {
        this(view, true);
    }

    public ViewTypeDate(final LayoutFieldView view, final boolean changable) {
        super(view, changable);
        addDateValidator();
    }

    private void addDateValidator() {
        // Only an existing RequiredValidator is changed; it gets the date message when
        // StringUtils.isGraphic rejects its current one.
        int index = getValidators().getValidatorIndexByClass(RequiredValidator.class);
        if (index >= 0) {
            RequiredValidator validator = (RequiredValidator) getValidators().get(index);
            if (!StringUtils.isGraphic(validator.getErrorMessage())) {
                validator.setErrorMessage(getContext().getString(R.string.validator_date));
            }
        }
    }

    private String getReadableDateTime(String data) {
        // Text that cannot be parsed or formatted is returned unchanged, so unknown forms still
        // display.
        Date date = parseDate(data);
        if (date != null) {
            try {
                data = getSlider().formatDateTime(getContext(), date);
            } catch (Exception e) {
                LogCat.stackTrace(TAG, "getReadableDateTime: error: ", e);
            }
        }
        return data;
    }

    @Nullable
    public static Date parseDate(String data) {
        if (data == null) {
            return null;
        }
        try {
            // The long server format stays in use when the text contains neither "-" nor ".".
            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG, Locale.ENGLISH);
            if (data.contains("-")) {
                if (data.contains(":")) {
                    sdf = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG, Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat(SERVER_DATE_FORMAT_SHORT, Locale.ENGLISH);
                }
            }
            // Tested after the "-" check, so text containing both characters uses a user format; a
            // ":" selects the form with time.
            if (data.contains(".")) {
                if (data.contains(":")) {
                    sdf = new SimpleDateFormat(USER_DATE_FORMAT_LONG, Locale.ENGLISH);
                } else {
                    sdf = new SimpleDateFormat(USER_DATE_FORMAT_SHORT, Locale.ENGLISH);
                }
            }
            // A failure is logged and gives null, as does null input.
            return sdf.parse(data);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "", e);
        }
        return null;
    }

    @Override
    public Dialog createDialog() {
        return getSlider().createDialog(getContext());
    }

    protected abstract ValidationDateSlider createSlider();

    @Override
    protected String getDefaultValue() {
        // Turns the parent's stored default text into the slider's display formatting.
        String defaultValue = super.getDefaultValue();
        if (defaultValue != null) {
            defaultValue = getReadableDateTime(defaultValue);
        }
        return defaultValue;
    }

    @Override
    public Dialog getDialog() {
        if (mDialog == null) {
            mDialog = createDialog();
        }
        return mDialog;
    }

    @Override
    public String getDialogResult() {
        return mRawValue;
    }

    protected SimpleDateFormat getServerDateFormat(final Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only hour and minute are tested, so any time at 00:00 uses the date-only form whatever
        // its seconds.
        if (calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.HOUR_OF_DAY) == 0) {
            dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT_SHORT, Locale.ENGLISH);
        }
        return dateFormat;
    }

    public ValidationDateSlider getSlider() {
        if (mSlider == null) {
            mSlider = createSlider();
        }
        return mSlider;
    }

    @Override
    protected String getSummaryValue() {
        // Stays empty when no date has been chosen.
        String format = "";
        if (mCalendar != null) {
            Date date = mCalendar.getTime();
            // Goes through server text first so the summary is formatted the same way as other
            // displayed values.
            format = getServerDateFormat(date).format(date);
            format = getReadableDateTime(format);
        }
        return format;
    }

    @Override
    public String getTitle() {
        return getModel().getLabel();
    }

    @Override
    public boolean isEmpty(boolean isValidateValue) {
        // Empty only when no calendar is set and the value text does not parse as a date.
        return mCalendar == null && parseDate(getValueToValidate(isValidateValue)) == null;
    }

    @Override
    public void onDateSet(final ValidationDateSlider dateSlider, final Calendar calendar) {
        mCalendar = calendar;
        // Keeps the slider's calendar and stores its server text as the value.
        setValueCalendar(calendar);
    }

    @Override
    public void putJsonValue(final JsonObject block, final boolean ignoreLocalErrors, final boolean forFavourite) {
        if (mCalendar != null) {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG, Locale.ENGLISH);
            addPropertyToRequestBlock(block, format.format(mCalendar.getTime()));
        }
    }

    @Override
    public void setLocalValidationError(final String error) {
        // getDialog may build the dialog here; the error is shown as a toast only while it is
        // visible, and the slider is reset to its initial time so the rejected choice is undone.
        if (getDialog() != null) {
            if (getDialog().isShowing()) {
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
            if (getSlider().getInitialTime() != null) {
                getSlider().setTime(getSlider().getInitialTime());
            }
        }
    }

    protected void setValidatorDateLimits(ValidationDateSlider slider) {
        List validators = getValidators().getValidatorListByClass(DateValidator.class);

        List<DateValidator> minDateVals = ValidatorList.filterAndOrderDateValidators(validators, true);
        List<DateValidator> maxDateVals = ValidatorList.filterAndOrderDateValidators(validators, false);

        // The lower bound comes from the last of the ordered minimum validators and the upper
        // bound from the first of the ordered maximum validators; which is strictest follows the
        // ordering of filterAndOrderDateValidators.
        if (minDateVals.size() > 0) {
            slider.setMinDate(minDateVals.get(minDateVals.size() - 1).getValidationDate());
        }

        if (maxDateVals.size() > 0) {
            slider.setMaxDate(maxDateVals.get(0).getValidationDate());
        }
    }

    @Override
    public void setValue(final String value) {
        super.setValue(value);
        // Only a set value updates the calendar; unparseable text leaves mCalendar as it was.
        if (hasValue()) {
            setValueToCalendarInternal(value);
        }
    }

    public void setValueCalendar(final Calendar calendar) {
        try {
            Date dateObject = calendar.getTime();
            SimpleDateFormat format = getServerDateFormat(dateObject);
            // A time at 00:00 gives "yyyy-MM-dd" text, any other time "yyyy-MM-dd HH:mm:ss".
            mRawValue = format.format(dateObject);
            getSlider().setInitialTime(calendar);
            // Calling the parent directly skips this class's setValue, so the text is not parsed
            // back into mCalendar.
            super.setValue(mRawValue);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "", e);
        }
    }

    protected void setValueToCalendarInternal(final String value) {
        Date date = parseDate(value);
        if (date != null) {
            // A new calendar replaces the old one instead of changing it.
            mCalendar = new GregorianCalendar();
            mCalendar.setTime(date);
            if (getSlider() != null) {
                getSlider().setInitialTime(mCalendar);
            }
        }
    }

    @Override
    protected void updateView(final ViewHolder dialogViewHolder, final String value, final int tag) {
        // Stored values are shown in readable form; null passes through unchanged.
        super.updateView(dialogViewHolder, value != null ? getReadableDateTime(value) : value, tag);
    }
}
