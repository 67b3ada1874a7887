/*
 * Covers checkout paths other than the plain guest purchase: redeeming vouchers, paying on an
 * external pay page in the in-app browser, quick checkout from the product screen, and buying
 * while logged in, including a purchase answered with ride credits. Each path is driven through
 * the real fragments and then checked against the requests the shop server recorded, the database
 * and the fragments still shown. Library statics are reset before and after each test, so a login
 * or anonymous flag never leaks between tests or classes.
 */
package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.credit.CreditPeer;
import java.net.HttpURLConnection;
import java.net.URL;

import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.CheckoutFlow;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.testutil.TicketTestCase;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Jobs 11, 12, 14 and the logged-in buy: the other ways through checkout than the plain guest purchase. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutWaysTest extends TicketTestCase {

    @Before
    public void freshLibrary() throws Exception {
        // Starts each test with no leftover session or cart state from earlier tests.
        CheckoutFlow.resetStatics();
    }

    /** Leaves no session (customer, anonymous flag) in the library's static fields for later test classes. */
    @After
    public void dropSession() throws Exception {
        CheckoutFlow.resetStatics();
    }

    /** Opens the voucher screen from the ticket list's voucher button and redeems the code. */
    private TickeosActivity redeem(String code) throws Exception {
        // Products are synced before the activity starts, so the voucher's product can be opened.
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        CheckoutFlow.settle();
        // The voucher screen is reached from the ticket list's voucher button, the path a user
        // takes.
        activity.findViewById(R.id.tickeos_ticketlist_voucher_button).performClick();
        CheckoutFlow.settle();
        ((TextView) activity.findViewById(R.id.tickeos_product_voucher_edittext)).setText(code);
        activity.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        // Redeeming prices a cart with the code, so the test waits for the first cartPrice answer
        // whether the code is valid or not.
        CheckoutFlow.awaitAnswer(server, "cartPrice", 1);
        return activity;
    }

    private ShopServer.Request first(String endpoint) {
        // Returns the earliest request to the endpoint; get() throws if none was sent.
        return server.requests().stream().filter(r -> r.endpoint().equals(endpoint)).findFirst().get();
    }

    @Test
    public void aVoucherOpensItsProduct() throws Exception {
        licensed("mobileShop.ProductVoucher");
        TickeosActivity activity = redeem("FREERIDE");
        // The code is sent as the first entry of the cart's vouchers array.
        assertEquals("FREERIDE", first("cartPrice").json().getAsJsonObject("cart").getAsJsonArray("vouchers")
                .get(0).getAsJsonObject().get("code").getAsString());
        // A known code replaces the voucher screen with the product screen for its product, the
        // Single ticket.
        assertTrue(CheckoutFlow.fragment(activity, "ProductFragment") instanceof ProductFragment);
        assertTrue(CheckoutFlow.texts(activity), CheckoutFlow.texts(activity).contains("[Single ticket]"));
    }

    @Test
    public void anUnknownVoucherShowsTheServersError() throws Exception {
        licensed("mobileShop.ProductVoucher");
        TickeosActivity activity = redeem("NOSUCHCODE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An unknown code shows the server's message in a dialog and leaves the screen under the
        // ProductFragment tag as some other fragment, not the product screen.
        assertEquals("Unknown voucher code NOSUCHCODE.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(CheckoutFlow.fragment(activity, "ProductFragment") != null
                && !(CheckoutFlow.fragment(activity, "ProductFragment") instanceof ProductFragment));
    }

    /** A guest buys a single ticket with the "Online payment" and the in-app browser opens the stand-in's pay page. */
    private TickeosActivity openPayPage() throws Exception {
        // The licence is set inside this helper, so the two pay-page tests need no licence of
        // their own.
        licensed("mobileShop.GuestCheckout");
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
        CheckoutFlow.settle();
        activity.findViewById(R.id.btn_buy_unregistered).performClick();
        CheckoutFlow.settle();
        // Tapping the Invoice row on the summary opens the payment list, where Online payment is
        // chosen next.
        AccountFlow.clickRow(CheckoutFlow.fragment(activity, "SummaryFragment").getView(), "Invoice");
        CheckoutFlow.settle();
        AccountFlow.clickRow(CheckoutFlow.fragment(activity, "PaymentListFragment").getView(), "Online payment");
        CheckoutFlow.settle();
        AccountFlow.type(CheckoutFlow.fragment(activity, "SummaryFragment").getView(), "email", "guest@example.org");
        CheckoutFlow.tapBuy(activity);
        // This first buy is answered with a pay page rather than a ticket, which opens the browser
        // fragment.
        CheckoutFlow.awaitAnswer(server, "buy", 1);
        return activity;
    }

    @Test
    public void aPaymentOnThePayPageEndsInTheRetriedBuy() throws Exception {
        TickeosActivity activity = openPayPage();
        // paying on the pay page redirects to the done URL
        WebView web = AccountFlow.find(CheckoutFlow.fragment(activity, "BrowserInteractionFragment").getView(), WebView.class);
        // Fetches the page the WebView last loaded over real HTTP with redirects turned off, so
        // the redirect's Location header can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String doneUrl = page.getHeaderField("Location");
        // The done URL the pay page redirects to must be the one the app sent in the first buy's
        // payment_method.
        assertEquals(first("buy").json().getAsJsonObject("payment_method").get("done_url").getAsString(), doneUrl);
        // Handing the done URL to the app's WebViewClient, as the browser would, makes the app
        // repeat the buy.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, doneUrl);
        CheckoutFlow.settle();
        // The second buy request is the retry, and it is what stores the ticket.
        CheckoutFlow.awaitAnswer(server, "buy", 2);

        assertEquals(1, CheckoutFlow.storedTickets(app));
        assertTrue(CheckoutFlow.fragment(activity, "BrowserInteractionFragment") == null);
    }

    @Test
    public void cancellingOnThePayPageGoesBackToTheSummary() throws Exception {
        TickeosActivity activity = openPayPage();
        WebView web = AccountFlow.find(CheckoutFlow.fragment(activity, "BrowserInteractionFragment").getView(), WebView.class);
        // Navigating to the cancel URL the app sent in its buy request ends the payment without a
        // retry.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                first("buy").json().getAsJsonObject("payment_method").get("cancel_url").getAsString());
        CheckoutFlow.settle();

        // Exactly one buy request: cancelling must not trigger a second buy.
        assertEquals(1, server.requests().stream().filter(r -> r.endpoint().equals("buy")).count());
        assertTrue(CheckoutFlow.fragment(activity, "BrowserInteractionFragment") == null);
        assertTrue(CheckoutFlow.fragment(activity, "SummaryFragment").isVisible());
    }

    @Test
    public void quickCheckoutBuysFromTheProductScreen() throws Exception {
        licensed("mobileShop.GuestCheckout", "mobileShop.QuickCheckout");
        server.setPaymentsSucceed(true);
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
        CheckoutFlow.settle();
        TextView quickBuy = activity.findViewById(R.id.btn_quickbuy);
        // The quick-buy button must be visible and show the Single ticket's price of 2.50 before
        // it is used.
        assertTrue(quickBuy.getText().toString(), quickBuy.isShown() && quickBuy.getText().toString().contains("2.50"));
        quickBuy.performClick();
        CheckoutFlow.settle();
        CheckoutFlow.awaitAnswer(server, "buy", 1);

        // Quick checkout pays with Invoice and buys anonymously without passing through the
        // summary.
        assertEquals("invoice", first("buy").json().getAsJsonObject("payment_method").get("id").getAsString());
        assertEquals("1", first("buy").header("X-TICKeos-Anonymous"));
        assertEquals(1, CheckoutFlow.storedTickets(app));
        assertTrue(CheckoutFlow.fragment(activity, "SummaryFragment") == null);
        // kept as the last used payment, which quick checkout offers first next time
        assertEquals("invoice", new QuickCheckoutPaymentRepository(app).getLocalDefaultPaymentId());
    }

    /**
     * The first start with a host logs out whatever session there was (ServiceUtils.clearDataIfNecessary, a
     * new host), so the customer logs in after it (logIn), and the licence skips the purchase confirmation as
     * the login screen does it.
     */
    private TickeosActivity buyMonthlyPassLoggedIn() throws Exception {
        // The customer must exist on the server before logIn can succeed.
        server.addCustomer("anna@example.org", "secret");
        server.setPaymentsSucceed(true);
        logIn("anna@example.org", "secret");
        MobileShopSession.setPurchaseConfirmation(app, true);
        CheckoutFlow.syncProducts(app);
        // Product id 3 is the Monthly pass, priced at €59.00 on the summary.
        TickeosActivity activity = CheckoutFlow.openProduct(app, 3);
        CheckoutFlow.settle();
        // A logged-in customer continues with btn_continue rather than the guest button.
        activity.findViewById(R.id.btn_continue).performClick();
        CheckoutFlow.settle();
        assertTrue(CheckoutFlow.texts(activity), CheckoutFlow.texts(activity).contains("[Monthly pass] [€59.00]"));
        CheckoutFlow.tapBuy(activity);
        CheckoutFlow.awaitAnswer(server, "buy", 1);
        return activity;
    }

    @Test
    public void aLoggedInCustomerBuysWithTheTokenAndGetsTheTicket() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.SkipPurchaseConfirmation");
        TickeosActivity activity = buyMonthlyPassLoggedIn();

        // A logged-in buy is authorised with a token in the "TICKeos" scheme instead of the
        // anonymous header.
        assertTrue(first("buy").header("Authorization"), first("buy").header("Authorization").startsWith("TICKeos "));
        // The server assigns the ticket to the customer's account, and the app stores it locally.
        assertEquals(1, server.ticketsOf("anna@example.org").size());
        assertEquals(1, CheckoutFlow.storedTickets(app));
        // The skip-confirmation licence means no purchase confirmation fragment is left after
        // buying.
        assertTrue(CheckoutFlow.fragment(activity, "PurchaseConfirmationLoginFragment") == null);
    }

    /** A ride card bought alone is answered with the customer's credits and no order; the app stores them. */
    @Test
    public void aPurchaseAnsweredWithCreditsAndNoOrderStoresTheCredits() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.SkipPurchaseConfirmation");
        // Product 3, the monthly pass bought below, is answered as a ride card with 10 rides,
        // which is where the expected "10 rides left" comes from.
        server.sellAsRideCard(3, 10);
        TickeosActivity activity = buyMonthlyPassLoggedIn();

        // Credits are read for the active backend only, the one the purchase went through.
        CreditPeer credits = new CreditPeer(app, DatabaseProvider.getInstance(app), BackendManager.getActiveBackend().getKey());
        // Credits are stored asynchronously after the answer arrives, so the test waits for
        // exactly one.
        waitFor(() -> credits.queryAll(null, true, null).size() == 1);
        assertEquals("10 rides left", credits.queryAll(null, true, null).get(0).getCreditText());
        // With no order in the answer, no ticket is stored and the summary still closes.
        assertEquals(0, CheckoutFlow.storedTickets(app));
        assertTrue(CheckoutFlow.fragment(activity, "SummaryFragment") == null);
    }
}
