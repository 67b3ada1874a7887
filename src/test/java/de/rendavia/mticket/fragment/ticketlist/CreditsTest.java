/*
 * Checks credits. Before each test the server gives the customer credit 1 with a value of 5. After
 * products sync, the customer logs in and tickets sync, and that credit must then be in the local
 * database, shown as 5 rides left. One test buys with the credit from the credit tab. Another
 * opens the account's credit page through a services menu the backend names. The last checks that
 * without the licence the credit tab is missing. signedInAndSynced holds the shared steps in the
 * order each test uses them.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static de.rendavia.mticket.testutil.SavedPurchases.lastCartProduct;
import static de.rendavia.mticket.testutil.SavedPurchases.text;
import static de.rendavia.mticket.testutil.SavedPurchases.up;
import static de.rendavia.mticket.testutil.SavedPurchases.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.peer.credit.CreditPeer;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.SavedPurchases;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.TestBackend;
import shopserver.ShopServer;
import de.tickeos.mobile.android.R;

/** Job 17: credits arrive with the ticket sync, are listed and bought with; the account's credit page. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends ShopTestCase {

    private static final String USER = "ann@example.org";

    @Before
    public void customerWithPrepaidRides() throws Exception {
        SavedPurchases.freshDatabase();
        server.addCustomer(USER, "secret");
        server.addCredit(USER, 1, 5);
    }

    private void signedInAndSynced() throws Exception {
        SavedPurchases.syncProducts(app);
        AccountFlow.logIn(app, server, USER, "secret");
        SavedPurchases.syncTickets(app);
    }

    @Test
    public void creditsFromTheSyncAreListedAndBoughtWith() throws Exception {
        licensed("mobileShop.Credit");
        signedInAndSynced();
        // The peer reads the stored credits under the active backend's key, so the sync must have
        // written them under that same backend.
        List<CreditInfo> stored = new CreditPeer(app, DatabaseProvider.getInstance(app),
                BackendManager.getActiveBackend().getKey()).queryAll(null, true, null);
        assertEquals(1, stored.size());
        assertEquals("5 rides left", stored.get(0).getCreditText());

        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class,
                new TickeosIntentBuilder().showTicketsTab(TicketListTabId.CREDIT).create(app)).setup().get();
        View root = activity.getWindow().getDecorView();
        waitWithClock(() -> text(root, "5 rides left") != null);
        // Clicking the entry that carries a click listener, not the bare text, starts a purchase
        // whose cart product carries the credit's id 1 and an origin field of credit.
        up(text(root, "5 rides left"), View::hasOnClickListeners).performClick();

        waitWithClock(() -> lastCartProduct(server) != null);
        assertEquals(1, lastCartProduct(server).getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("credit", lastCartProduct(server).getAsJsonObject("fields").get("origin").getAsString());
    }

    @Test
    public void theServicesMenuShowsTheAccountsCredit() throws Exception {
        // a backend names its services menu file
        JsonObject backend = JsonParser.parseString(TestBackend.json(server.port(), ShopServer.DEFAULT_CLIENT_NAME,
                ShopServer.DEFAULT_API_KEY, "mobileShop.Credit")).getAsJsonObject();
        // The backend JSON is built as the default one for this server port and licence, and is
        // then given the service_options filename before it is installed.
        backend.addProperty("serviceOptionsFilename", "service_options");
        TestBackend.install(app, backend.toString());
        signedInAndSynced();
        // Built with no intent, the activity opens its default screen, and the services item of
        // its main menu is clicked from there.
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.tickeos_main_menu_services);
        View root = activity.getWindow().getDecorView();
        waitWithClock(() -> text(root, app.getString(R.string.tickeos_option_customer_credit)) != null);
        up(text(root, app.getString(R.string.tickeos_option_customer_credit)), View::hasOnClickListeners).performClick();

        // The page shows the account's balance, 0.00 EUR, next to the 5-ride credit. The last
        // recorded request being customer/credit shows that the page fetched them from the server.
        waitWithClock(() -> text(root, "0.00 EUR") != null && text(root, "5 rides left") != null);
        assertEquals("customer/credit", server.requests().get(server.requests().size() - 1).endpoint());
    }

    @Test
    public void withoutTheLicenceNoCreditTab() throws Exception {
        licensed();
        signedInAndSynced();
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class,
                new TickeosIntentBuilder().showTicketsTab(TicketListTabId.CREDIT).create(app)).setup().get();
        // With no credit text to wait for, the pager fragment's presence marks the list as shown,
        // even though the intent asked for the credit tab.
        waitWithClock(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        ViewPager pager = activity.findViewById(R.id.tickeos_ticketlist_pager);
        // getTabPosition gives -1 for the credit tab, and no credit text is on screen either.
        assertEquals(-1, ((TicketListPagerAdapter) pager.getAdapter()).getTabPosition(TicketListTabId.CREDIT));
        assertNull(text(activity.getWindow().getDecorView(), "5 rides left"));
    }
}
