/*
 * Robolectric tests of how a host app hands a product or a connection to the shop through
 * TickeosLibrary. Small anonymous implementations of the shop data interfaces describe the host's
 * data, setting only the fields the lookup reads and leaving the rest null or zero. Each test
 * syncs the product list from the test server, opens the shop from a host activity, then waits
 * until the screen or the server's recorded requests show the expected product, price or
 * hand-over. Licences are granted per test, and registered receivers are cleared in a finally
 * block so later tests start without them.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.CheckoutFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.TestBackend;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Jobs 9 and 18: a host app's journey planner hands over a product or a connection to buy. */
@RunWith(RobolectricTestRunner.class)
public class HostPurchaseTest extends ShopTestCase {

    /** A journey planner's product: matched by the product's matching name. */
    private static TICKeosMobileShopProductData plannerProduct(String matchingName, int quantity) {
        // Only the identifier and the quantity are set; every other field is null, so a match can
        // rest on the identifier alone.
        return new TICKeosMobileShopProductData() {
            public String getTMSProductOwnerIdentifier() { return null; }
            public String getTMSProductIdentifier() { return matchingName; }
            public String getTMSTariffLevelIdentifier() { return null; }
            public String getTMSComfortLevelIdentifier() { return null; }
            public String getTMSCustomerTypeIdentifier() { return null; }
            public int getTMSQuantity() { return quantity; }
            public Date getTMSValidityBegin() { return null; }
            public List<String> getTMSTariffZoneIdentifiers() { return null; }
            public TICKeosMobileShopLocation getTMSStartLocation() { return null; }
            public List<TICKeosMobileShopLocation> getTMSViaLocations() { return null; }
            public TICKeosMobileShopLocation getTMSDestinationLocation() { return null; }
            public BigDecimal getTMSPrice() { return null; }
            public String getTMSCurrency() { return null; }
        };
    }

    /** A host's product preset: named by the preset's identifier only. */
    private static TICKeosMobileShopSimpleProductData preset(String identifier) {
        // Quantity 0 and null fields leave only the identifier for the lookup.
        return new TICKeosMobileShopSimpleProductData() {
            public String getTMSIdentifier() { return identifier; }
            public int getTMSQuantity() { return 0; }
            public Date getTMSValidityBegin() { return null; }
            public List<String> getTMSTariffZoneIdentifiers() { return null; }
            public TICKeosMobileShopLocation getTMSStartLocation() { return null; }
            public List<TICKeosMobileShopLocation> getTMSViaLocations() { return null; }
            public TICKeosMobileShopLocation getTMSDestinationLocation() { return null; }
            public BigDecimal getTMSPrice() { return null; }
            public String getTMSCurrency() { return null; }
        };
    }

    /**
     * The reference also forms the path, and the server receives it as the ref parameter of
     * product/external.
     */
    private static TICKeosMobileShopRelationData connection(String ref) {
        return new TICKeosMobileShopRelationData() {
            public String getTMSService() { return "hafas"; }
            public String getTMSReference() { return ref; }
            public String getTMSPath() { return "/connections/" + ref; }
        };
    }

    /**
     * Returns the latest request to the endpoint, or null if none was sent; reduce keeps the last
     * element of the stream.
     */
    private ShopServer.Request last(String endpoint) {
        return server.requests().stream().filter(r -> r.endpoint().equals(endpoint)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * The continue button's content description carries the price once the cart is priced, and
     * stays empty until then.
     */
    private static String proceedLabel(TickeosActivity activity) {
        CharSequence d = activity.findViewById(R.id.btn_continue).getContentDescription();
        return d == null ? "" : d.toString();
    }

    @Test
    public void aPlannerProductIsMatchedShownAndPriced() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        assertTrue(TickeosLibrary.purchaseableProduct(app, plannerProduct("day", 1)));
        assertFalse(TickeosLibrary.purchaseableProduct(app, plannerProduct("ferry", 1)));
        // sold, but not through the timetable
        assertFalse(TickeosLibrary.purchaseableProduct(app, plannerProduct("monthly", 1)));

        Activity host = BuyFlow.host();
        // plannerProduct("day", 2) must reach cartPrice as the product with id 2 and a quantity
        // field of "2", and the label must show the priced total.
        TickeosLibrary.showProduct(host, plannerProduct("day", 2), true);
        TickeosActivity activity = BuyFlow.openStarted(host);
        waitFor(() -> proceedLabel(activity).contains("14.00"));
        // Reads the first product of the latest cartPrice request as the server recorded it.
        JsonObject sent = last("cartPrice").json().getAsJsonObject("cart").getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals(2, sent.getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("2", sent.getAsJsonObject("fields").get("quantity").getAsString());
    }

    @Test
    public void aPresetOfTheServerIsPurchasableAndAnUnknownOneIsNot() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        assertTrue(TickeosLibrary.purchaseableProduct(app, preset("day-group")));
        assertFalse(TickeosLibrary.purchaseableProduct(app, preset("ferry-group")));
    }

    @Test
    public void aConnectionIsSoldAsItsRelationProduct() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        Activity host = BuyFlow.host();
        // The connection's reference is sent to product/external, and the server's answer opens
        // the product with its name and validity text.
        TickeosLibrary.showProduct(host, connection("single"), true);
        TickeosActivity activity = BuyFlow.openStarted(host);
        waitFor(() -> BuyFlow.texts(activity).contains("[90 minutes from purchase]"));
        assertTrue(BuyFlow.texts(activity).contains("[Single ticket]"));
        assertEquals("single", last("product/external").json().getAsJsonObject("params").get("ref").getAsString());
    }

