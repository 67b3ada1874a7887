/*
 * Drives the product screen through BuyFlow and checks prices against the requests recorded by the
 * ShopServer test server. openProductScreen syncs, opens the product list from a host, taps a
 * category and then a product, and waits until ProductFragment exists. The price is read from the
 * continue button's content description. The tests check the cart sent to cartPrice, the
 * contingent reserved on continue, and that a price request lost while the server was stopped is
 * asked again after pause and resume.
 */
package de.rendavia.mticket.buyticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 7: a product configured on ProductFragment and priced by /cartPrice. */
@RunWith(RobolectricTestRunner.class)
public class ProductPriceTest extends ShopTestCase {

    private TickeosActivity openProduct(String category, String product) throws Exception {
        return openProductScreen(category, product).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the screen's lifecycle.
     */
    private ActivityController<TickeosActivity> openProductScreen(String category, String product) throws Exception {
        BuyFlow.syncProducts(app);
        android.app.Activity host = BuyFlow.host();
        TickeosLibrary.showProductListScreen(host, true);
        ActivityController<TickeosActivity> screen = BuyFlow.startedController(host);
        TickeosActivity activity = screen.get();
        waitFor(() -> BuyFlow.texts(activity).contains("[" + category + "]"));
        BuyFlow.click(activity, category);
        waitFor(() -> BuyFlow.texts(activity).contains("[" + product + "]"));
        BuyFlow.click(activity, product);
        waitFor(() -> activity.getEosFragmentManager().getFragment("ProductFragment") != null);
        return screen;
    }

    /**
     * Scans every recorded request and keeps the last cartPrice one, since each change of a field
     * prices the cart again. It returns null if there was none, and callers then fail with
     * NullPointerException.
     */
    private ShopServer.Request lastPriceRequest() {
        ShopServer.Request last = null;
        for (ShopServer.Request r : server.requests()) {
            if (r.endpoint().equals("cartPrice")) {
                last = r;
            }
        }
        return last;
    }

    /**
     * Returns an empty string while no description is set, so polling with contains keeps waiting
     * instead of failing.
     */
    private String proceedLabel(TickeosActivity activity) {
        CharSequence d = activity.findViewById(R.id.btn_continue).getContentDescription();
        return d == null ? "" : d.toString();
    }

    @Test
    public void theConfiguredProductIsPricedByTheServer() throws Exception {
        licensed();
        TickeosActivity activity = openProduct("Tickets", "Day ticket");
        waitFor(() -> proceedLabel(activity).contains("7.00"));
        // The first product of the sent cart carries the product id and the quantity, sent as a
        // string field.
        JsonObject sent = lastPriceRequest().json().getAsJsonObject("cart").getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals(2, sent.getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("1", sent.getAsJsonObject("fields").get("quantity").getAsString());

        BuyFlow.click(activity, "Persons");
        // Item 2 is the picker's third choice, 3 persons. At 7.00 each, the price becomes 3 × 7.00
        // = 21.00.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        waitFor(BuyFlow.ticking(() -> proceedLabel(activity).contains("21.00")));
        assertEquals("3", lastPriceRequest().json().getAsJsonObject("cart").getAsJsonArray("products").get(0)
                .getAsJsonObject().getAsJsonObject("fields").get("quantity").getAsString());
        assertTrue(BuyFlow.texts(activity).contains("[Persons] [3]"));
    }

    @Test
    public void nextReservesTheContingentBeforeTheLoginStep() throws Exception {
        licensed();
        TickeosActivity activity = openProduct("Passes and events", "Concert shuttle");
        waitFor(() -> proceedLabel(activity).contains("4.00"));
        // Continue must reserve the contingent before the login fragment appears.
        activity.findViewById(R.id.btn_continue).performClick();
        BuyFlow.waitBounded(() -> activity.getEosFragmentManager().getFragment("BaseLoginFragment") != null);
        ShopServer.Request contingent = server.requests().stream().filter(r -> r.endpoint().equals("contingent"))
                .findFirst().orElseThrow();
        // The contingent request names the product by its id, 4 for the concert shuttle.
        assertEquals(4, contingent.json().getAsJsonObject("identifier").get("id").getAsInt());
        assertTrue(BuyFlow.texts(activity).contains("[Log in]"));
    }

    @Test
    public void aPriceLostToTheNetworkIsAskedAgainWhenTheScreenComesBack() throws Exception {
        licensed();
        ActivityController<TickeosActivity> screen = openProductScreen("Tickets", "Day ticket");
        TickeosActivity activity = screen.get();
        waitFor(() -> proceedLabel(activity).contains("7.00"));

        // The port is kept so that the restarted server listens at the address the app already
        // uses.
        int port = server.port();
        server.stop();
        BuyFlow.click(activity, "Persons");
        // Item 1 is 2 persons, which should cost 2 × 7.00 = 14.00. Its price request fails because
        // the server is stopped.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor(BuyFlow.ticking(() -> BuyFlow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("[Connection problem]")));
        // The error dialog is dismissed so it does not cover the screen when it comes back.
        ShadowDialog.getLatestDialog().dismiss();

        server = ShopServer.start(ShopServer.DEFAULT_CLIENT_NAME, ShopServer.DEFAULT_API_KEY, port);
        // Pausing and resuming the screen is what makes it ask for the lost price again.
        screen.pause().resume();
        waitFor(BuyFlow.ticking(() -> proceedLabel(activity).contains("14.00")));
        assertEquals("2", lastPriceRequest().json().getAsJsonObject("cart").getAsJsonArray("products").get(0)
                .getAsJsonObject().getAsJsonObject("fields").get("quantity").getAsString());
    }
}
