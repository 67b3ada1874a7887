/*
 * Base of the slider's selectable units. Subclasses supply alignment, stepping to the next unit,
 * formatting and an optional minute step, and from these this class derives the choices, the
 * initial and selected times and the picker dialog. initLimits and getView both rebuild the
 * choices from the slider's limits and blacklist. The pickers feed mSelectedTime through
 * onPickerChanged, and updatePickers shows it back; the set button hands a copy to the slider,
 * while cancel makes the slider reset.
 */
package de.rendavia.mticket.view.dateslider.interval;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The selectable unit of a {@link ValidationDateSlider}: a day, a week, a month, a semester or a
 * point in time. An interval aligns times to the begin of its unit, lists the units between the
 * slider's validity limits that are not blacklisted, and builds the dialog view in which the user
 * picks one of them (and, for the time intervals, the time of day).
 */
public abstract class Interval {

    /**
     * Marks mDefaultTime as unset; -1 is never a valid minute of the day.
     */
    private static final int NO_DEFAULT_TIME = -1;

    protected final ValidationDateSlider mSlider;

    /**
     * Aligned to the unit, and after initLimits one of the allowed times; null means nothing can
     * be selected, so canSelectTime returns false.
     */
    private Calendar mInitialTime;
    /**
     * Changed by the pickers and passed to the slider only when the set button is pressed.
     */
    private Calendar mSelectedTime;
    private Dialog mDialog;
    /**
     * The time of day in minutes after midnight that the time intervals preselect.
     */
    private int mDefaultTime = NO_DEFAULT_TIME;

    /**
     * Rebuilt by initLimits and getView; the unit picker values are indices into this list, so its
     * order decides what each position shows.
     */
    private List<Calendar> mChoices = new ArrayList<>();
    /**
     * Null until getView runs; the hour and minute pickers also stay null for intervals without a
     * minute step.
     */
    private NumberPicker mUnitPicker;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;

    public Interval(final ValidationDateSlider slider) {
        mSlider = slider;
    }

    /**
     * Moves the given calendar back to the begin of the unit it lies in.
     */
    public abstract void alignTime(Calendar cal);

    /**
     * Moves the given calendar back to the begin of the unit shown in the picker; for the time
     * intervals that is the day, otherwise the aligned time.
     */
    protected void alignUnit(Calendar cal) {
        // By default the picker unit is the interval unit itself.
        alignTime(cal);
    }

    /**
     * Moves the given unit begin to the begin of the next unit.
     *
     * @return false if there is no next unit
     */
    protected abstract boolean addUnit(Calendar cal);

    public abstract String formatDateTime(Context context, Date time);

    public boolean isChangeable() {
        return true;
    }

    /**
     * True for intervals whose units are days, so the weekday blacklist applies to them.
     */
    protected boolean isDayBased() {
        return false;
    }

    /**
     * Minutes between two selectable times of day, 0 if no time of day is picked.
     */
    protected int getMinuteStep() {
        return 0;
    }

    /**
     * The limits are read from the slider on each call and never cached here.
     */
    protected Calendar getLowerLimit() {
        return mSlider.getLowerValidityLimit();
    }

    protected Calendar getUpperLimit() {
        return mSlider.getUpperValidityLimit();
    }

    /**
     * Blacklist periods apply to every interval; the weekday blacklist applies only to day-based
     * ones and is checked on the weekday of the choice itself.
     */
    protected boolean isBlacklisted(final Calendar cal) {
        for (CalendarPeriod period : mSlider.getBlacklist()) {
            if (period.contains(cal)) {
                return true;
            }
        }
        return isDayBased() && mSlider.isWeekdayBlacklisted(cal.get(Calendar.DAY_OF_WEEK));
    }

