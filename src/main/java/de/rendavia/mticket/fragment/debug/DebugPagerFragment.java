/*
 * Hosts the debug information pages in a ViewPager backed by DebugPagerAdapter, with the
 * navigation headline set and the navigation bar and divider hidden while it is shown.
 */
package de.rendavia.mticket.fragment.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseFragment;
import de.tickeos.mobile.android.R;

/**
 * Pager hosting the debug information pages.
 */
public class DebugPagerFragment extends BaseFragment {

    public static final String TAG = "DebugPagerFragment";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_debug_pager, container, false);

        final ViewPager debugPager = (ViewPager) view.findViewById(R.id.tickeos_debug_pager);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        final DebugPagerAdapter pagerAdapter = new DebugPagerAdapter(getActivity(), getChildFragmentManager());

        // Setting the limit to COUNT - 1 keeps every other page alive whichever page is current,
        // so no page is destroyed and rebuilt while swiping.
        debugPager.setOffscreenPageLimit(DebugPagerAdapter.COUNT - 1);

        debugPager.setAdapter(pagerAdapter);

        return view;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The action bar elevation is reset on the way out, before the superclass stops.
        getNavigationController().resetActionBarElevation();
        super.onStop();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(getString(R.string.headline_information));
        getNavigationController().hide();
        getNavigationController().hideDivider();
    }
}
