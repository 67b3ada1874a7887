/*
 * Covers the ticket list shown as the activity's root screen. The first test buys, logs in and
 * syncs, then checks the tab titles and the listed ticket. The second starts logged out and
 * follows the login button to the login fragment. The third buys a ticket for another device,
 * which arrives without its template, then claims it from the list. It checks that the local
 * record was replaced by a new ticket for this device that has a template. texts, find, buy and
 * the sync steps are inherited from the shared ticket test case.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.testutil.TicketTestCase;
import de.tickeos.mobile.android.R;

/** Job 20: the ticket list (root without the Dashboard licence). */
@RunWith(RobolectricTestRunner.class)
public class TicketListTest extends TicketTestCase {

    @Test
    public void validTabShowsTheSyncedTicket() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.Credit");
        server.addCustomer("ann@example.org", "secret");
        buy("ann@example.org", "secret", thisDevice(), 2);
        logIn("ann@example.org", "secret");
        syncTickets();

        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // Labels are matched in brackets, as texts renders them, so [Day ticket] matches a whole
        // label.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("[Day ticket]"));
        String shown = texts(activity.getWindow().getDecorView());
        // The tab labels followed directly by the ticket check their order on screen; the credit
        // licence granted above is what makes CREDIT one of the tabs.
        assertTrue(shown, shown.contains("[VALID] [CREDIT] [Day ticket]"));
        assertTrue(shown, shown.contains("[Buy another ticket]"));
        androidx.viewpager.widget.PagerAdapter tabs =
                ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.tickeos_ticketlist_pager)).getAdapter();
        // The pager titles give three tabs, with the credit tab between the valid and expired
        // tabs.
        assertEquals("VALID CREDIT EXPIRED", tabs.getPageTitle(0) + " " + tabs.getPageTitle(1) + " " + tabs.getPageTitle(2));
    }

    @Test
    public void withoutLoginItOffersTheLogin() {
        licensed("mobileShop.NativeLogin");
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // Logged out, there is no ticket text to wait for, so the wait is for the pager fragment
        // itself.
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[Log in or register]"));
        activity.findViewById(R.id.tickeos_ticketlist_login_register).performClick();
        waitFor(() -> activity.getEosFragmentManager().getFragment("LoginFragment") != null);
    }

    @Test
    public void aTicketOfAnotherDeviceIsMovedHereOnClick() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.SecureTicketing");
        server.addCustomer("ann@example.org", "secret");
        // Bought for other-device, the ticket belongs to this customer but not to this device.
        String onOtherDevice = buy("ann@example.org", "secret", "other-device", 1);
        logIn("ann@example.org", "secret");
        syncTickets();
        TicketMetaPeer peer = new TicketMetaPeer(DatabaseProvider.getInstance(app));
        // the template of another device's ticket is not downloaded here
        assertFalse(peer.getTicketById(onOtherDevice).hasTemplate());

        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("[Single ticket]"));
        // The first child of the first RecyclerView is the only ticket row; clicking it asks
        // whether to move the ticket, and the positive button agrees.
        find(activity.getWindow().getDecorView(), RecyclerView.class).get(0).getChildAt(0).performClick();
        // The confirmation is an AppCompat dialog while the result is a platform AlertDialog, so
        // waiting for the platform type separates the result from the confirmation.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

        assertEquals("The ticket is now on this device.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.endpoint().equals("claimTicket")
                && onOtherDevice.equals(r.json().get("ticket_id").getAsString())));
        // The claim gives the ticket a new id on the server, so the moved ticket is looked up
        // through the customer's first server ticket, and the old id must be gone from the local
        // database.
        String moved = server.ticketsOf("ann@example.org").get(0);
        assertNull(peer.getTicketById(onOtherDevice));
        assertEquals(thisDevice(), peer.getTicketById(moved).getDeviceIdentifier());
        assertTrue(peer.getTicketById(moved).hasTemplate());
    }
}
