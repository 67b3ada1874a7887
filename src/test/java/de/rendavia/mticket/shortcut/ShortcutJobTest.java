/*
 * Checks that opening the dashboard registers the product-list app shortcut only when
 * "mobileShop.ApplicationShortcuts" is passed to licensed along with the dashboard. Each test
 * builds TickeosActivity, waits for the dashboard fragment and then reads the dynamic shortcuts
 * back from ShortcutManager.
 */
package de.rendavia.mticket.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.testutil.BackgroundJobs;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 40: the dashboard puts the app shortcuts in place (API 25 and later). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobs.RecordingJobScheduler.class)
public class ShortcutJobTest extends ShopTestCase {

    @Before
    public void clearQueue() {
        // Clears recorded work and the statics that earlier tests' apps left behind, so one test's
        // setup cannot leak into the next.
        BackgroundJobs.reset();
    }

    private List<ShortcutInfo> shortcutsAfterDashboard() {
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // Shortcuts are read only after the dashboard fragment exists, because reading them
        // earlier could report an empty list in the licensed case.
        waitFor(() -> activity.getEosFragmentManager().getFragment("DashboardFragment") != null);
        return app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    @Test
    public void dashboardAddsTheProductListShortcut() {
        licensed("mobileShop.Dashboard", "mobileShop.ApplicationShortcuts");
        List<ShortcutInfo> shortcuts = shortcutsAfterDashboard();
        // Exactly one shortcut is expected. Its intent must carry the PRODUCT_LIST action and name
        // TickeosActivity as its component.
        assertEquals(1, shortcuts.size());
        assertEquals(ApplicationShortcutHandler.PRODUCT_LIST, shortcuts.get(0).getIntent().getAction());
        assertEquals(TickeosActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void noShortcutsWithoutTheLicence() {
        licensed("mobileShop.Dashboard");
        // Without the shortcut licence the list must stay empty, even though the dashboard itself
        // still opens.
        assertTrue(shortcutsAfterDashboard().isEmpty());
    }
}
