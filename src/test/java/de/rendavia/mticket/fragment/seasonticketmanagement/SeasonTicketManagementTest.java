/*
 * Covers the season-ticket management screen in two ways. In the first, a host app opens the
 * screen through the library entry point after a season ticket was saved into customer storage. In
 * the second, the screen is reached from the services menu, where a storable product is filled in,
 * saved, reopened and deleted. Both tests check the text the list shows and the requests and
 * customer state the local shop server records. A reset before each test clears the product
 * repository's static cache.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.peer.product.StorableProductRepository;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 34: the season-ticket screen a host app opens lists the customer's stored season ticket. */
@RunWith(RobolectricTestRunner.class)
public class SeasonTicketManagementTest extends ShopTestCase {

    /** The storable products of an earlier test's server stay cached for ten minutes. */
    @Before
    public void dropCachedStorableProducts() throws ReflectiveOperationException {
        // Clearing the cached response and its date together leaves the cache with nothing to
        // serve; the fields are static, so field.set takes null as its target object.
        for (String name : new String[] {"sProductResponse", "sCacheDate"}) {
            Field field = StorableProductRepository.class.getDeclaredField(name);
            // setAccessible lets the reflective write through whatever access modifier the fields
            // carry.
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void listsTheStoredSeasonTicketAndLoadsTheStorableProducts() throws Exception {
        licensed("mobileShop.SeasonTicketManagement");
        server.addCustomer("greta@example.org", "secret");
        TickeosActivity host = AccountMenuFlow.start();
        AccountMenuFlow.login(app, "greta@example.org", "secret");
        // The callback may arrive on another turn of the loop, so its outcome goes into an
        // effectively final list; on rejection the error message lands there in place of the
        // marker.
        List<String> saved = new ArrayList<>();
        TickeosLibrary.saveIntoCustomerStorage(app, "season_ticket", "commute-1",
                "{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":3},"
                        + "\"season_ticket\":{\"season_ticket_name\":\"My commute\"}}",
                new SaveStorageCallback<StorageItem>() {
                    @Override
                    public void onSaved() {
                        saved.add("saved");
                    }

                    @Override
                    public void onRejected(StorageItem rejected, HttpResponseStatus errorResponse, String errorMessage) {
                        saved.add(errorMessage);
                    }
                });
        waitFor(() -> !saved.isEmpty());
        // Comparing the first entry with the marker makes a rejection fail here, with its error
        // message shown as the actual value.
        assertEquals("saved", saved.get(0));

        // The screen is started for a result from the host, so it is read with
        // getNextStartedActivityForResult and then built from that intent.
        TickeosLibrary.showSeasonTicketManagementScreen(host, true);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class, intent).setup().get();
        waitFor(() -> AccountMenuFlow.findText(activity.getWindow().getDecorView(), "My commute") != null);
        // Besides showing the stored entry, the screen must have asked the server for storable
        // products, seen as a request whose query is exactly storable=true.
        waitFor(() -> server.requests().stream().anyMatch(r -> "storable=true".equals(r.query())));
    }

    @Test
    public void aStorableProductIsSavedAsSeasonTicketAndDeleted() throws Exception {
        licensed("mobileShop.SeasonTicketManagement");
        server.addCustomer("greta@example.org", "secret");
        TickeosActivity activity = AccountMenuFlow.start();
        AccountMenuFlow.login(app, "greta@example.org", "secret");
        // from the services menu (a screen started by the host is the root: saving can't go back to it by name)
        AccountMenuFlow.openServices(activity);
        AccountMenuFlow.clickOption(activity, activity.getString(R.string.tickeos_option_season_ticket_management));
        waitFor(() -> AccountFlow.fragment(activity, "SeasonTicketManagementFragment") != null);
        View add = activity.findViewById(R.id.tickeos_navigation_button);
        // the add button waits for the storable products
        waitFor(add::isEnabled);
        // The product list is navigated by visible text, first the category and then the product
        // inside it, and each click waits until its target is rendered.
        add.performClick();
        waitFor(() -> BuyFlow.texts(activity).contains("[Passes and events]"));
        BuyFlow.click(activity, "Passes and events");
        waitFor(() -> BuyFlow.texts(activity).contains("[Monthly pass]"));
        BuyFlow.click(activity, "Monthly pass");
        // The fragment is looked up by the tag ProductFragment, but only the
        // StorableProductFragment subclass shows that the storable-product path was taken.
        waitFor(() -> AccountFlow.fragment(activity, "ProductFragment") instanceof StorableProductFragment);
        AccountFlow.type(AccountFlow.fragment(activity, "ProductFragment").getView(), "season_ticket_name", "To work");
        // The navigation button submits the filled-in product as a season ticket.
        AccountFlow.clickNavigationButton(activity);

        // back on the list, which shows it
        waitFor(() -> AccountFlow.fragment(activity, "ProductFragment") == null
                && AccountMenuFlow.findText(activity.getWindow().getDecorView(), "To work") != null);
        // The save must reach the server as a PUT on an endpoint under customer/storages.
        assertTrue(server.requests().stream().anyMatch(r -> "PUT".equals(r.method())
                && r.endpoint().startsWith("customer/storages")));
        // The stored value is a JSON string inside the customer's first storage entry, so it is
        // parsed a second time. The id 3 and the typed name show that the product's identifier and
        // the edited field both went into it.
        JsonObject stored = JsonParser.parseString(server.customerState("greta@example.org").getAsJsonArray("storages")
                .get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString())
                .getAsJsonObject();
        assertEquals(3, stored.getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("To work", stored.getAsJsonObject("season_ticket").get("season_ticket_name").getAsString());

        // open it again and delete it from its screen's menu
        AccountMenuFlow.tap(AccountMenuFlow.findText(activity.getWindow().getDecorView(), "To work"));
        waitFor(() -> AccountFlow.fragment(activity, "ProductFragment") instanceof StorableProductFragment);
        // No options menu is shown in this test, so a RoboMenu is filled and then prepared through
        // the activity's panel callbacks, in the order the framework calls them, before the
        // visibility of the delete item is checked.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_delete));
        // Deleting asks for confirmation, and the positive button of the latest alert gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> AccountMenuFlow.findText(activity.getWindow().getDecorView(), "No season tickets stored.") != null);
        // After the delete, the storage entry itself remains, but its values array is empty and
        // serializes as [].
        assertEquals("[]", server.customerState("greta@example.org").getAsJsonArray("storages")
                .get(0).getAsJsonObject().getAsJsonArray("values").toString());
    }
}
