/*
 * Database-backed SemesterProvider: each load opens a SemesterPeer on the shared database and
 * returns its semesters of the requested type.
 */
package de.rendavia.mticket.view.dateslider;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.Semester;
import de.rendavia.mticket.peer.manifest.SemesterPeer;

import java.util.List;

/**
 * Loads the semesters stored from the manifest.
 */
public class DBSemesterProvider implements SemesterProvider {

    private final Context mContext;

    public DBSemesterProvider(Context context) {
        // Only the application context is kept, so the provider does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public List<Semester> loadSemesters(int type) {
        return new SemesterPeer(DatabaseProvider.getInstance(mContext)).getSemesters(type);
    }
}
