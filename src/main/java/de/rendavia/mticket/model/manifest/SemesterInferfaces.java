/*
 * Groups two interfaces: a provider of semester type changes that keeps listeners, and the
 * listener that receives the new type id. Listeners register and unregister through the provider.
 */
package de.rendavia.mticket.model.manifest;

/**
 * Holder of the interfaces through which a field that selects a semester type (for example a
 * university choice) tells the date fields which semesters apply.
 */
public final class SemesterInferfaces {

    /**
     * The private constructor blocks instances, since the class only holds the nested interfaces.
     */
    private SemesterInferfaces() {
    }

    public interface SemesterTypeChangedListener {
        void onSemesterTypeChanged(int semesterTypeId);
    }

    public interface SemesterTypeChangedProvider {
        /**
         * The boolean result lets the provider report whether the listener was added or removed.
         */
        boolean addSemesterTypeChangedListener(SemesterTypeChangedListener listener);

        boolean removeSemesterTypeChangedListener(SemesterTypeChangedListener listener);
    }
}
