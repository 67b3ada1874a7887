/*
 * Base for tests against a ShopServer that is started before each test and stopped after it.
 * licensed points the app at that server through TestBackend, with the server's default client
 * name and API key. waitFor polls a condition while running main-looper tasks that are due, for
 * tests whose work runs on background threads.
 */
package de.rendavia.mticket.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import de.rendavia.mticket.backend.structure.Backend;
import shopserver.ShopServer;

/** Test-only: starts the stand-in shop server and puts a test backend with the given licences behind it. */
public abstract class ShopTestCase {

    protected ShopServer server;
    protected Application app;

    @Before
    public void startShop() {
        app = RuntimeEnvironment.getApplication();
        server = ShopServer.start();
    }

    @After
    public void stopShop() {
        server.stop();
    }

    protected Backend licensed(String... licences) {
        // Uses the running server's port, so it can only be called once startShop has run, i.e.
        // from the test body.
        return TestBackend.install(app, TestBackend.json(server.port(), ShopServer.DEFAULT_CLIENT_NAME,
                ShopServer.DEFAULT_API_KEY, licences));
    }

    /** Runs the main looper until the condition holds (background work goes on in its own threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs only tasks already due and does not advance the looper clock, unlike
            // waitWithClock, so delayed posts stay pending.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so the last round before the 10 s limit still counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
