/*
 * Drives a receipt request end to end against the local shop server. A customer with both licences
 * buys one ticket for this device, logs in and syncs, and the ticket screen is then built for that
 * purchase. Choosing the receipt menu item starts a second activity. The test builds that activity
 * from the captured intent, selects email delivery, enters a different address and submits. The
 * assertions read back the request the server recorded and the text of the confirmation dialog.
 */
package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.testutil.TicketTestCase;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 23: a receipt requested from the ticket screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest extends TicketTestCase {

    @Test
    public void receiptIsEmailedOnRequest() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.RequestReceipt");
        server.addCustomer("ann@example.org", "secret");
        // The returned purchase id does double duty: it is the ticket id handed to the ticket
        // screen, and it is the value expected in the tickets array of the server request.
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), 1);
        logIn("ann@example.org", "secret");
        syncTickets();
        TickeosTicketActivity ticketScreen = Robolectric.buildActivity(TickeosTicketActivity.class,
                new Intent(app, TickeosTicketActivity.class).putExtra(TickeosTicketActivity.TICKET_ID, purchaseId))
                .setup().get();
        waitFor(() -> ticketScreen.findViewById(R.id.tickeos_ticket_pager) != null);

        // Robolectric only records the intent an activity starts and does not launch it, so the
        // next step builds the receipt screen from that intent by hand.
        assertTrue(shadowOf(ticketScreen).clickMenuItem(R.id.action_request_receipt));
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(ticketScreen).getNextStartedActivity()).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_continue) != null);
        ((android.widget.RadioButton) activity.findViewById(R.id.rad_email)).setChecked(true);
        ((TextView) activity.findViewById(R.id.tv_email)).setText("ann.receipts@example.org");
        activity.findViewById(R.id.btn_continue).performClick();
        // Waiting for the alert dialog gives the submission time to reach the server before its
        // recorded requests are searched.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // findFirst().get() throws when no requestReceipt call was recorded, so the test fails
        // here in that case.
        ShopServer.Request sent = server.requests().stream().filter(r -> r.endpoint().equals("requestReceipt"))
                .findFirst().get();
        assertEquals("email", sent.json().get("delivery_method").getAsString());
        assertEquals(purchaseId, sent.json().getAsJsonArray("tickets").get(0).getAsJsonObject()
                .get("purchase_id").getAsString());
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only the end of the message is checked, so the wording before the address may change;
        // passing the message as the assertion text shows it on failure.
        assertTrue(message, message.endsWith("was sent to ann.receipts@example.org."));
    }
}
