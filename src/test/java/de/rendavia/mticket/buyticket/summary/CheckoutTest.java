/*
 * Covers buying a product as a guest, from the product screen through the summary to the buy
 * request, and checks what the shop server received, what ended up in the database and what the
 * screen shows afterwards. guestSummary and buyAsGuest chain the steps, so each test starts at the
 * point it needs. Library statics are reset before each test, so state from an earlier purchase,
 * such as remembered guest data, never comes from another test.
 */
package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.CheckoutFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Jobs 10 and 13: product, summary and buy (/buy) without an account, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ShopTestCase {

    /**
     * Static library state would otherwise carry over between tests in the same process.
     */
    @Before
    public void freshLibrary() throws Exception {
        CheckoutFlow.resetStatics();
    }

    /** Opens the single ticket and goes on as a guest to the summary. */
    private TickeosActivity guestSummary() throws Exception {
        // Also checks that the summary opens with the Single ticket at €2.50 and Invoice as the
        // payment, the state every guest test builds on.
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
        CheckoutFlow.settle();
        // This button is hidden without the GuestCheckout licence, as the licence test further
        // down shows.
        activity.findViewById(R.id.btn_buy_unregistered).performClick();
        CheckoutFlow.settle();
        assertTrue(CheckoutFlow.texts(activity).contains("[Single ticket] [€2.50] [Payment] [Invoice]"));
        return activity;
    }

    private static View summary(TickeosActivity activity) {
        return CheckoutFlow.fragment(activity, "SummaryFragment").getView();
    }

    /** Goes on as a guest to the summary, gives the guest's e-mail and taps buy. */
    private TickeosActivity buyAsGuest() throws Exception {
        // The e-mail field must be filled before buying, because a guest has no account that could
        // supply it.
        TickeosActivity activity = guestSummary();
        AccountFlow.type(summary(activity), "email", "guest@example.org");
        CheckoutFlow.tapBuy(activity);
        // Waits until the server has answered one buy request, so later assertions see the result
        // of the purchase.
        CheckoutFlow.awaitAnswer(server, "buy", 1);
        return activity;
    }

    private ShopServer.Request buyRequest() {
        // get() throws if no buy request was sent, so this is used only after a buy has been
        // awaited.
        return server.requests().stream().filter(r -> r.endpoint().equals("buy")).findFirst().get();
    }

    @Test
    public void aPaidGuestPurchaseStoresAndShowsTheTicket() throws Exception {
        licensed("mobileShop.GuestCheckout");
        // Without this setting the server declines the payment, as the declined-payment test
        // relies on.
        server.setPaymentsSucceed(true);
        TickeosActivity activity = buyAsGuest();
        // A header value of "1" marks the purchase as anonymous; the total matches the €2.50 shown
        // on the summary.
        assertEquals("1", buyRequest().header("X-TICKeos-Anonymous"));
        assertEquals("2.50", buyRequest().json().get("total_price").getAsString());
        assertEquals(1, CheckoutFlow.storedTickets(app));
        assertTrue(CheckoutFlow.texts(activity), CheckoutFlow.texts(activity).contains("[Single ticket]"));
        // After a successful buy the summary is gone from the fragment manager.
        assertTrue(CheckoutFlow.fragment(activity, "SummaryFragment") == null);
    }

    @Test
    public void aDeclinedPaymentStaysOnTheSummaryWithTheServersMessage() throws Exception {
        licensed("mobileShop.GuestCheckout");
        // Payments are not set to succeed here, so the buy is declined and no ticket is stored.
        TickeosActivity activity = buyAsGuest();
        assertTrue(CheckoutFlow.texts(activity), CheckoutFlow.texts(activity).contains("[The payment was declined.]"));
        assertTrue(CheckoutFlow.fragment(activity, "SummaryFragment").isVisible());
        assertEquals(0, CheckoutFlow.storedTickets(app));
    }

    @Test
    public void aGuestsRememberedDataFillsTheNextGuestSummary() throws Exception {
        licensed("mobileShop.GuestCheckout", "mobileShop.PrefillCustomerDataGuestCheckout");
        server.setPaymentsSucceed(true);
        TickeosActivity first = guestSummary();
        AccountFlow.type(summary(first), "email", "guest@example.org");
        // The summary's first CompoundButton is the option to remember the guest's data; ticking
        // it is what fills the next summary.
        AccountFlow.find(summary(first), CompoundButton.class).performClick();
        CheckoutFlow.tapBuy(first);
        CheckoutFlow.awaitAnswer(server, "buy", 1);
        assertEquals(1, CheckoutFlow.storedTickets(app));

        // A second pass through the summary in the same process must show the stored e-mail and
        // keep the box ticked.
        TickeosActivity next = guestSummary();
        assertEquals("guest@example.org", AccountFlow.input(summary(next), "email").getText().toString());
        assertTrue(AccountFlow.find(summary(next), CompoundButton.class).isChecked());
    }

    @Test
    public void withoutTheGuestCheckoutLicenceThereIsNoGuestPurchase() throws Exception {
        licensed();
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
        CheckoutFlow.settle();
        // Without the licence the guest button is gone and the screen asks for a login instead.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buy_unregistered).getVisibility());
        assertTrue(CheckoutFlow.texts(activity).contains("[Log in to continue]"));
    }

    @Test
    public void aScreenPausedBeforeTheCartWasLoadedLeavesACart() {
        // a cart screen pauses before anything in this process has read the stored cart
        CartContextStorage.getInstance(app).onPause();
        // Pausing first must still leave a cart to read afterwards, rather than none.
        assertNotNull(CartContextStorage.getInstance(app).getCartContext());
    }
}
