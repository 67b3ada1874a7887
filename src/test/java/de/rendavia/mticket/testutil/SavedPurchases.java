/*
 * Helpers for tests that run the app's product and ticket syncs, buy on the ShopServer without
 * going through the app, and find views by what they show. Each sync helper first calls the
 * library's own start method. It then takes the intent that start left in the service's static
 * sIntent and runs onHandleWork on a worker thread while the main looper keeps running, so results
 * reach the UI on the main thread. buyElsewhere and lastCartProduct talk to the ShopServer or read
 * its request log directly. text, find and up search the view tree.
 */
package de.rendavia.mticket.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import shopserver.ShopServer;

/**
 * Test-only, for the jobs favourites, buy again and credits: the syncs run as the app starts them,
 * a customer who bought elsewhere, and finding views by what they show.
 */
public final class SavedPurchases {

    private SavedPurchases() {
    }

    /** The library's database lives on between tests of one JVM: each test starts with a new one. */
    public static void freshDatabase() throws ReflectiveOperationException {
        // The field is looked up by name, so a rename in DatabaseProvider makes this throw
        // NoSuchFieldException; static, so null is the instance.
        Field instance = DatabaseProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The product sync as TickeosLibraryInternal.syncProducts starts it, its work run as the JobScheduler would. */
    public static void syncProducts(Context context) throws ReflectiveOperationException {
        TickeosLibraryInternal.syncProducts(context, true, true);
        // Has to follow the start call, because runWork reads the intent that call stored.
        runWork(ManifestSyncService.class);
    }

    /** The ticket sync as TickeosLibraryInternal.syncTickets starts it. */
    public static void syncTickets(Context context) throws ReflectiveOperationException {
        TickeosLibraryInternal.syncTickets(context, true, false, true);
        runWork(TicketSyncService.class);
    }

    private static void runWork(Class<? extends BaseHttpService> service) throws ReflectiveOperationException {
        // If nothing was started, sIntent is null and the getParcelableExtra call below throws
        // NullPointerException.
        Field started = service.getDeclaredField("sIntent");
        started.setAccessible(true);
        Intent intent = (Intent) started.get(null);
        // Robolectric's ResultReceiver.send calls onReceiveResult at once on the sending thread;
        // on Android it is posted to the receiver's handler, the main thread here.
        ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
        Handler main = new Handler(Looper.getMainLooper());
        // The app's receiver is replaced by a wrapper without a handler. The wrapper is called on
        // the worker thread and re-posts each result to the original receiver on the main looper.
        intent.putExtra("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                main.post(() -> receiver.send(resultCode, resultData));
            }
        });
        // The service is created through Robolectric so its onCreate runs before the work, and
        // onDestroy follows once the worker has ended.
        BaseHttpService instance = Robolectric.buildService(service).create().get();
        // onHandleWork is looked up where BaseHttpService declares it, and setAccessible lets the
        // reflective call reach it. Method.invoke still dispatches to the service class's
        // override.
        Method work = BaseHttpService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // JobIntentService runs the work on a background thread while the main thread goes on
        Thread worker = new Thread(() -> {
            try {
                work.invoke(instance, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        // The looper clock keeps running while the worker is busy, so results it posts, and
        // delayed posts they lead to, are handled meanwhile. Fails after 30 s.
        waitWithClock(() -> !worker.isAlive());
        instance.onDestroy();
    }

    /** The customer buys a catalogue product on another device (paid by invoice); returns the server's answer. */
    public static JsonObject buyElsewhere(ShopServer server, String username, String password, int productId,
            int persons) throws IOException {
        server.setPaymentsSucceed(true);
        // One product under key g1, with quantity sent as a string, e.g. persons 2 gives
        // "quantity":"2"; payment method invoice.
        String cart = "{\"products\":{\"g1\":{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":" + productId
                + "},\"fields\":{\"quantity\":\"" + persons + "\"}}},\"payment_method\":{\"id\":\"invoice\"}}";
        // HTTP Basic: username and password joined by a colon, UTF-8 bytes, Base64 encoded.
        String basic = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        // The cart literal is parsed first, so a malformed string fails here instead of at the
        // server; the answer must be a JSON object.
        return JsonParser.parseString(post(server, "buy", basic, JsonParser.parseString(cart).getAsJsonObject())).getAsJsonObject();
    }

    private static String post(ShopServer server, String endpoint, String authorization, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ShopServer.ROUTE + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // A null authorization sends the request without that header.
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here for an error status, so a refused request
        // fails the test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The products of the last /cartPrice the app sent, or null before it sent one. */
    public static JsonObject lastCartProduct(ShopServer server) {
        List<ShopServer.Request> requests = server.requests();
        // Walks backwards so the newest cartPrice request wins; only the first product of its cart
        // is returned.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).endpoint().equals("cartPrice")) {
                return requests.get(i).json().getAsJsonObject("cart").getAsJsonArray("products").get(0).getAsJsonObject();
            }
        }
        return null;
    }

    /** Like ShopTestCase.waitFor, but lets the main looper's clock run too (debounced and delayed posts). */
    public static void waitWithClock(BooleanSupplier condition) {
        // The condition is tested before each round, so one that already holds returns without
        // touching the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Each round moves the main looper's clock on by 200 ms and runs what falls due. A
            // post delayed by 1 s therefore runs after five rounds, however little wall time
            // passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            try {
                // The short sleep gives background threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view below root (itself included) that is a shown TextView with exactly this text. */
    public static TextView text(View root, String text) {
        // isShown also needs every ancestor visible and attached; the text has to match exactly,
        // case included; null when nothing matches.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Depth-first pre-order: the root is tested before its children and children go by index, so
     * the first match in layout order wins; null when none matches.
     */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest view from v upwards that passes the test, e.g. View::isClickable. */
    public static View up(View v, Predicate<View> test) {
        while (v != null && !test.test(v)) {
            // Stops when the parent is not a View, as at the top of a window, and then returns
            // null.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }
}