    public void alignDayStartTime(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The last millisecond of the day, used as an inclusive upper bound.
     */
    public void alignDayEndTime(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Lists the selectable time of every unit between the limits: the unit begin, or the lower
     * limit for the unit the lower limit lies in.
     */
    protected List<Calendar> createChoices() {
        final List<Calendar> choices = new ArrayList<>();
        final Calendar lower = getLowerLimit();
        final Calendar upper = getUpperLimit();
        final Calendar unit = (Calendar) lower.clone();
        // Starting from the unit that contains the lower limit keeps a partly past first unit
        // selectable from the lower limit on.
        alignUnit(unit);
        boolean hasNext = true;
        // Ends past the upper limit, or once addUnit reports that no next unit exists.
        while (hasNext && !unit.after(upper)) {
            final Calendar next = (Calendar) unit.clone();
            hasNext = addUnit(next);
            // With day units and a lower limit of 10:15 today, the aligned unit 00:00 lies before
            // the limit, so today's choice is 10:15.
            final Calendar choice = unit.before(lower) ? (Calendar) lower.clone() : (Calendar) unit.clone();
            // A choice is kept only if it lies before the next unit begin, is not after the upper
            // limit and is not blacklisted; for the last unit no end is known, so the first test
            // passes.
            if ((!hasNext || choice.before(next)) && !choice.after(upper) && !isBlacklisted(choice)) {
                choices.add(choice);
            }
            unit.setTimeInMillis(next.getTimeInMillis());
        }
        return choices;
    }

    /**
     * Moves the initial time to the first selectable time at or after it, or clears it if nothing
     * can be selected.
     */
    public void initLimits() {
        // Choices are rebuilt here, so changed limits or blacklists take effect before the initial
        // time is matched.
        mChoices = createChoices();
        // Without an initial time or any choice, both times become null.
        if (mInitialTime == null || mChoices.isEmpty()) {
            setInitialTime(null);
            return;
        }
        final Calendar initial = (Calendar) mInitialTime.clone();
        // Only time intervals apply the default, which replaces the time of day: 510 turns any day
        // into 08:30.
        if (mDefaultTime != NO_DEFAULT_TIME && getMinuteStep() > 0) {
            alignDayStartTime(initial);
            initial.add(Calendar.MINUTE, mDefaultTime);
        }
        // The list is not empty here, so findChoice returns a valid index.
        final int index = findChoice(initial);
        final Calendar result = (Calendar) mChoices.get(index).clone();
        // For time intervals a choice is only the first allowed time of its day. A wanted time
        // later on the same day is used instead, capped at the upper limit and aligned: choice
        // 10:15 and wanted 14:00 give 14:00.
        if (getMinuteStep() > 0 && result.before(initial) && isSameDay(result, initial)) {
            result.setTimeInMillis(Math.min(initial.getTimeInMillis(), getUpperLimit().getTimeInMillis()));
            alignTime(result);
        }
        // Both times start equal, and the selection moves away from it only through the pickers.
        mInitialTime = result;
        mSelectedTime = (Calendar) result.clone();
    }

    /**
     * Index of the choice whose unit contains the time, else of the first later choice, else the
     * last one.
     */
    private int findChoice(final Calendar time) {
        // Each unit end comes from aligning the choice back to its unit begin and stepping one
        // unit. With choices Mon 10:15 and Tue 00:00, a time of Mon 18:00 gives 0, Mon 08:00 gives
        // 0 as the first later choice, and a time after every unit gives the last index.
        for (int i = 0; i < mChoices.size(); i++) {
            final Calendar choice = mChoices.get(i);
            final Calendar unitEnd = (Calendar) choice.clone();
            alignUnit(unitEnd);
            final boolean hasNext = addUnit(unitEnd);
            if (!choice.after(time) && (!hasNext || time.before(unitEnd))) {
                return i;
            }
            if (choice.after(time)) {
                return i;
            }
        }
        // Gives -1 for an empty list; every caller checks for emptiness first.
        return mChoices.size() - 1;
    }

    private static boolean isSameDay(final Calendar a, final Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Called after the slider loaded the semesters of another type; starts again from now.
     */
    public void onSemesterTypeChanged() {
        // Starting again from now drops the old selection; initLimits then matches now against the
        // freshly built choices.
        setInitialTime(mSlider.getNow());
        initLimits();
    }

    public boolean canSelectTime() {
        return mInitialTime != null;
    }

    public Calendar getInitialTime() {
        return mInitialTime;
    }

    public void setInitialTime(final long time) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        setInitialTime(cal);
    }

    public void setInitialTime(final Calendar time) {
        if (time == null) {
            mInitialTime = null;
            mSelectedTime = null;
            return;
        }
        // The time is cloned before aligning, so the caller's calendar is left unchanged.
        mInitialTime = (Calendar) time.clone();
        alignTime(mInitialTime);
        // The selection follows the initial time; the pickers are updated only once getView has
        // built them.
        setSelectedTime(mInitialTime);
    }

    public Calendar getSelectedTime() {
        return mSelectedTime;
    }

    public void setSelectedTime(final Calendar time) {
        // Null is ignored here, unlike in setInitialTime, so the previous selection stays.
        if (time == null) {
            return;
        }
        mSelectedTime = (Calendar) time.clone();
        alignTime(mSelectedTime);
        updatePickers();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setDialog(final Dialog dialog) {
        mDialog = dialog;
    }

    /**
     * @param defaultTime time of day in minutes after midnight, preselected by the time intervals
     */
    public void setDefaultTime(final int defaultTime) {
        mDefaultTime = defaultTime;
    }

    /**
     * The title of the dialog: the title of the slider's title provider followed by the time.
     */
    public String getTitle(final Calendar time) {
        String title = null;
        if (mSlider.getTitleProvider() != null) {
            title = mSlider.getTitleProvider().getTitle();
        }
        // Without a time, or before a dialog is set, only the provider title is returned, and that
        // may be null.
        if (time == null || mDialog == null) {
            return title;
        }
        final String formatted = formatDateTime(mDialog.getContext(), time.getTime());
        // A provider title "Valid from" and a formatted time give "Valid from: " followed by that
        // time.
        return TextUtils.isEmpty(title) ? formatted : title + ": " + formatted;
    }

    /**
     * Text of a unit in the picker; the time intervals show the day only.
     */
    protected String formatChoice(final Context context, final Calendar choice) {
        // Time intervals pick the time of day in separate pickers, so their unit text is the date
        // alone.
        if (getMinuteStep() > 0) {
            return formatDate(context, choice.getTimeInMillis());
        }
        return formatDateTime(context, choice.getTime());
    }

    protected static String formatDate(final Context context, final long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * Builds the picker for the units, the pickers for the time of day if the interval has one, and
     * the cancel and set buttons.
     */
    public View getView(final Context context) {
        // Rebuilt so the picker reflects the current limits; the displayed values below must stay
        // in the same order as this list.
        mChoices = createChoices();
        final int padding = EosViewUtils.dpToPx(16);
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        final LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        root.addView(pickers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onPickerChanged();
            }
        };

        mUnitPicker = createPicker(context, pickers, listener);
        // NumberPicker needs at least one displayed value, so an empty list shows one blank entry
        // and the set button is disabled.
        final String[] units = new String[Math.max(mChoices.size(), 1)];
        for (int i = 0; i < mChoices.size(); i++) {
            units[i] = formatChoice(context, mChoices.get(i));
        }
        if (mChoices.isEmpty()) {
            units[0] = "";
        }
        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(units.length - 1);
        mUnitPicker.setDisplayedValues(units);
        mUnitPicker.setWrapSelectorWheel(false);

        if (getMinuteStep() > 0) {
            mHourPicker = createPicker(context, pickers, listener);
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format(Locale.US, "%02d", value);
                }
            });
            mMinutePicker = createPicker(context, pickers, listener);
            // A step of 15 gives 00, 15, 30, 45; a step that does not divide 60 leaves out the
            // last minutes of the hour.
            final String[] minutes = new String[60 / getMinuteStep()];
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.format(Locale.US, "%02d", i * getMinuteStep());
            }
            mMinutePicker.setMinValue(0);
            mMinutePicker.setMaxValue(minutes.length - 1);
            mMinutePicker.setDisplayedValues(minutes);
        } else {
            mHourPicker = null;
            mMinutePicker = null;
        }

