/*
 * Tests the display of messages through the real database and the history filter of
 * MessagesChecker. message builds a message in memory with a single cancel action titled Close,
 * and history builds an optional MessageHistory. The first test stores a weekly full-screen launch
 * message, starts the activity twice and expects the dialog only on the first start. The other two
 * tests start a new session and feed lists straight into filterMessagesByHistory, with
 * ServiceUtils' timestamp as now.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageAction;
import de.rendavia.mticket.model.manifest.MessageHistory;
import de.rendavia.mticket.peer.manifest.MessagePeer;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;
import de.tickeos.mobile.android.R;

/** Job 3: the full-screen launch message TickeosActivity shows, and the history rules of messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ShopTestCase {

    /**
     * One day in milliseconds is 24 × 3600 × 1000 = 86,400,000. Keeping it long matters: 40 * DAY
     * is 3,456,000,000, which would overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Title and HTML content are derived from the id. A null history stands for a message never
     * shown.
     */
    private static Message message(String id, String type, String interval, MessageHistory history) {
        Message message = new Message();
        message.setId(id);
        message.setType(type);
        message.setInterval(interval);
        message.setTitle("Notice " + id);
        message.setContent("<p>Notice " + id + "</p>");
        // The dialog's cancel button carries this title, as the first test asserts through
        // R.id.cancel.
        MessageAction cancel = new MessageAction();
        cancel.setType("cancel");
        cancel.setTitle("Close");
        message.setActions(Collections.singletonList(cancel));
        message.setHistory(history);
        return message;
    }

    /**
     * Any argument may be null for "no such event". The cancel session id tells the filter whether
     * the cancel happened in the current session.
     */
    private static MessageHistory history(Date shown, Date cancelled, String cancelSession) {
        MessageHistory history = new MessageHistory();
        history.setLastShownDate(shown);
        history.setLastCancelDate(cancelled);
        history.setLastCancelSessionId(cancelSession);
        return history;
    }

    @Test
    public void aWeeklyLaunchMessageShowsFullScreenAndNotAgainThisWeek() throws Exception {
        licensed();
        // the app's product sync brings the messages up to date
        StartFlow.forgetQueuedManifestSync();
        // The sync must have marked messages up to date before the launch message is saved and the
        // activity is started.
        TickeosLibrary.syncProducts(app, true);
        StartFlow.runQueuedManifestSync();
        StartFlow.letTimePass(200);
        assertTrue(TickeosLibraryInternal.areMessagesUpToDate());
        MessagePeer peer = new MessagePeer(DatabaseProvider.getInstance(app));
        Message launch = message("launch-1", "fullscreen_launch", "weekly", null);
        // The message is saved without a history, so the first start treats it as never shown.
        peer.save(launch);
        // finally deletes the row even when an assertion inside showsOnceThisWeek fails.
        try {
            showsOnceThisWeek(peer);
        } finally {
            // the app's database outlives the test
            peer.delete(launch);
        }
    }

    private void showsOnceThisWeek(MessagePeer peer) throws InterruptedException {

        Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // The launch dialog appears after setup returns, so the test polls until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button close = dialog.findViewById(R.id.cancel);
        assertEquals("Close", close.getText().toString());
        // The history is written after the dialog appears, so a separate wait is needed before
        // lastShownDate can be read.
        waitFor(() -> peer.query("fullscreen_launch").get(0).getHistory() != null);
        assertNotNull(peer.query("fullscreen_launch").get(0).getHistory().getLastShownDate());
        close.performClick();
        assertFalse(dialog.isShowing());

        // the next start is a new session, but the message was shown this week
        ShadowDialog.reset();
        TickeosActivity next = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> next.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        // Nothing signals that the second start's message check has finished. The sleep and
        // letTimePass give a late dialog a chance to appear before its absence is asserted.
        Thread.sleep(500);
        StartFlow.letTimePass(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void historyRulesDropCancelledOnceAndDailyMessagesButKeepOlderOnes() {
        Context context = app;
        MessagesChecker checker = MessagesChecker.getInstance();
        // initNewSession runs before getCurrentSessionId, so session is the one the filter treats
        // as current.
        checker.initNewSession(context);
        String session = checker.getCurrentSessionId(context);
        Date now = new Date(ServiceUtils.getCurrentTimestamp());
        Date longAgo = new Date(now.getTime() - 40 * DAY);
        List<Message> messages = new ArrayList<>();
        messages.add(message("fresh", "inline_dashboard", "once", null));
        // This message was cancelled in the current session, so it is dropped even though its
        // monthly interval has passed since it was last shown 40 days ago.
        messages.add(message("cancelled-now", "inline_dashboard", "monthly", history(longAgo, now, session)));
        // A once message that was cancelled in an earlier session is dropped for good.
        messages.add(message("once-cancelled", "inline_dashboard", "once", history(longAgo, longAgo, "earlier")));
        // A daily message cancelled today is dropped; the same daily message last seen 40 days ago
        // on the next line is kept.
        messages.add(message("daily-cancelled-today", "inline_dashboard", "daily", history(now, now, "earlier")));
        messages.add(message("daily-shown-long-ago", "inline_dashboard", "daily", history(longAgo, longAgo, "earlier")));
        // A monthly message shown today is dropped, while one shown 40 days ago is kept.
        messages.add(message("monthly-shown-today", "inline_dashboard", "monthly", history(now, null, null)));
        messages.add(message("monthly-shown-long-ago", "inline_dashboard", "monthly", history(longAgo, null, null)));
        MessageHistory never = history(null, null, null);
        // neverShowAgain drops the message even though it has no dates and a daily interval.
        never.setNeverShowAgain(true);
        messages.add(message("never-again", "inline_dashboard", "daily", never));

        List<String> kept = new ArrayList<>();
        for (Message message : checker.filterMessagesByHistory(context, messages)) {
            kept.add(message.getId());
        }

        // The expected ids are in input order, so the filter must keep the order of the messages
        // it lets through.
        assertEquals(List.of("fresh", "daily-shown-long-ago", "monthly-shown-long-ago"), kept);
    }

    @Test
    public void aWeeklyMessageShownInAnEarlierWeekOfTheMonthIsShownAgain() {
        // Thursday 24 December; the message was last shown on Thursday 10 December
        Calendar now = new GregorianCalendar(2026, Calendar.DECEMBER, 24, 12, 0);
        // Pins the server time to the fixed instant, so week and month boundaries are the same on
        // every run.
        ServiceUtils.updateServerTime(app, now.getTimeInMillis(), SystemClock.elapsedRealtime());
        try {
            MessagesChecker.getInstance().initNewSession(app);
            List<Message> messages = new ArrayList<>();
            messages.add(message("weekly", "inline_dashboard", "weekly",
                    history(new Date(now.getTimeInMillis() - 14 * DAY), null, null)));
            assertEquals(1, MessagesChecker.getInstance().filterMessagesByHistory(app, messages).size());
        } finally {
            // Puts the server time back to the device clock, so later tests see the real now.
            ServiceUtils.updateServerTime(app, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
    }
}
