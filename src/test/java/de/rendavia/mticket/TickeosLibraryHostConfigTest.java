/*
 * Exercises the static host configuration in TickeosLibrary. Settings are made before the activity
 * is built, since the screens read them when they are created. Each test undoes its host hooks in
 * finally, so later tests in the same process start without them. The licences given to licensed
 * decide whether a setter works: without them most setters throw MissingLicenseException, and the
 * journey planner setter returns false.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.testutil.CheckoutFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;
import de.rendavia.mticket.testutil.TestBackend;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

/** Job 41: what a host app configures through TickeosLibrary, and the refusals without licences. */
@RunWith(RobolectricTestRunner.class)
public class TickeosLibraryHostConfigTest extends ShopTestCase {

    @Test
    public void theHostsJourneyPlannerTrackerAndTabBarAreUsedByTheScreens() {
        // Each licence enables one of the hooks checked below: the dashboard root, its journey
        // planner button and page tracking.
        licensed("mobileShop.Dashboard", "mobileShop.JumpToJourneyPlannerOnDashboard", "mobileShop.Tracking");
        List<String> pages = new ArrayList<>();
        // The tracker only records page names, so the test can wait for the dashboard's page
        // event.
        TickeosLibrary.setExternalTrackerForBackend(app, TestBackend.KEY, new TickeosLibraryExternalTracker() {
            @Override
            public void trackPageEvent(Activity activity, String page) {
                pages.add(page);
            }
        });
        assertTrue(TickeosLibrary.setJourneyPlannerIntent(app, TestBackend.KEY, new Intent("host.JOURNEY_PLANNER")));
        // The handler gets the activity and a stub and returns the view to use as the tab bar.
        // Here it is a TextView whose text is searched for on screen.
        TickeosLibrary.setTabBarHandler((activity, stub) -> {
            TextView tabs = new TextView(activity);
            tabs.setText("Host tabs");
            return tabs;
        });
        try {
            TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
            waitFor(() -> activity.getEosFragmentManager().getFragment("DashboardFragment") != null);
            assertTrue(StartFlow.shownTexts(activity.getWindow().getDecorView()).contains("[Host tabs]"));
            // Tracking happens after the dashboard appears, so the test polls for the page name.
            waitFor(() -> pages.contains("view_dashboard"));

            View planner = activity.findViewById(R.id.tickeos_dashboard_journey_planner_button);
            assertEquals(View.VISIBLE, planner.getVisibility());
            planner.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("host.JOURNEY_PLANNER", started.getAction());
            // The library adds the backend key to the host's intent under EXTRA_BACKEND.
            assertEquals(TestBackend.KEY, started.getStringExtra(TickeosLibrary.EXTRA_BACKEND));
        } finally {
            // Both hooks are static state, so they are cleared to keep them out of later tests.
            TickeosLibrary.setTabBarHandler(null);
            Tracking.getDefault().setTrackerForBackend(TestBackend.KEY, null);
        }
    }

    @Test
    public void withoutLicencesTheHostSettingsAreRefused() {
        // With no licences, every setter below is refused.
        licensed();
        Intent picker = new Intent("host.PICK_LOCATION");

        assertThrows(MissingLicenseException.class,
                () -> TickeosLibrary.setLocationPickerIntent(app, TestBackend.KEY, picker));
        // The empty anonymous class compiles, so the interface needs no overrides. The refusal
        // comes only from the missing licence.
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.setExternalTrackerForBackend(app,
                TestBackend.KEY, new TickeosLibraryExternalTracker() {
                }));
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.getBackendSelectionDialog(app, true));
        assertFalse(TickeosLibrary.setJourneyPlannerIntent(app, TestBackend.KEY, new Intent("host.JOURNEY_PLANNER")));
        // An unknown backend key is rejected with IllegalArgumentException, and the selection
        // stays on the test backend, as the next line checks.
        assertThrows(IllegalArgumentException.class, () -> TickeosLibrary.setBackend(app, "no-such-backend"));
        assertEquals(TestBackend.KEY, TickeosLibrary.getSelectedBackend(app));
    }

    @Test
    public void theHostsProductListIsTheSummarysAddProductOnlyWhenTheBackendHidesItsOwn() throws Exception {
        Intent products = new Intent("host.PRODUCTS");
        // The checkout licences alone do not allow a host product list.
        licensed("mobileShop.GuestCheckout", "mobileShop.MultipleCartProducts");
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.setProductListIntent(app, TestBackend.KEY, products));
        // Adding mobileShop.ShowProductList makes the same call succeed. ProductCatalogueTest
        // shows that this licence refuses the library's own product list.
        licensed("mobileShop.GuestCheckout", "mobileShop.MultipleCartProducts", "mobileShop.ShowProductList");
        TickeosLibrary.setProductListIntent(app, TestBackend.KEY, products);
        try {
            CheckoutFlow.resetStatics();
            CheckoutFlow.syncProducts(app);
            TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
            CheckoutFlow.settle();
            // Buys as a guest, which the GuestCheckout licence allows, to reach the summary with
            // its cart menu.
            activity.findViewById(R.id.btn_buy_unregistered).performClick();
            CheckoutFlow.settle();
            // clickMenuItem returns true only when the item was handled; here it must start the
            // host's product list intent.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cart_add));
            assertEquals("host.PRODUCTS", shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // Setting null removes the host intent, so later tests use the library's own list
            // again.
            TickeosLibrary.setProductListIntent(app, TestBackend.KEY, null);
        }
    }

    @Test
    public void aProductSyncTellsTheHostsListenerAndSetsTheSyncDates() throws Exception {
        licensed();
        List<String> events = new ArrayList<>();
        TickeosLibraryProductSyncEventListener listener = new TickeosLibraryProductSyncEventListener() {
            @Override
            public void onProductSyncFinished() {
                events.add("finished");
            }

            @Override
            public void onProductSyncFailed(int errorCode) {
                events.add("failed " + errorCode);
            }
        };
        // The listener is registered statically and removed in finally, whatever the outcome.
        TickeosLibrary.addProductSyncEventListener(listener);
        try {
            // Before any sync, the library reports a first sync.
            assertTrue(TickeosLibrary.isFirstProductSync(app));
            StartFlow.forgetQueuedManifestSync();
            assertTrue(TickeosLibrary.syncProducts(app, true));
            StartFlow.runQueuedManifestSync();
            // The listener is called after the sync finishes. Waiting for any event and then
            // comparing the whole list catches a failure as well as extra calls seen by then.
            waitFor(() -> !events.isEmpty());

            assertEquals(List.of("finished"), events);
            assertTrue(TickeosLibrary.hasSyncedProducts());
            assertFalse(TickeosLibrary.isFirstProductSync(app));
            // The sync date must lie within one minute of the wall clock, which leaves room for
            // the test's run time.
            assertTrue(Math.abs(TickeosLibrary.getLastProductSyncDate(app) - System.currentTimeMillis()) < 60000);
            assertEquals("Europe/Berlin", TickeosLibrary.getTimezone(app).getID());
            // Unlike the other host setters, the ticket list intent is accepted even with no
            // licences.
            TickeosLibrary.setTicketListIntent(app, TestBackend.KEY, new Intent("host.TICKETS"));
            assertEquals("host.TICKETS", TickeosLibraryInternal.getTicketListIntent().getAction());
        } finally {
            TickeosLibrary.removeProductSyncEventListener(listener);
        }
    }
}
