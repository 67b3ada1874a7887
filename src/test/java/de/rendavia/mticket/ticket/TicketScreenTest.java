/*
 * Robolectric tests of the ticket screen opened the way a host app opens it. syncedTicket buys a
 * product on the test server for this device, logs in and syncs. show starts the screen through
 * the library's showTicket and waits until a web view or a dialog is up. Tests then read the
 * header texts, the HTML last loaded into the first web view, or the dialog message. The expiry
 * and return-trip tests move the app's clock by reporting a later server time before the screen
 * opens. The last test checks a countdown view on its own, without a ticket.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.testutil.TestBackend;
import de.rendavia.mticket.testutil.TicketTestCase;
import de.rendavia.mticket.view.ticket.CountDownView;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 21: a ticket shown in TickeosTicketActivity; the signature and expiry rules it enforces. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreenTest extends TicketTestCase {

    /**
     * The product id picks the kind of ticket; the tests use 1, 2 and 4 and check each one's title
     * or rules on screen.
     */
    private String syncedTicket(int productId) throws Exception {
        server.addCustomer("ann@example.org", "secret");
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), productId);
        logIn("ann@example.org", "secret");
        syncTickets();
        return purchaseId;
    }

    /** As a host app does it: TickeosLibrary.showTicket from its activity. */
    private TickeosTicketActivity show(String purchaseId) throws Exception {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The library starts an activity from the host; that intent is picked up and built
        // unchanged.
        TickeosLibrary.showTicket(host, purchaseId);
        Intent intent = shadowOf(host).getNextStartedActivity();
        TickeosTicketActivity activity = Robolectric.buildActivity(TickeosTicketActivity.class, intent).setup().get();
        // Either outcome ends the wait: a page for a ticket that can be shown, a dialog for one
        // that is refused or expired.
        waitFor(() -> !find(activity.getWindow().getDecorView(), WebView.class).isEmpty()
                || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static String page(TickeosTicketActivity activity) {
        List<WebView> pages = find(activity.getWindow().getDecorView(), WebView.class);
        // Reads the HTML the web view was last given through loadDataWithBaseURL, not what it
        // rendered.
        return shadowOf(pages.get(0)).getLastLoadDataWithBaseURL().data;
    }

    private static String message(AlertDialog dialog) {
        // The text of the dialog's standard message view.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsHeaderStateAndPage() throws Exception {
        licensed("mobileShop.NativeLogin");
        String purchaseId = syncedTicket(1);

        TickeosTicketActivity activity = show(purchaseId);

        // first header kind (TicketHeaderView): the state of a ticket just bought is "warn"
        assertEquals("[Stand-in Transit] [Just bought] ", texts(activity.getWindow().getDecorView()));
        // The page holds the product's title and the purchase id, so it was filled from this
        // ticket.
        String page = page(activity);
        assertTrue(page, page.contains("<h1>Single ticket</h1>") && page.contains("Purchase " + purchaseId));
        // The heading colour rule in the page's CSS is what the return-trip test also checks as it
        // changes.
        assertTrue(page, page.contains("h1{color:#f9a825}"));
    }

    @Test
    public void showsTheNewerHeaderKind() throws Exception {
        licensed("mobileShop.NativeLogin");
        String purchaseId = syncedTicket(2);

        TickeosTicketActivity activity = show(purchaseId);

        // eos2.0 header through the Kotlin TicketHeader2Factory, in its own layout
        assertEquals("[Stand-in Transit] [Just bought] ", texts(activity.getWindow().getDecorView()));
        assertTrue(page(activity).contains("<h1>Day ticket</h1>"));
    }

    @Test
    public void afterItsValidityTheTicketIsExpired() throws Exception {
        licensed("mobileShop.NativeLogin");
        String purchaseId = syncedTicket(1);
        // the app's clock follows the server's: two hours on, the 90-minute ticket is over
        de.rendavia.mticket.common.ServiceUtils.updateServerTime(app, System.currentTimeMillis() + 2 * 3600_000L,
                android.os.SystemClock.elapsedRealtime());

        // Opened after the clock change, so the screen judges the ticket against the later time.
        TickeosTicketActivity activity = show(purchaseId);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ticket_expired), message(dialog));
        // The positive button is the only way out offered, and it closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void anUnsignedTicketIsRefusedWhereSignaturesAreEnforced() throws Exception {
        // the backend as shipped: no signatureEnforceDate, so Backend's own (2017-01-01) is in force
        JsonObject backend = JsonParser.parseString(TestBackend.json(server.port(), ShopServer.DEFAULT_CLIENT_NAME,
                ShopServer.DEFAULT_API_KEY, "mobileShop.NativeLogin")).getAsJsonObject();
        // Everything else in the backend JSON stays as in the other tests; only this key is
        // dropped.
        backend.remove("signatureEnforceDate");
        TestBackend.install(app, backend.toString());
        String purchaseId = syncedTicket(1);

        TickeosTicketActivity activity = show(purchaseId);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_ticket_signature_invalid), message(dialog));
        // the template is fetched again, then the screen closes
        assertTrue(runQueued(TicketDownloadService.class));
        // The neutral button then closes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void theReturnTripIsActivatedAfterTheOutwardRide() throws Exception {
        licensed("mobileShop.NativeLogin");
        String purchaseId = syncedTicket(4);
        // seven hours on, the concert shuttle's six-hour outward validity is over: its return trip is pending
        de.rendavia.mticket.common.ServiceUtils.updateServerTime(app, System.currentTimeMillis() + 7 * 3600_000L,
                android.os.SystemClock.elapsedRealtime());

        // Opened after the clock change, so the outward validity has already passed.
        TickeosTicketActivity activity = show(purchaseId);
        Button activate = activity.findViewById(R.id.btn_activation);
        // The activation button is shown while the return trip is pending.
        assertTrue(activate.isShown());
        assertEquals("Activate return trip", activate.getText().toString());
        assertTrue(page(activity).contains("h1{color:#6a1b9a}"));

        activate.performClick();
        // Once activation is done, the navigation group is hidden.
        waitFor(() -> activity.findViewById(R.id.grp_navigation).getVisibility() == View.GONE);
        BaseTicketMeta stored = new TicketMetaPeer(DatabaseProvider.getInstance(app)).getTicketById(purchaseId);
        assertTrue(stored.isReturnTripValid());
        // The stored return-trip window is two hours: end minus begin is 7,200,000 ms.
        assertEquals(2 * 3600_000L, stored.getReturnTripValidityEnd().getTime() - stored.getReturnTripValidityBegin().getTime());
        assertTrue(page(activity).contains("h1{color:#00838f}"));
    }

    @Test
    public void aCountdownTakenOffTheScreenStopsCounting() throws Exception {
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CountDownView countdown = new CountDownView(screen, new TicketHeaderContentCountDown(),
                System.currentTimeMillis() + 3600_000L);
        countdown.resetHandler(true); // as TicketHeader2Factory starts it
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Adding and then removing the view detaches it, which has to stop the ticking that
        // resetHandler started.
        content.addView(countdown);
        content.removeView(countdown);
        String shown = countdown.getText().toString();

        // Real time has to pass so that a countdown still running would show a new value; idling
        // two seconds afterwards runs any ticks already posted.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, countdown.getText().toString());
    }
}
