/*
 * Checks the product catalogue after a sync done through BuyFlow. It covers the category names
 * from getProductCategories, the list screen opened by showProductListScreen from a host, and a
 * category's products after a tap. A start without the dashboard must also sync products, so that
 * Buy ticket reaches the categories. With mobileShop.ShowProductList, the list screen is refused
 * before any activity starts.
 */
package de.rendavia.mticket.buyticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.MissingLicenseException;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;

/** Job 5: the synced catalogue shown as categories and products; its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueTest extends ShopTestCase {

    @Test
    public void productListShowsTheSyncedCategoriesAndTheirProducts() throws Exception {
        licensed();
        BuyFlow.syncProducts(app);
        Activity host = BuyFlow.host();
        // Only the category names are compared, as a set, so neither the map keys nor their order
        // matter.
        assertEquals(Set.of("Tickets", "Passes and events", "Top sellers"),
                new HashSet<>(TickeosLibrary.getProductCategories(app).values()));
        TickeosLibrary.showProductListScreen(host, true);
        TickeosActivity activity = BuyFlow.openStarted(host);
        waitFor(() -> BuyFlow.texts(activity).contains("[Passes and events]"));
        assertTrue(BuyFlow.texts(activity).contains("[Tickets]"));

        BuyFlow.click(activity, "Passes and events");
        waitFor(() -> BuyFlow.texts(activity).contains("[Concert shuttle]"));
        // A row's texts appear side by side as [title] [subtitle], so this checks a product's name
        // and description together.
        assertTrue(BuyFlow.texts(activity).contains("[Monthly pass] [Personal pass for 30 days.]"));
    }

    @Test
    public void aStartWithoutTheDashboardSyncsTheProductsForBuyTicket() throws Exception {
        licensed();
        StartFlow.forgetQueuedManifestSync();
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // The manifest sync queued by the activity's start is run by hand after setup. Buy ticket
        // then has to find the synced categories.
        StartFlow.runQueuedManifestSync();
        BuyFlow.click(activity, "Buy ticket");
        waitFor(() -> BuyFlow.texts(activity).contains("[Passes and events]"));
    }

    @Test
    public void productListIsRefusedWhenTheBackendHidesIt() throws Exception {
        licensed("mobileShop.ShowProductList");
        Activity host = BuyFlow.host();
        try {
            TickeosLibrary.showProductListScreen(host, true);
            fail("product list shown without its licence");
        } catch (MissingLicenseException e) {
            // The refusal comes before any intent is started, so the host's shadow records
            // nothing.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }
}
