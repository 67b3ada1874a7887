/*
 * Helpers for start and navigation tests. They clear or run the manifest sync intent held in
 * ManifestSyncService's static sIntent, move the main looper's clock on, and list the texts a
 * screen shows. runQueuedManifestSync runs the work on the calling thread. Results the work posts
 * to the main looper arrive only once that looper runs, for example through letTimePass.
 */
package de.rendavia.mticket.testutil;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;

/** Test-only helpers of the start and navigation jobs (jobs A). */
public final class StartFlow {

    private StartFlow() {
    }

    /** Forgets the manifest sync queued earlier, so the next one found is the app's own. */
    public static void forgetQueuedManifestSync() throws ReflectiveOperationException {
        // Clearing before the app acts means a non-null sIntent afterwards can only come from the
        // app's own start.
        queuedField().set(null, null);
    }

    /**
     * Runs the manifest sync the app queued with ManifestSyncService.start, as Android's job
     * scheduler would: the service is created and handed the intent start built.
     */
    public static void runQueuedManifestSync() throws ReflectiveOperationException {
        Intent intent = (Intent) queuedField().get(null);
        if (intent == null) {
            throw new AssertionError("the app queued no manifest sync");
        }
        // The service is created so its onCreate runs before the work; it is not destroyed
        // afterwards.
        ManifestSyncService service = Robolectric.buildService(ManifestSyncService.class).create().get();
        Method work = BaseHttpService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
        // Cleared after the work, so a sync queued while the work ran is dropped too, and the next
        // call finds nothing.
        queuedField().set(null, null);
    }

    /** Lets the main looper's clock run on, for work the app posts with a delay. */
    public static void letTimePass(long millis) {
        // Moves the clock on and runs every task that falls due, e.g. 500 runs a post delayed by
        // 300 ms but not one delayed by 800 ms.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The texts of the visible text views under the view, each in brackets. */
    public static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree; only the root's own visibility is
        // checked, not that of its parents.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and each text is followed by a space, so two views give "[A]
        // [B] " with a trailing space.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Field queuedField() throws NoSuchFieldException {
        // Looked up by name on every call; a rename in ManifestSyncService throws
        // NoSuchFieldException.
        Field field = ManifestSyncService.class.getDeclaredField("sIntent");
        field.setAccessible(true);
        return field;
    }
}
