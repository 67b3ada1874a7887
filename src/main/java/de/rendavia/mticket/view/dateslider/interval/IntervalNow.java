/*
 * Interval with one fixed choice, the slider's current time, which is not aligned. That time is
 * offered only when it lies within the lower and upper limits and is not blacklisted; otherwise
 * the choice list is empty. The interval cannot be changed and uses no minute step.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.ValidationDateSlider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The ticket is valid from now; nothing can be chosen. Now must lie between the limits and
 * outside the blacklist, else no time can be selected.
 */
public class IntervalNow extends IntervalTime {

    public IntervalNow(final ValidationDateSlider slider) {
        super(slider);
    }

    @Override
    public boolean isChangeable() {
        return false;
    }

    /**
     * No time of day is picked.
     */
    @Override
    protected int getMinuteStep() {
        return 0;
    }

    @Override
    public void alignTime(final Calendar cal) {
        // now is taken as it is
    }

    @Override
    protected List<Calendar> createChoices() {
        final List<Calendar> choices = new ArrayList<>(1);
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(mSlider.getNow());
        // Both limits are inclusive: a now equal to either limit is still offered.
        if (!now.before(getLowerLimit()) && !now.after(getUpperLimit()) && !isBlacklisted(now)) {
            choices.add(now);
        }
        return choices;
    }
}
