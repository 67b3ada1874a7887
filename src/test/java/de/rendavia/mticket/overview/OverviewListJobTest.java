/*
 * Embeds TICKeosOverviewListFragment in a plain FragmentActivity, as a host app would, and checks
 * that its list shows the top sellers stored by the widget update service. Jobs are caught by the
 * recording JobScheduler shadow and run on demand with BackgroundJobs.runQueued. The test
 * therefore sets the order: product sync first, then embedding, then the widget update, then
 * reading the list. Without the licence the embedded fragment must hide itself.
 */
package de.rendavia.mticket.overview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;
import de.rendavia.mticket.testutil.BackgroundJobs;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 39: the overview list a host embeds shows the top sellers the widget update fills in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobs.RecordingJobScheduler.class)
public class OverviewListJobTest extends ShopTestCase {

    @Before
    public void clearQueue() {
        // Jobs left queued by an earlier test are cleared, so the runQueued counts here start from
        // zero.
        BackgroundJobs.reset();
    }

    private TICKeosOverviewListFragment embed() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity, so the fragment's views are inflated
        // under the library's theme.
        host.get().setTheme(R.style.ThemeDefault);
        host.setup();
        TICKeosOverviewListFragment fragment = new TICKeosOverviewListFragment();
        // commitNow attaches the fragment at once, so getView is ready when embed returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void hostEmbeddedListShowsTopSellers() {
        licensed("mobileShop.InAppWidget");
        TickeosLibrary.syncProducts(app, true);
        // The product sync runs before embedding, so the widget update has products to choose top
        // sellers from.
        BackgroundJobs.runQueued(ManifestSyncService.class);

        TICKeosOverviewListFragment fragment = embed();
        // Embedding queues the widget update; the loop polls until at least one such job has run.
        waitFor(() -> BackgroundJobs.runQueued(ProductsWidgetUpdateService.class) > 0);
        ListView list = fragment.getView().findViewById(R.id.listview);
        // The adapter fills in after the update has stored its items, so the test waits for both
        // rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Single ticket", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
    }

    @Test
    public void listIsHiddenWithoutItsLicence() {
        licensed();
        // With no licence the fragment's view is already GONE straight after embedding, without
        // any sync or job run.
        assertEquals(View.GONE, embed().getView().getVisibility());
    }
}
