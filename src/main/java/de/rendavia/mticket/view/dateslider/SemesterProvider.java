package de.rendavia.mticket.view.dateslider;

import de.rendavia.mticket.model.manifest.Semester;

import java.util.List;

/**
 * Supplies the semesters a {@link ValidationDateSlider} uses for semester tickets.
 */
public interface SemesterProvider {

    /**
     * @param type semester type, 0 for all types
     * @return a mutable list of the semesters of that type
     */
    List<Semester> loadSemesters(int type);
}
