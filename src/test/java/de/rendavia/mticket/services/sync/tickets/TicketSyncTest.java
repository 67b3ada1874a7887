/*
 * Robolectric tests for ticket sync and template download through the library's public calls,
 * checked in the local database and through the download listener. A listener added before each
 * test and removed after it records each callback as a string. The strings are "started",
 * "finished" or "failed" followed by the ticket id, or "all" when downloads end. Tests wait for
 * "all" before checking anything. Purchases are made on the test server for this device, then the
 * customer logs in and the sync runs.
 */
package de.rendavia.mticket.services.sync.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.testutil.TicketTestCase;

/** Job 19: ticket sync and template download through TickeosLibrary, stored in SQLite, listeners told. */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncTest extends TicketTestCase {

    /**
     * Callbacks in arrival order; JUnit builds a new instance per test, so each test starts with
     * an empty list.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final TickeosLibraryTicketDownloadEventListener mListener = new TickeosLibraryTicketDownloadEventListener() {
        @Override public void onTicketDownloadStarted(String ticketId) { mEvents.add("started " + ticketId); }
        @Override public void onTicketDownloadFinished(String ticketId) { mEvents.add("finished " + ticketId); }
        @Override public void onTicketDownloadFailed(String ticketId, int errorCode) { mEvents.add("failed " + ticketId); }
        @Override public void onAllTicketDownloadsFinished() { mEvents.add("all"); }
    };

    @Before
    public void listen() {
        TickeosLibrary.addTicketDownloadEventListener(mListener);
    }

    @After
    public void stopListening() {
        // Removing the listener stops later tests from recording into this instance's list.
        TickeosLibrary.removeTicketDownloadEventListener(mListener);
    }

    @Test
    public void syncStoresTheCustomersTicketWithItsTemplate() throws Exception {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("ann@example.org", "secret");
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), 1);
        logIn("ann@example.org", "secret");

        syncTickets();
        // "all" ends the downloads, so the meta and template can be read after it.
        waitFor(() -> mEvents.contains("all"));

        BaseTicketMeta meta = new TicketMetaPeer(DatabaseProvider.getInstance(app)).getTicketById(purchaseId);
        assertEquals("Single ticket", meta.getTitle());
        assertTrue(meta.hasTemplate());
        BaseTicket ticket = new TicketPeer(DatabaseProvider.getInstance(app)).getTicketById(purchaseId);
        assertTrue(ticket.getTemplateObject().getContent().getPages().get(0).contains("Single ticket"));
        assertTrue(mEvents.toString(), mEvents.contains("finished " + purchaseId));
        // At least one request to the ticket endpoint had its details flag set to true.
        assertTrue(server.requests().stream().anyMatch(r -> r.endpoint().equals("ticket")
                && r.json().get("details").getAsBoolean()));
        assertTrue(TickeosLibrary.hasSyncedTickets());
    }

    @Test
    public void eachDownloadedTicketLeavesItsConfirmationLog() throws Exception {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("ann@example.org", "secret");
        buy("ann@example.org", "secret", thisDevice(), 1);
        buy("ann@example.org", "secret", thisDevice(), 2);
        logIn("ann@example.org", "secret");
        // the log saves wait behind a task that is still running, as they may on a busy device
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies the shared serial executor until released, so every task queued behind it, the
        // log saves among them, has to wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        syncTickets();
        waitFor(() -> mEvents.contains("all"));
        // Released only after the downloads have finished, so the queued saves run now.
        busy.countDown();
        // A no-op task queued last can only finish after everything queued before it on the serial
        // executor. Waiting on it, with a timeout, means the log saves are done.
        FutureTask<Void> queueDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queueDone);
        queueDone.get(10, TimeUnit.SECONDS);

        // Two tickets were bought, so one confirmation log per downloaded ticket gives 2.
        assertEquals(2, new LogMessagePeer(DatabaseProvider.getInstance(app)).queryAll().stream()
                .filter(log -> "ticket_download_confirm".equals(log.getMessageCode())).count());
    }

    @Test
    public void aTicketMovedAwayMeanwhileFailsToDownload() throws Exception {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("ann@example.org", "secret");
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), 1);
        logIn("ann@example.org", "secret");
        assertTrue(TickeosLibrary.syncTickets(app, true, false)); // metas only
        // Runs the queued sync service so the metas are stored before the ticket is claimed
        // elsewhere.
        runQueued(TicketSyncService.class);
        // meanwhile the customer moves the ticket to another phone
        post("claimTicket", "ann@example.org", "secret", "other-device", "{\"ticket_id\":\"" + purchaseId + "\"}");

        // With the ticket now claimed by another device, its template download fails. The listener
        // gets "failed" and the stored meta stays without a template.
        assertTrue(TickeosLibrary.downloadTicketTemplates(app));
        runQueued(TicketDownloadService.class);
        waitFor(() -> mEvents.contains("all"));

        assertTrue(mEvents.toString(), mEvents.contains("failed " + purchaseId));
        assertFalse(new TicketMetaPeer(DatabaseProvider.getInstance(app)).getTicketById(purchaseId).hasTemplate());
    }
}
