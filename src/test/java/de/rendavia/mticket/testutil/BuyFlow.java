/*
 * Holds the steps buying tests repeat: running a product sync end to end, moving the main looper
 * on while waiting, starting TickeosActivity from the intent a host activity recorded, and
 * clicking or listing screen texts. The sync reads the intent that ManifestSyncService kept in its
 * static sIntent and hands it to onHandleWork on a newly built service, so the work runs on the
 * test thread. The waiting helpers run a bounded number of looper tasks between checks, because
 * some screens never let the looper go idle.
 */
package de.rendavia.mticket.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;

/** Test-only steps of the buying jobs: the product sync as the app runs it, screens, texts. */
public final class BuyFlow {

    private BuyFlow() {
    }

    /**
     * The app's product sync: TickeosLibrary.syncProducts enqueues ManifestSyncService; the service
     * is created as Android would and handles the intent start() built (the JobScheduler shadow runs no work).
     */
    public static void syncProducts(Application app) throws ReflectiveOperationException {
        TickeosLibrary.syncProducts(app, true);
        // sIntent is read right after syncProducts, so it holds the intent that call prepared.
        Field queued = ManifestSyncService.class.getDeclaredField("sIntent");
        queued.setAccessible(true);
        Intent intent = (Intent) queued.get(null);
        ManifestSyncService service = Robolectric.buildService(ManifestSyncService.class).create().get();
        // The lookup must name BaseHttpService, where onHandleWork is declared. invoke then
        // dispatches to the service's implementation.
        Method work = BaseHttpService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
    }

    /** The condition, checked after the main looper's clock moved on 100 ms (for work posted with a delay). */
    public static BooleanSupplier ticking(BooleanSupplier condition) {
        return () -> {
            // Each check moves the looper clock on by 100 ms and runs what fell due. A task posted
            // 300 ms ahead therefore runs by the third check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        };
    }

    /**
     * Like ShopTestCase.waitFor, but runs at most 50 main-looper tasks a round, for screens whose views
     * keep asking for new frames (idle() would never return there).
     */
    public static void waitBounded(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Runs up to 50 tasks per round and re-tests the condition after each one, so the wait
            // ends as soon as the condition holds, even when the looper never goes idle.
            for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            // The deadline is checked only after a round, so at least one round always runs. It is
            // measured in wall-clock time, not looper time.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // Sleeping gives background threads time to finish and post their results before
                // the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A host activity, as an app calling the TickeosLibrary API has one. */
    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The TickeosActivity the host's last library call started, created with that intent. */
    public static TickeosActivity openStarted(Activity host) {
        return startedController(host).get();
    }

    /** As openStarted, with the controller to pause and resume the activity. */
    public static ActivityController<TickeosActivity> startedController(Activity host) {
        // getNextStartedActivity consumes the intent. A second call for the same host gets the
        // next one, or null, which raises the AssertionError.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError("nothing was started");
        }
        // setup takes the activity through create, start and resume. The controller is returned so
        // a test can pause and resume it later.
        return Robolectric.buildActivity(TickeosActivity.class, started).setup();
    }

    /** Clicks the nearest clickable view holding a visible text equal to the given one. */
    public static void click(Activity activity, String text) {
        if (!click(activity.getWindow().getDecorView(), text)) {
            throw new AssertionError("no clickable '" + text + "' in " + texts(activity));
        }
    }

    private static boolean click(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters, so a styled text still matches a plain string with
        // the same content.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs while the parent is a View. If no listener is found, the search goes on to
            // later matching views, and only the window-wide call reports a failure.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    // Returns performClick's result, which is true only when a listener was
                    // called.
                    return v.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** All visible texts under the view, one string. */
    public static String texts(View view) {
        return StartFlow.shownTexts(view);
    }

    public static String texts(Activity activity) {
        // Searches the whole window through its decor view, dialogs' windows excluded.
        return texts(activity.getWindow().getDecorView());
    }

}