        final LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Button cancel = new Button(context);
        cancel.setText(R.string.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the dialog selection by letting the slider go back to its chosen time.
                mSlider.resetToChosenTime();
                dismissDialog();
            }
        });
        buttons.addView(cancel);

        final Button set = new Button(context);
        set.setText(R.string.dialog_set);
        set.setEnabled(!mChoices.isEmpty());
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy is handed over, so later picker changes cannot alter the slider's value.
                if (mSelectedTime != null) {
                    mSlider.notifyDateSet((Calendar) mSelectedTime.clone());
                }
                dismissDialog();
            }
        });
        buttons.addView(set);

        if (mDialog != null) {
            // Back or a tap outside resets the same way as the cancel button.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mSlider.resetToChosenTime();
                }
            });
        }

        // Moves the new pickers to the current selection.
        updatePickers();
        return root;
    }

    private static NumberPicker createPicker(final Context context, final ViewGroup parent,
            final NumberPicker.OnValueChangeListener listener) {
        final NumberPicker picker = new NumberPicker(context);
        // no keyboard input, the values are only scrolled
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(listener);
        parent.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Takes the unit and time of day from the pickers, keeps the result between the limits and
     * inside the unit's day, and shows it in the title.
     */
    private void onPickerChanged() {
        if (mUnitPicker == null || mChoices.isEmpty()) {
            return;
        }
        // The unit picker value indexes mChoices, which getView matched to the displayed values.
        final Calendar choice = mChoices.get(mUnitPicker.getValue());
        final Calendar time = (Calendar) choice.clone();
        if (mHourPicker != null) {
            time.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
            // The minute picker holds an index: index 3 with step 15 means minute 45.
            time.set(Calendar.MINUTE, mMinutePicker.getValue() * getMinuteStep());
            final Calendar dayEnd = (Calendar) choice.clone();
            alignDayEndTime(dayEnd);
            // A time of day before the choice, such as 08:00 on a day that starts at 10:15, is
            // raised to the choice.
            if (time.before(choice)) {
                time.setTimeInMillis(choice.getTimeInMillis());
            }
            // Times past the end of the day or past the upper limit are pulled back to the earlier
            // of the two and then aligned.
            if (time.after(dayEnd) || time.after(getUpperLimit())) {
                time.setTimeInMillis(Math.min(dayEnd.getTimeInMillis(), getUpperLimit().getTimeInMillis()));
                alignTime(time);
            }
        }
        mSelectedTime = time;
        // The pickers are set again so they show the clamped time, not the value the user scrolled
        // to.
        updatePickers();
        if (mDialog != null) {
            mSlider.updateTitle();
        }
    }

    private void updatePickers() {
        // Does nothing before getView or without a selection, which setSelectedTime relies on
        // during setup.
        if (mUnitPicker == null || mSelectedTime == null || mChoices.isEmpty()) {
            return;
        }
        mUnitPicker.setValue(findChoice(mSelectedTime));
        if (mHourPicker != null) {
            mHourPicker.setValue(mSelectedTime.get(Calendar.HOUR_OF_DAY));
            // Integer division maps the minute back to an index: 45 with step 15 gives index 3.
            mMinutePicker.setValue(mSelectedTime.get(Calendar.MINUTE) / getMinuteStep());
        }
    }
}
