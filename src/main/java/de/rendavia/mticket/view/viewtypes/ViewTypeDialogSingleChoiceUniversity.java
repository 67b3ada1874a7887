/*
 * Narrows the single-choice list to one semester type and tells registered listeners which
 * semester type the selected choice belongs to. createChoices records a key-to-type map for every
 * choice with a non-zero type. onSemesterTypeChanged stores the incoming type and calls
 * resetDialog, and afterwards getChoices returns only the matching entries. Selecting through
 * setValue or setValueChoice looks the selection's type up in that map and passes it to each
 * listener, but only when the field type is FieldTypeDefault.
 */
package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.model.manifest.SemesterInferfaces.SemesterTypeChangedListener;
import de.rendavia.mticket.model.manifest.SemesterInferfaces.SemesterTypeChangedProvider;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.viewtypes.content.Choice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ViewTypeDialogSingleChoice with possibility to restrict choices to a specific semester-type.
 * <br>
 * Semester-type of choices is managed in createChoices() method.<br>
 * Semester-type of SelectedChoice gets managed in setValue() and setValueChoice().
 *
 */
public class ViewTypeDialogSingleChoiceUniversity extends ViewTypeDialogSingleChoice implements SemesterTypeChangedProvider, SemesterTypeChangedListener {

    private static final String TAG = "ViewTypeDialogSingleChoiceUniversity";

    /**
     * currently selected semester-type<br>
     * 0: no selection (no filter)<br>
     */
    private int mSemsterType = 0;

    /**
     * Filled only in createChoices; keys whose choice has type 0 are absent, and uniToSemesterType
     * reports them as 0.
     */
    private final HashMap<String, Integer> mUniToSemesterType = new HashMap<>();

    /**
     * A set ignores duplicate registrations, and copy-on-write iteration lets a listener add or
     * remove listeners during notification.
     */
    private CopyOnWriteArraySet<SemesterTypeChangedListener> mSemsterChangedListener
            = new CopyOnWriteArraySet<>();

    public ViewTypeDialogSingleChoiceUniversity(LayoutFieldView fieldView) {
        super(fieldView);
    }

    private void notifySemesterTypeChanged() {
        if (getFieldView().getFieldType() instanceof FieldTypeDefault) {
            // The lookup uses the selection's value string; callers ensure getSelectedChoice is
            // not null before calling this method.
            final int semesterTypeId = uniToSemesterType(getSelectedChoice().toValueString());

            for (SemesterTypeChangedListener listener :
                    mSemsterChangedListener) {
                listener.onSemesterTypeChanged(semesterTypeId);
            }
        }
    }

    private int uniToSemesterType(String uniKey) {
        final Integer semesterType = mUniToSemesterType.get(uniKey);

        if (semesterType == null) {
            return 0;
        }

        return semesterType;
    }

    @Override
    public boolean addSemesterTypeChangedListener(SemesterTypeChangedListener listener) {
        // Null and this object itself are rejected, so the field never notifies itself; returns
        // true only when the listener was newly added.
        if (listener != null && !listener.equals(this)) {
            return mSemsterChangedListener.add(listener);
        }

        return false;
    }

    @Override
    protected List<Choice> createChoices() {
        final List<Choice> choices = super.createChoices();

        // The map is built from the complete list returned by the superclass, before any semester
        // filter applies.
        for (Choice item : choices) {
            if (item.getSemesterTypeId() != 0) {
                mUniToSemesterType.put(item.getKey(), item.getSemesterTypeId());
            }
        }

        return choices;
    }

    @Override
    public List<Choice> getChoices() {
        final List<Choice> choices = super.getChoices();
        // A positive type returns a new filtered list on each call, e.g. type 2 keeps only choices
        // with semesterTypeId 2. buildDialog and onClick both use this method, so item indices
        // stay consistent while the filter is unchanged.
        if (mSemsterType > 0) {
            final List<Choice> filteredChoices = new ArrayList<Choice>(choices.size());

            for (Choice choice : choices) {
                if (choice.getSemesterTypeId() == mSemsterType) {
                    filteredChoices.add(choice);
                }
            }

            return filteredChoices;
        }

        return choices;
    }

    @Override
    public void onSemesterTypeChanged(int semesterTypeId) {
        // Only an actual change stores the new type and calls resetDialog; repeating the current
        // type does nothing.
        if (semesterTypeId != mSemsterType) {
            mSemsterType = semesterTypeId;
            resetDialog();
        }
    }

    @Override
    public boolean removeSemesterTypeChangedListener(SemesterTypeChangedListener listener) {
        return mSemsterChangedListener.remove(listener);
    }

    @Override
    public void setValue(String value) {
        // An unknown value is ignored by the superclass, and then any previous selection is still
        // present and its type is sent again.
        super.setValue(value);
        if (getSelectedChoice() != null) {
            notifySemesterTypeChanged();
        }
    }

    @Override
    public void setValueChoice(Choice choice) {
        super.setValueChoice(choice);
        // Clearing through null sends no notification.
        if (choice != null) {
            notifySemesterTypeChanged();
        }
    }

}
