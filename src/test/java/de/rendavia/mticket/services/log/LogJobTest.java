/*
 * Checks crash logging and upload. With the crash report licence, an uncaught exception is stored
 * as a log message that LogMessagePeer reads back. LogService, run through the recording
 * scheduler, posts stored messages to the server's log endpoint and deletes the ones taken. Setup
 * saves the default uncaught-exception handler and installs one that does nothing, so a test crash
 * does not end the run; teardown puts the saved handler back. The retry tests move retry dates
 * into the past with makeDue instead of waiting hours.
 */
package de.rendavia.mticket.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.testutil.BackgroundJobs;
import de.rendavia.mticket.testutil.ShopTestCase;
import shopserver.ShopServer;

/** Job 37: crashes are stored as log messages and LogService uploads them to /log; retry and drop rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobs.RecordingJobScheduler.class)
public class LogJobTest extends ShopTestCase {

    /**
     * The handler in place before each test, kept so that restoreHandler can hand it back to later
     * tests.
     */
    private Thread.UncaughtExceptionHandler mOriginalHandler;

    @Before
    public void keepHandler() {
        BackgroundJobs.reset();
        mOriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // what the process would do after the library's handlers: here nothing
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mOriginalHandler);
    }

    private LogMessagePeer peer() {
        return new LogMessagePeer(DatabaseProvider.getInstance(app));
    }

    private void crash() {
        // Starting the activity sets up the library, and the handler read next must be the one
        // that stores the crash, as the tests' assertions show.
        Robolectric.buildActivity(TickeosActivity.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
    }

    private List<ShopServer.Request> logRequests() {
        // Only requests to the log endpoint count; other traffic from the activity, such as sync
        // calls, is left out.
        return server.requests().stream().filter(r -> r.endpoint().equals("log")).collect(Collectors.toList());
    }

    private void upload() {
        LogService.start(app);
        // Each call must queue and run exactly one LogService job.
        assertEquals(1, BackgroundJobs.runQueued(LogService.class));
    }

    @Test
    public void crashIsStoredAndUploaded() {
        licensed("mobileShop.ReportCrashToGraylog");
        crash();
        // The message code is the exception's simple class name, a colon and its message.
        assertEquals("IllegalStateException: boom", peer().queryAll().get(0).getMessageCode());

        upload();
        List<ShopServer.Request> sent = logRequests();
        assertEquals(1, sent.size());
        assertEquals("IllegalStateException: boom",
                sent.get(0).json().getAsJsonArray("logs").get(0).getAsJsonObject().get("message_code").getAsString());
        // Messages the server took are deleted from the database.
        assertTrue(peer().queryAll().isEmpty());
    }

    @Test
    public void crashIsStoredOnceAfterThreeScreens() {
        licensed("mobileShop.ReportCrashToGraylog");
        // Together with the start inside crash() this makes three starts, which must still store
        // the crash only once.
        Robolectric.buildActivity(TickeosActivity.class).setup();
        Robolectric.buildActivity(TickeosActivity.class).setup();
        crash();
        assertEquals(1, peer().queryAll().size());
    }

    @Test
    public void crashIsNotStoredWithoutTheLicence() {
        licensed();
        crash();
        assertTrue(peer().queryAll().isEmpty());
    }

    @Test
    public void refusedBatchIsRetriedOneByOneAfterThreeHoursAndDroppedAfterThreeFailures() {
        licensed();
        LogMessage good = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "Sync", app);
        good.setMessage("manifest was empty");
        peer().save(good);
        // This message gets no text, and it is the one the server keeps refusing.
        peer().save(new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "No text", app));

        upload(); // the server refuses the batch of both: both are charged and wait three hours
        // A refused batch charges each message in it, so both error counts go from 0 to 1.
        assertEquals(List.of(1, 1), peer().queryAll().stream().map(LogMessage::getErrorcount).collect(Collectors.toList()));
        long wait = peer().queryAll().get(0).getRetrydate() - System.currentTimeMillis();
        // The retry date lies more than 2 hours and at most 3 hours ahead, that is above 7,200,000
        // and up to 10,800,000 ms, which allows for the time the test itself took.
        assertTrue(wait > 2 * 3600 * 1000 && wait <= 3 * 3600 * 1000);
        upload();
        // Neither message is due yet, so this upload sends nothing and the request count stays at
        // 1.
        assertEquals(1, logRequests().size());

        makeDue();
        upload(); // one by one: the good one is taken, the other refused again
        // After a refused batch, messages are sent one at a time: two more requests make 3.
        assertEquals(3, logRequests().size());
        assertEquals(List.of("No text"), peer().queryAll().stream().map(LogMessage::getMessageCode).collect(Collectors.toList()));
        makeDue();
        // Its third refusal reaches the limit and the last message is deleted.
        upload(); // third failure: dropped
        assertTrue(peer().queryAll().isEmpty());
    }

    @Test
    public void unreachableServerKeepsTheMessagesUncharged() {
        licensed();
        LogMessage message = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_ERROR, "Crash", app);
        message.setMessage("trace");
        peer().save(message);
        // With the server stopped no answer comes back, which must not count as a refusal; the
        // error count stays 0.
        server.stop();
        upload();
        assertEquals(0, peer().queryAll().get(0).getErrorcount());
    }

    private void makeDue() {
        for (LogMessage message : peer().queryAll()) {
            // One millisecond in the past makes every message due for the next upload.
            message.setRetrydate(System.currentTimeMillis() - 1);
            peer().save(message);
        }
    }
}
