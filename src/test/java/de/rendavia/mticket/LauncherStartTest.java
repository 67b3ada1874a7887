/*
 * Starts the app the way the launcher does: the package's launch intent is resolved to its
 * activity class, and that class is built with Robolectric from the same intent. One test first
 * resets the library's static load state, as a fresh process would have it. It then expects the
 * start to fail with a RuntimeException thrown from within backend.BackendLoader. The other test
 * licenses the dashboard and waits until the dashboard fragment exists. Both tests print what they
 * saw to standard output.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;

/**
 * The start as Android's launcher does it (the manifest's launcher intent); README's start command
 * runs this class and it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest extends ShopTestCase {

    /**
     * The cast is unchecked because Class.forName returns Class<?>. It holds only while the
     * manifest's launcher component is an Activity.
     */
    @SuppressWarnings("unchecked")
    private Activity launch() throws ClassNotFoundException {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and then getComponent() throws NullPointerException on the next line.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible, so an
        // exception thrown during startup surfaces from this call.
        return Robolectric.buildActivity(activityClass, launcher).setup().get();
    }

    @Test
    public void asShippedTheStartStopsAtTheLicenceFile() throws Exception {
        // the library as a fresh process has it: nothing loaded yet
        setStatic(TickeosLibraryInternal.class, "sInitDone", false);
        // setStatic reaches these fields by reflection whatever their access. All three are reset
        // so that this launch has to load the backends again.
        setStatic(BackendManager.class, "sBackendsLoaded", false);
        setStatic(BackendManager.class, "activeBackend", null);
        // The catch accepts any RuntimeException, but only if one of its stack frames belongs to a
        // class whose name ends in backend.BackendLoader. A failure anywhere else in startup fails
        // the test.
        try {
            launch();
            // fail throws AssertionError, which is an Error, so the catch below does not swallow
            // it.
            fail("started without a licence file");
        } catch (RuntimeException e) {
            System.out.println("Start as shipped: " + e);
            assertTrue(Arrays.stream(e.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().endsWith("backend.BackendLoader")));
        }
    }

    @Test
    public void withATestBackendItShowsTheMainScreen() throws Exception {
        licensed("mobileShop.Dashboard");
        Activity activity = launch();
        // The dashboard fragment is added after setup returns, so the test polls the fragment
        // manager before it prints or asserts.
        waitFor(() -> ((TickeosActivity) activity).getEosFragmentManager().getFragment("DashboardFragment") != null);
        System.out.println("Start with a test backend shows: " + StartFlow.shownTexts(activity.getWindow().getDecorView()));
        assertTrue(activity instanceof TickeosActivity);
    }

    /**
     * Sets a static field by its name, passing null because there is no instance. A renamed field
     * makes getDeclaredField throw NoSuchFieldException, so the test fails loudly.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