    @Test
    public void aConnectionWithoutATicketLeadsToNoProduct() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        Activity host = BuyFlow.host();
        TickeosLibrary.showProduct(host, connection("ferry"), true);
        TickeosActivity activity = BuyFlow.openStarted(host);
        waitFor(() -> last("product/external") != null);
        // When nothing happens there is no event to wait for, so the test lets one second of
        // wall-clock time pass before checking that no price was requested.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // the server's answer carries no product: nothing is offered and nothing priced
        assertTrue(activity.getEosFragmentManager().getFragment("ExternalProductFragment") instanceof ExternalProductFragment);
        assertNull(last("cartPrice"));
    }

    @Test
    public void aProductTheHostSellsIsHandedToTheReceiverItRegistered() throws Exception {
        // The licence for external products plus sellThroughHost(2) on the server make tapping the
        // day ticket go to the receiver.
        licensed("mobileShop.ExternalProductInterface");
        server.sellThroughHost(2);
        List<String> received = new ArrayList<>();
        // The receiver records service and path as one string, so a single assertion checks both.
        TickeosLibrary.addExternalProductReceiver((activity, path, service) -> received.add(service + " " + path));
        try {
            BuyFlow.syncProducts(app);
            Activity host = BuyFlow.host();
            TickeosLibrary.showProductListScreen(host, true);
            TickeosActivity activity = BuyFlow.openStarted(host);
            waitFor(() -> BuyFlow.texts(activity).contains("[Tickets]"));
            BuyFlow.click(activity, "Tickets");
            waitFor(() -> BuyFlow.texts(activity).contains("[Day ticket]"));
            BuyFlow.click(activity, "Day ticket");
            // Exactly one hand-over is expected.
            assertEquals(List.of("hafas product=day"), received);
        } finally {
            // Receivers are added through a static call and would otherwise stay registered for
            // later tests, even after a failure.
            TickeosLibraryInternal.removeAllExternalProductReceivers();
        }
    }

    @Test
    public void reverseSearchNeedsItsLicence() {
        licensed();
        // Without the reverse search licence the call throws; with it, an app with no purchases
        // returns an empty collection.
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.getValidPurchasesWithProductData(app));
        licensed("mobileShop.ProductDataReverseSearch");
        assertTrue(TickeosLibrary.getValidPurchasesWithProductData(app).isEmpty());
    }

    @Test
    public void aTicketJustBoughtComesBackAsProductData() throws Exception {
        licensed("mobileShop.GuestCheckout", "mobileShop.QuickCheckout", "mobileShop.ProductDataReverseSearch");
        // Checkout state held in statics by earlier tests is reset before buying.
        CheckoutFlow.resetStatics();
        // Payments succeed, so the quick buy completes and the server answers the buy request.
        server.setPaymentsSucceed(true);
        CheckoutFlow.syncProducts(app);
        TickeosActivity activity = CheckoutFlow.openProduct(app, 1);
        CheckoutFlow.settle();
        activity.findViewById(R.id.btn_quickbuy).performClick();
        CheckoutFlow.settle();
        // Waits until the server has answered one buy request.
        CheckoutFlow.awaitAnswer(server, "buy", 1);

        // The purchase comes back with the identifier, price and currency of the ticket just
        // bought. The simple variant must also return exactly that one purchase.
        TICKeosMobileShopProductData bought = TickeosLibrary.getValidPurchasesWithProductData(app).iterator().next();
        assertEquals("single", bought.getTMSProductIdentifier());
        assertEquals("2.50 EUR", bought.getTMSPrice() + " " + bought.getTMSCurrency());
        assertEquals(1, TickeosLibrary.getValidPurchasesWithSimpleProductData(app).size());
    }

    @Test
    public void theHostsStationPickerNeedsItsLicence() {
        // The intent's action is never resolved. Only the licence check is tested, and the final
        // call must complete without throwing.
        android.content.Intent picker = new android.content.Intent("host.PICK_STATION");
        licensed();
        assertThrows(MissingLicenseException.class,
                () -> TickeosLibrary.setLocationPickerIntent(app, TestBackend.KEY, picker));
        licensed("mobileShop.ExternalStationInterface");
        TickeosLibrary.setLocationPickerIntent(app, TestBackend.KEY, picker);
    }
}
