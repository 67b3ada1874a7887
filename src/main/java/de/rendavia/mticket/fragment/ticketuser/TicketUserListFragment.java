/*
 * Shows ticket users in a list backed by TicketUserListAdapter and returns the chosen user to the
 * calling fragment through deliverResult. The preselected id is read from the arguments and given
 * to the adapter when the view is created. onResume starts an asynchronous adapter reload and
 * onPause stops it, while a data set observer keeps the progress bar in line with the adapter's
 * loading state. The add action, the info icon and the context edit entry open
 * TicketUserEditFragment with this fragment as its target, and its result returns through
 * onActivityResult.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

/**
 * Displays a list of ticket user
 * Called Fragment will return result when user selection was clicked
 * Preselected entry will be highlighted
 */
public class TicketUserListFragment extends BaseFragment implements AdapterView.OnItemClickListener, TicketUserListAdapter.AdapterCallback {

    private static final String TAG = TicketUserListFragment.class.getSimpleName();
    /**
     * Argument key for the preselected user id, prefixed with the class name.
     */
    private static final String ARG_TICKETUSER_ID = TicketUserListFragment.class.getName() + ".TICKETUSER_ID";
    /**
     * Extra key under which the picked or edited TicketUser is put in the result Intent.
     */
    public static final String RES_USER = TicketUserListFragment.class.getName() + ".TICKETUSER";
    /**
     * Request code given to the edit fragment through setTargetFragment and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_TICKETUSER_EDIT = 24;
    private TicketUserListAdapter mAdapter;

    public TicketUserListFragment() {
        // nothing to do here
    }

    /**
     * The id goes into the argument Bundle, which the framework restores when the fragment is
     * recreated.
     */
    public TicketUserListFragment(long pPreselectedId) {
        Bundle args = new Bundle();
        args.putLong(ARG_TICKETUSER_ID, pPreselectedId);
        setArguments(args);
    }

    private void showEditFragment(TicketUser pTicketUser) {
        Fragment ticketUserEditFragment = new TicketUserEditFragment(pTicketUser);
        // With this fragment as target, the edit fragment's result arrives in onActivityResult
        // here; the add action passes null as the user.
        ticketUserEditFragment.setTargetFragment(this, REQUEST_TICKETUSER_EDIT);
        getEosFragmentManager().performFragmentTransaction(ticketUserEditFragment, getTag() + ".DETAIL");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TICKETUSER_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                TicketUser user = data.getParcelableExtra(TicketUserEditFragment.RES_TICKETUSER);
                if (user != null) {
                    Bundle args = getArguments();
                    // A missing key yields -1. For example, with preselected id 7 an edited user
                    // with id 7 is delivered, and one with id 9 is not.
                    long preSelectedId = args.getLong(ARG_TICKETUSER_ID, -1);
                    if (user.getId() == preSelectedId) { // edited preselected user
                        Intent intent = new Intent();
                        intent.putExtra(RES_USER, user);
                        // Unlike onItemClick, the back stack is not popped here, so the list stays
                        // on screen after the edited preselected user is passed back.
                        deliverResult(Activity.RESULT_OK, intent);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tickeos_action_edit) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position is the long-pressed row; if the adapter returns null there, no action
            // is taken.
            TicketUser ticketUser = mAdapter.getTicketUserAtPosition(info.position);
            if (ticketUser != null) {
                showEditFragment(ticketUser);
            }
        } else {
            // Every item other than edit is handled as a delete.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TicketUser ticketUser = mAdapter.getTicketUserAtPosition(info.position);
            if (ticketUser != null) {
                deleteTicketUser(ticketUser);
            }
        }
        // The superclass is still called after handling, so its value is what is returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu adds the add-user action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listview_ticket_user) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The context menu is inflated only when the long-pressed row resolves to a user, so
            // other rows get no menu.
            TicketUser ticketUser = mAdapter.getTicketUserAtPosition(info.position);
            if (ticketUser != null) {
                getActivity().getMenuInflater()
                        .inflate(R.menu.tickeos_fragment_ticketuser_context, menu);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tickeos_fragment_ticketuserlist, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tickeos_fragment_ticketuserlist, container, false);
        ListView mLvUsers = (ListView) view.findViewById(R.id.listview_ticket_user);
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // The adapter is kept when the view is recreated, for example after returning from the
        // edit fragment.
        if (mAdapter == null) {
            mAdapter = new TicketUserListAdapter(getActivity(), new ArrayList<Object>());
        }
        Bundle args = getArguments();
        // Without a default, a missing key gives 0 as the selected id.
        mAdapter.setSelectedId(args.getLong(ARG_TICKETUSER_ID));
        mLvUsers.setAdapter(mAdapter);
        mLvUsers.setOnItemClickListener(this);
        registerForContextMenu(mLvUsers);
        // Whenever the adapter notifies a change, the progress bar is shown or hidden according to
        // isLoading().
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateProgressBar(mAdapter.isLoading(), "");
            }
        });
        // Makes info icon clicks arrive in onInfoIconClick.
        mAdapter.setListener(this);

        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.tickeos_title_ticketuser);

        return view;
    }

    @Override
    public void onInfoIconClick(TicketUser pTicketUser) {
        showEditFragment(pTicketUser);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pPosition, long arg3) {

        Intent intent = new Intent();
        // The user at the clicked position is returned, and then popBackStack goes back to the
        // caller.
        intent.putExtra(RES_USER, mAdapter.getTicketUserAtPosition(pPosition));
        deliverResult(Activity.RESULT_OK, intent);
        getEosFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_ticketuser) {
            showEditFragment(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The reload is stopped and the bar hidden before pausing; onResume restarts both, and the
        // observer hides the bar once loading ends.
        mAdapter.stopReload();
        updateProgressBar(false, "");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.asyncReload();
        updateProgressBar(true, "");
    }

    private void deleteTicketUser(TicketUser pTicketUser) {
        mAdapter.deleteObject(pTicketUser);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // This list can be opened without authentication.
        return false;
    }
}
