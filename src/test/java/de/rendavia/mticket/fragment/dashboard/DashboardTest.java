/*
 * Robolectric tests of the dashboard screen against the test shop server. Each test grants a set
 * of licence names and starts the activity through startDashboard. That helper runs the queued
 * product sync by hand and moves the clock on until the categories appear. The tests then read the
 * shown texts and the visibility of each panel. The first test also triggers a refresh and checks
 * that it reaches the server again; the second withdraws every licence and expects the library
 * entry point to refuse.
 */
package de.rendavia.mticket.fragment.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.MissingLicenseException;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;
import de.tickeos.mobile.android.R;

/** Job 2: the dashboard with the shop's data, each panel under its licence. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends ShopTestCase {

    /**
     * Waits for the fragment manager to hold the dashboard fragment before running the sync,
     * because that fragment queues the sync only when it is created.
     */
    private TickeosActivity startDashboard() throws Exception {
        // Drops any sync still queued from an earlier start, so the run below handles only the one
        // this dashboard queues.
        StartFlow.forgetQueuedManifestSync();
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("DashboardFragment") != null);
        // the dashboard queued a product sync when it was created: run it as Android would
        StartFlow.runQueuedManifestSync();
        // the message listeners are told 100 ms after the sync's result
        StartFlow.letTimePass(200);
        // The category text on screen shows that the synced products have reached the view; every
        // caller reads the screen only after this point.
        waitFor(() -> shown(activity).contains("[Passes and events]"));
        return activity;
    }

    /**
     * Collects the texts of the shown views under the decor view; the tests search the result for
     * bracketed entries such as the category names.
     */
    private static String shown(Activity activity) {
        return StartFlow.shownTexts(activity.getWindow().getDecorView());
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theDashboardShowsTheShopsCategoriesItsMessageAndTheLicensedPanels() throws Exception {
        licensed("mobileShop.Dashboard", "mobileShop.ProductVoucher", "mobileShop.ProductFavourites");
        TickeosActivity activity = startDashboard();

        // This snapshot is taken once; the message may come later, so it is awaited separately and
        // the checks after it read the screen again.
        String shown = shown(activity);
        assertTrue(shown, shown.contains("[Tickets]"));
        // the server's inline dashboard message
        waitFor(() -> shown(activity).contains("[Tickets from the stand-in shop.]"));
        assertTrue(shown(activity).contains("[Welcome]"));
        assertTrue(shown.contains("[Favourites]"));
        // The voucher licence is granted in this test, so its button shows; no journey planner
        // licence is granted, so that button stays gone.
        assertEquals(View.VISIBLE, visibility(activity, R.id.tickeos_dashboard_voucher_button));
        assertEquals(View.GONE, visibility(activity, R.id.tickeos_dashboard_journey_planner_button));

        // pull to refresh syncs the products again
        int requests = server.requests().size();
        // The layout is looked up before the refresh starts; calling onRefresh on the fragment
        // directly takes the place of a swipe.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.dashboard_pull_to_refresh_layout);
        ((DashboardFragment) activity.getEosFragmentManager().getFragment("DashboardFragment")).onRefresh();
        // onRefresh must set the spinner at once, before the sync runs; the queued sync is then
        // run by hand, and the spinner must clear when it finishes.
        assertTrue(refresh.isRefreshing());
        StartFlow.runQueuedManifestSync();
        waitFor(() -> !refresh.isRefreshing());
        // More requests than were counted before the refresh shows that the refresh reached the
        // server.
        assertTrue(server.requests().size() > requests);
    }

    @Test
    public void withoutTheirLicencesThePanelsStayHiddenAndShowDashboardIsRefused() throws Exception {
        // Only the dashboard itself is licensed, so the voucher, favourites and credits panels
        // must all be GONE and the favourites title must be absent.
        licensed("mobileShop.Dashboard");
        TickeosActivity activity = startDashboard();

        assertEquals(View.GONE, visibility(activity, R.id.tickeos_dashboard_voucher_button));
        assertEquals(View.GONE, visibility(activity, R.id.favourites_panel));
        assertEquals(View.GONE, visibility(activity, R.id.credits_panel));
        assertFalse(shown(activity).contains("[Favourites]"));

        // licensed() with no names withdraws every licence, including the dashboard's, while the
        // screen is already up; showDashboard must then throw, and its message must name the
        // missing licence.
        licensed();
        MissingLicenseException refused = assertThrows(MissingLicenseException.class,
                () -> TickeosLibrary.showDashboard(activity));
        assertTrue(refused.getMessage().contains("Dashboard"));
    }
}
