/*
 * Tests the four ways the station field of a local day ticket gets its value: search, a stored
 * location, the host app's picker intent, and the device position. Each test opens the product
 * through openLocalTicket and sets the station one way. It then waits for the next price request,
 * whose first product's fields must carry the expected location id. lastPricedFields reads those
 * fields from the latest cartPrice request in the server's log.
 */
package de.rendavia.mticket.fragment.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.buyticket.basecart.InsertLocationDbTask;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.SavedPurchases;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.TestBackend;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 8: the station field of a product, picked by search, from the history or by the host's picker. */
@RunWith(RobolectricTestRunner.class)
public class StationPickTest extends ShopTestCase {

    /**
     * Starts from an empty purchase database and freshly synced products, so no stored station
     * from another test shows up. It then opens the product list from a host activity and clicks
     * through to the product screen.
     */
    private TickeosActivity openLocalTicket() throws Exception {
        SavedPurchases.freshDatabase();
        BuyFlow.syncProducts(app);
        Activity host = BuyFlow.host();
        TickeosLibrary.showProductListScreen(host, true);
        TickeosActivity activity = BuyFlow.openStarted(host);
        waitFor(() -> BuyFlow.texts(activity).contains("[Tickets]"));
        BuyFlow.click(activity, "Tickets");
        waitFor(() -> BuyFlow.texts(activity).contains("[Local day ticket]"));
        BuyFlow.click(activity, "Local day ticket");
        waitFor(() -> activity.getEosFragmentManager().getFragment("ProductFragment") != null);
        return activity;
    }

    /**
     * Clicking the field opens the LocationFragment; the cast assumes no host picker intercepts
     * the tap, which holds in every test that calls this.
     */
    private LocationFragment tapStation(TickeosActivity activity) {
        BuyFlow.click(activity, "Station");
        waitFor(() -> activity.getEosFragmentManager().getFragment("LocationFragment") != null);
        return (LocationFragment) activity.getEosFragmentManager().getFragment("LocationFragment");
    }

