/*
 * Hosts the product list tabs in a ViewPager. Each onCreateView inflates the layout and builds a
 * new ProductListPagerAdapter from the child fragment manager and this fragment's arguments, so
 * those arguments reach the products tab. onStart removes the action bar elevation.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseCartFragment;
import de.tickeos.mobile.android.R;

public class ProductListPagerFragment extends BaseCartFragment {

    public static final String TAG = "ProductListPagerFragment";

    private ViewPager                 mViewPager;
    private ProductListPagerAdapter   mPageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_productlist_pager, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.tickeos_productlist_pager);
        // The child fragment manager keeps the tab fragments nested in this fragment's lifecycle
        // rather than the activity's.
        mPageAdapter = new ProductListPagerAdapter(getActivity(), getChildFragmentManager(), getArguments());
        // With two pages, a limit of 1 keeps the neighbouring page alive, so both tabs stay
        // created while either is shown.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPageAdapter);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();

        getNavigationController().removeActionBarElevation();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
