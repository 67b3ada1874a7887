package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Jobs 10 and 13: product, summary and buy (/buy) without an account, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ShopTestCase {

    @Before
    public void freshLibrary() throws Exception {
        BuyFlow.resetStatics();
    }

    /** Opens the single ticket, goes on as a guest to the summary and taps buy. */
    private TickeosActivity buyAsGuest() throws Exception {
        BuyFlow.syncProducts(app);
        TickeosActivity activity = BuyFlow.openProduct(app, 1);
        BuyFlow.settle();
        activity.findViewById(R.id.btn_buy_unregistered).performClick();
        BuyFlow.settle();
        assertTrue(BuyFlow.texts(activity).contains("[Single ticket] [€2.50] [Payment] [Invoice]"));
        BuyFlow.tapBuy(activity);
        BuyFlow.awaitAnswer(server, "buy", 1);
        return activity;
    }

    private ShopServer.Request buyRequest() {
        return server.requests().stream().filter(r -> r.endpoint().equals("buy")).findFirst().get();
    }

    @Test
    public void aPaidGuestPurchaseStoresAndShowsTheTicket() throws Exception {
        licensed("mobileShop.GuestCheckout");
        server.setPaymentsSucceed(true);
        TickeosActivity activity = buyAsGuest();
        assertEquals("1", buyRequest().header("X-TICKeos-Anonymous"));
        assertEquals("2.50", buyRequest().json().get("total_price").getAsString());
        assertEquals(1, BuyFlow.storedTickets(app));
        assertTrue(BuyFlow.texts(activity), BuyFlow.texts(activity).contains("[Single ticket]"));
        assertTrue(BuyFlow.fragment(activity, "SummaryFragment") == null);
    }

    @Test
    public void aDeclinedPaymentStaysOnTheSummaryWithTheServersMessage() throws Exception {
        licensed("mobileShop.GuestCheckout");
        TickeosActivity activity = buyAsGuest();
        assertTrue(BuyFlow.texts(activity), BuyFlow.texts(activity).contains("[The payment was declined.]"));
        assertTrue(BuyFlow.fragment(activity, "SummaryFragment").isVisible());
        assertEquals(0, BuyFlow.storedTickets(app));
    }

    @Test
    public void withoutTheGuestCheckoutLicenceThereIsNoGuestPurchase() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        TickeosActivity activity = BuyFlow.openProduct(app, 1);
        BuyFlow.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buy_unregistered).getVisibility());
        assertTrue(BuyFlow.texts(activity).contains("[Log in to continue]"));
    }
}
