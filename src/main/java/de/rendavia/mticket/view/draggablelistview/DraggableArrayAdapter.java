package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Simple ArrayAdapter that maps each item to its position when the map was built,
 * which is used as its stable id.
 * @param <T> Class type of items
 */
public class DraggableArrayAdapter<T> extends ArrayAdapter<T> {
    private final HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
    private static final int INVALID_ID = -1;

    public DraggableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        buildHashMap();
    }

    /**
     * Rebuilds every id from the current order, so call it after reordering; equal items share one
     * key and keep the last index.
     */
    public void buildHashMap() {
        mIdMap.clear();
        for (int i = 0; i < getCount(); ++i) {
            mIdMap.put(getItem(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // Bounds are checked against the map size, not getCount, so items added after the last
        // rebuild report INVALID_ID.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }

        T item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public void remove(T object) {
        // Drops the id before the list changes so removed items leave no stale entry.
        mIdMap.remove(object);
        super.remove(object);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
