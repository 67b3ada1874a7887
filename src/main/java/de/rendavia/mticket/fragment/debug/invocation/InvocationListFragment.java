/*
 * Debug screen that lists recorded invocation events and needs no authentication. onCreateView
 * builds a fresh adapter each time, which loads all events from the database. Tapping a row opens
 * an InvocationFragment for that event through the app's fragment manager.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

public class InvocationListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Override
    protected void setupNavigation() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tickeos_fragment_list_shadowed, container, false);

        ListView lv = (ListView) v.findViewById(R.id.listview);

        // The empty list becomes the adapter's backing list, and the adapter fills it by itself.
        InvocationListAdapter adapter = new InvocationListAdapter(getActivity(), R.layout.tickeos_row_invocation, new ArrayList<InvocationEvent>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the adapter, so it matches the newest-first order shown on
        // screen.
        InvocationEvent item = (InvocationEvent) parent.getAdapter().getItem(position);
        getEosFragmentManager().startFragment(new InvocationFragment(item), null);
    }
}
