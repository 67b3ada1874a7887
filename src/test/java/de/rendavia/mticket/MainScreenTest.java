/*
 * Checks which fragment TickeosActivity puts at the root, depending on the licences given to
 * licensed. With mobileShop.Dashboard the root is the dashboard and no ticket list; without it,
 * the root is the ticket list with an action bar.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 1: the main screen is the dashboard with the Dashboard licence, else the ticket list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ShopTestCase {

    @Test
    public void dashboardIsTheRootWithItsLicence() {
        licensed("mobileShop.Dashboard");
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("DashboardFragment") != null);
        // Only the dashboard may be present; the ticket list must not be stacked underneath it.
        assertNull(activity.getEosFragmentManager().getFragment("TicketListPagerFragment"));
    }

    @Test
    public void ticketListIsTheRootWithoutIt() {
        licensed();
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        // The ticket list root still gets the support action bar that the dashboard start is not
        // checked for.
        assertNotNull(activity.getSupportActionBar());
    }
}
