/*
 * Adapts the backend display names for a list and gives that list section labels for fast
 * scrolling. Each name is its own section, so a section index and a list position are the same
 * number.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

public class BackendListAdapter extends ArrayAdapter<CharSequence> implements SectionIndexer
{
    private CharSequence[] mBackendNames;

    BackendListAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects)
    {
        super(context, resource, textViewResourceId, objects);
        mBackendNames = objects;
    }

    @Override
    public Object[] getSections()
    {
        // There is one label per name, so the labels array has the same length as the names array.
        String[] sections = new String[mBackendNames.length];
        int i = 0;
        for (CharSequence section : mBackendNames)
        {
            // Takes the first three characters of each name as its section label; a name shorter
            // than three characters is used whole.
            sections[i++] = String.valueOf(section.subSequence(0, Math.min(3, section.length())));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {

        // The identity mapping holds because each name forms its own section, for example section
        // 4 starts at position 4.
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position)
    {

        // This is the inverse of getPositionForSection under the same one-section-per-name rule.
        return position;
    }
}
