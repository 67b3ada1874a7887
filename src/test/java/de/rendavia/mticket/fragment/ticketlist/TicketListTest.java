package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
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
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("[Day ticket]"));
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[VALID] [CREDIT] [Day ticket]"));
        assertTrue(shown, shown.contains("[Buy another ticket]"));
        androidx.viewpager.widget.PagerAdapter tabs =
                ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.tickeos_ticketlist_pager)).getAdapter();
        assertEquals("VALID CREDIT EXPIRED", tabs.getPageTitle(0) + " " + tabs.getPageTitle(1) + " " + tabs.getPageTitle(2));
    }

    @Test
    public void withoutLoginItOffersTheLogin() {
        licensed("mobileShop.NativeLogin");
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[Log in or register]"));
        activity.findViewById(R.id.tickeos_ticketlist_login_register).performClick();
        waitFor(() -> activity.getEosFragmentManager().getFragment("LoginFragment") != null);
    }
}
