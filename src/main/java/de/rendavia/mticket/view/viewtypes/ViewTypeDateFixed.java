/*
 * Date field whose date largely comes from a slider built from the model content with a semester
 * provider, which may be fixed. When the slider is not changeable, no dialog is created, setValue
 * only disables the field and the view stays disabled. The default value and semester-type changes
 * take the slider's initial time, setting an invalid-date error when there is none. For the
 * INTERVAL_SOFORT interval putJsonValue writes nothing.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.model.manifest.SemesterInferfaces;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DBSemesterProvider;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ViewTypeDateFixed extends ViewTypeDate implements SemesterInferfaces.SemesterTypeChangedListener {

    private static final String INTERVAL_SOFORT = "Sofort";

    private static final String TAG = "ViewTypeDateFixed";

    public ViewTypeDateFixed(final LayoutFieldView view) {
        super(view);
    }

    @Override
    public Dialog createDialog() {
        if (getSlider().isChangeable()) {
            return super.createDialog();
        } else {
            setViewEnabled(false);
            // A null dialog is not cached by getDialog, so each call re-checks the slider and
            // disables the view again.
            return null;
        }
    }

    @Override
    protected ValidationDateSlider createSlider() {
        // Semester and title providers and the validator date limits are applied before init runs,
        // and the date listener afterwards.
        ValidationDateSlider slider = ValidationDateSlider.newUninitedSlider(getModel().getContent(), isChangable());
        slider.setSemesterProvider(new DBSemesterProvider(getContext()));
        slider.setTitleProvider(this);
        setValidatorDateLimits(slider);
        slider.init();
        slider.setOnDateSetListener(this);
        return slider;
    }

    @Override
    protected String getDefaultValue() {
        String data;
        final ValidationDateSlider slider = getSlider();
        // Besides returning the default, this sets mCalendar, the stored value and the enabled
        // state from the slider.
        mCalendar = slider.getInitialTime();
        if (mCalendar != null) {
            setValueCalendar(mCalendar);
            final SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG);
            data = format.format(mCalendar.getTime());
        } else {
            data = null;
            // No initial time gives a null default and an invalid-date error.
            setError(new ValidationError(getContext().getString(R.string.validation_date_invalid)));
        }
        setViewEnabled(slider.isChangeable());
        return data;
    }

    @Override
    protected JsonElement getDefaultValueFromContent() {
        JsonElement dataElement = super.getDefaultValueFromContent();
        // Only a JSON string is parsed into the calendar; numbers, null and other types are
        // returned without touching mCalendar.
        if (dataElement.isJsonPrimitive() && dataElement.getAsJsonPrimitive().isString()) {
            setValueToCalendarInternal(dataElement.getAsString());
        }
        return dataElement;
    }

    @Override
    public void onSemesterTypeChanged(final int semesterChoices) {
        final ValidationDateSlider slider = getSlider();
        // Nothing changes unless changeSemesterType reports a change.
        if (slider.changeSemesterType(semesterChoices)) {
            setViewEnabled(slider.isChangeable());
            mCalendar = slider.getInitialTime();
            if (mCalendar != null) {
                setValueCalendar(mCalendar);
            } else {
                setError(new ValidationError(getContext().getString(R.string.validation_date_invalid)));
            }
        }
    }

    @Override
    public void putJsonValue(final JsonObject block, final boolean ignoreLocalErrors, final boolean forFavourite) {
        if (!INTERVAL_SOFORT.equals(getSlider().getInterval())) {
            // Falls back to the slider's initial time only when the slider has a selectable time.
            if (mCalendar == null && getSlider().getChoices() != ValidationDateSlider.CHOICES_INVALID) {
                mCalendar = getSlider().getInitialTime();
            }
            super.putJsonValue(block, ignoreLocalErrors, forFavourite);
        }
    }

    @Override
    public void setValue(final String value) {
        if (getSlider().isChangeable()) {
            super.setValue(value);
            if (hasValue()) {
                setValueToCalendarInternal(value);
            }
        } else {
            // A slider that is not changeable ignores the value and only disables the view.
            setViewEnabled(false);
        }
    }
}