    /**
     * Matches on getCompleteName, which joins name and region with a comma, as the field text
     * asserted below shows. Rows that are not locations are ignored, and a name with no match
     * fails the test.
     */
    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseLocation && name.equals(((BaseLocation) item).getCompleteName())) {
                // performItemClick with a null view still passes the position and id to the list's
                // item click listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the list");
    }

    /**
     * Keeps the last cartPrice request, since each pick sends a new price request.
     */
    private JsonObject lastPricedFields() {
        ShopServer.Request last = null;
        for (ShopServer.Request r : server.requests()) {
            if (r.endpoint().equals("cartPrice")) {
                last = r;
            }
        }
        // Returns an empty object before any pricing, so has("location") is simply false while the
        // tests wait; otherwise it reads cart.products[0].fields, the one product opened.
        return last == null ? new JsonObject() : last.json().getAsJsonObject("cart").getAsJsonArray("products").get(0)
                .getAsJsonObject().getAsJsonObject("fields");
    }

    @Test
    public void aSearchedStationIsPickedAndPriced() throws Exception {
        licensed();
        TickeosActivity activity = openLocalTicket();
        LocationFragment picker = tapStation(activity);
        ((EditText) picker.getView().findViewById(R.id.tickeos_edt_narrow)).setText("sta");
        // Typing "sta" makes the picker query the server's station search; the rows arrive
        // asynchronously, hence the ticking wait.
        ListView list = picker.getView().findViewById(R.id.tickeos_list_candidates);
        // rows show the name over the region
        waitFor(BuyFlow.ticking(() -> BuyFlow.texts(list).contains("[Central Station\nStand-in City]")));
        assertTrue(BuyFlow.texts(list).contains("[Stadium\nStand-in City]"));
        // Harbour has no "sta" in its name, so it must be missing from the search results.
        assertFalse(BuyFlow.texts(list).contains("Harbour"));
        // The query carries the typed text as q, which shows that the list came from the server
        // search.
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/stations/search")
                && r.query().equals("format=json&q=sta")));

        pick(list, "Central Station, Stand-in City");
        waitFor(BuyFlow.ticking(() -> lastPricedFields().has("location")));
        // The pick must be priced with the id S1, and the field must now show the complete name.
        assertEquals("S1", lastPricedFields().getAsJsonObject("location").get("id").getAsString());
        assertTrue(BuyFlow.texts(activity).contains("[Station] [Central Station, Stand-in City]"));
    }

    @Test
    public void aStoredStationIsOfferedAgain() throws Exception {
        licensed();
        TickeosActivity activity = openLocalTicket();
        // A location is built in memory with the current time and written through the same task
        // the cart uses; no text is typed, and the picker is expected to list it as history.
        BaseLocation harbour = new BaseLocation(1, "S3", "Harbour", "Stand-in City");
        // execute().get() below blocks until the row is written, so the picker opened next can
        // already read it.
        harbour.setTime(System.currentTimeMillis());
        // as the cart stores the locations of a purchase
        new InsertLocationDbTask(app, List.of(harbour)).execute().get();
        LocationFragment picker = tapStation(activity);
        ListView list = picker.getView().findViewById(R.id.tickeos_list_candidates);
        waitFor(() -> BuyFlow.texts(list).contains("[Harbour\nStand-in City]"));
        pick(list, harbour.getCompleteName());
        waitFor(BuyFlow.ticking(() -> lastPricedFields().has("location")));
        assertEquals("S3", lastPricedFields().getAsJsonObject("location").get("id").getAsString());
    }

    @Test
    public void theHostsPickerChoosesTheStationWhenLicensed() throws Exception {
        licensed("mobileShop.ExternalStationInterface");
        // With the ExternalStationInterface licence and a picker intent registered for this
        // backend key, tapping Station launches that intent for a result instead of opening the
        // LocationFragment.
        TickeosLibrary.setLocationPickerIntent(app, TestBackend.KEY, new Intent("host.PICK_STATION"));
        TickeosActivity activity = openLocalTicket();
        BuyFlow.click(activity, "Station");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("host.PICK_STATION", started.getAction());
        // The backend key travels with the launched intent as an extra.
        assertEquals(TestBackend.KEY, started.getStringExtra("de.rendavia.mticket.TickeosLibrary.BACKEND"));

        // A second host activity acts as the picker: setLocationResult sets its result code and
        // intent, which are then delivered to the shop activity as the answer to the started
        // request.
        Activity hostPicker = BuyFlow.host();
        TickeosLibrary.setLocationResult(hostPicker, new de.rendavia.mticket.TICKeosMobileShopLocationImpl(
                new BaseLocation(1, "S6", "Old Town Gate", "Stand-in City")));
        shadowOf(activity).receiveResult(started, shadowOf(hostPicker).getResultCode(), shadowOf(hostPicker).getResultIntent());
        waitFor(BuyFlow.ticking(() -> lastPricedFields().has("location")));
        assertEquals("S6", lastPricedFields().getAsJsonObject("location").get("id").getAsString());
    }

    @Test
    public void nearMeSetsTheNearestStation() throws Exception {
        // The StationLocator licence and the granted fine-location permission let the product
        // screen look up the nearest station on its own; on first use it asks the user first.
        licensed("mobileShop.StationLocator");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.516);
        here.setLongitude(13.379);
        TickeosActivity activity = openLocalTicket();
        // first use: the user agrees to locating stations
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the consent click be handled, so location updates are
        // requested before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        // The simulated fix goes to the near-stations endpoint; the station it returns, S2, must
        // become the field's value.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(BuyFlow.ticking(() -> lastPricedFields().has("location")));
        assertEquals("S2", lastPricedFields().getAsJsonObject("location").get("id").getAsString());
        assertTrue(BuyFlow.texts(activity).contains("[Market Square, Stand-in City]"));
        // The query repeats the coordinates exactly as set above, 52.516 and 13.379.
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/stations/near")
                && r.query().equals("format=json&lat=52.516&lon=13.379")));
    }
}
