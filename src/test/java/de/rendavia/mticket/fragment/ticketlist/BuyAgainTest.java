/*
 * Checks buying a ticket again from the ticket list. Before each test the database is reset, and
 * the server holds a customer who bought elsewhere with the arguments 2 and 3. These reappear in
 * the assertions as product id 2 and quantity 3. ticketOptions opens the valid-tickets tab,
 * long-presses the day ticket and reads the options offered, whether the dialog shows a list or a
 * single button. The licensed test picks buy again and checks the product sent to the cart. The
 * unlicensed test checks that the option is absent and that no ticket request asked for
 * parameters.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static de.rendavia.mticket.testutil.SavedPurchases.lastCartProduct;
import static de.rendavia.mticket.testutil.SavedPurchases.text;
import static de.rendavia.mticket.testutil.SavedPurchases.up;
import static de.rendavia.mticket.testutil.SavedPurchases.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.SavedPurchases;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 16: a ticket in the list is bought again with its own values. */
@RunWith(RobolectricTestRunner.class)
public class BuyAgainTest extends ShopTestCase {

    private static final String USER = "ann@example.org";

    @Before
    public void customerWithADayTicketForThree() throws Exception {
        SavedPurchases.freshDatabase();
        server.addCustomer(USER, "secret");
        SavedPurchases.buyElsewhere(server, USER, "secret", 2, 3);
    }

    /** Syncs as the app does, opens the ticket list and long-presses the ticket: the options offered. */
    private List<String> ticketOptions() throws Exception {
        SavedPurchases.syncProducts(app);
        AccountFlow.logIn(app, server, USER, "secret");
        SavedPurchases.syncTickets(app);
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class,
                new TickeosIntentBuilder().showTicketsTab(TicketListTabId.VALID).create(app)).setup().get();
        View root = activity.getWindow().getDecorView();
        waitWithClock(() -> text(root, "Day ticket") != null);
        List<String> options = new ArrayList<>();
        // The long-clickable row is looked up from the day-ticket text with up; a null result
        // means the list offers no options for this ticket.
        View row = up(text(root, "Day ticket"), View::isLongClickable);
        if (row == null) {
            // no options: the row takes no long press
            return options;
        }
        row.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog.getListView() == null) {
            // a single option is the dialog's button
            options.add(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            return options;
        }
        // Each adapter item's toString is taken as its label, so options holds the texts in
        // display order, and the test's index lookup relies on that order.
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            options.add(items.getItem(i).toString());
        }
        return options;
    }

    @Test
    public void buyAgainOpensTheProductWithTheTicketsValues() throws Exception {
        licensed("mobileShop.RepurchaseTicket");
        List<String> options = ticketOptions();
        // ticketOptions leaves its dialog open, so the latest dialog is that same one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog.getListView() == null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // The item is clicked by its position among the labels read earlier, found by the text
            // of the buy-again string.
            dialog.getListView().performItemClick(null, options.indexOf(app.getString(R.string.tickeos_btn_buy_again)), 0);
        }

        // The product the client puts into the cart is read back from the server; id 2 and
        // quantity 3 match the values the ticket was bought with.
        waitWithClock(() -> lastCartProduct(server) != null);
        JsonObject product = lastCartProduct(server);
        assertEquals(2, product.getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("3", product.getAsJsonObject("fields").get("quantity").getAsString());
    }

    @Test
    public void withoutTheLicenceNeitherParametersNorBuyAgain() throws Exception {
        licensed();
        List<String> options = ticketOptions();
        assertFalse(options.contains(app.getString(R.string.tickeos_btn_buy_again)));
        // Every recorded ticket request is read for its parameters flag, and each flag must be
        // false when the licence is missing.
        assertTrue(server.requests().stream().filter(r -> r.endpoint().equals("ticket"))
                .noneMatch(r -> r.json().get("parameters").getAsBoolean()));
    }
}
