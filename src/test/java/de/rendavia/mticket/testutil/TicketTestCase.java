/*
 * Base of the ticket tests. Every test starts with the library's static state cleared. Helpers log
 * a customer in the way the app does, buy tickets on the ShopServer as any device would, and run
 * the sync and download work the services queued. Queued work is found in each service's static
 * sIntent and run on the calling thread. PostingResultReceiver sends the services' results to
 * their handlers, so they arrive when waitFor idles the main looper. The usual order is licensed,
 * addCustomer, buy, logIn, then syncTickets.
 */
package de.rendavia.mticket.testutil;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Base64;
import java.util.List;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopSession;
import shopserver.ShopServer;

/** Test-only base of the ticket jobs (group C): a signed-in customer, tickets on the stand-in, queued ticket work. */
@Config(shadows = PostingResultReceiver.class)
public abstract class TicketTestCase extends ShopTestCase {

    /** Drops the library's static state of an earlier test (session cache, database, queued intents). */
    @Before
    public void resetStatics() throws ReflectiveOperationException {
        AccountFlow.resetSession();
        SavedPurchases.freshDatabase();
        // Queued intents are cleared so runQueued only finds work this test started.
        setStatic(TicketSyncService.class, "sIntent", null);
        setStatic(TicketDownloadService.class, "sIntent", null);
        // screens of earlier tests are never destroyed: they would still hear this test's events
        for (String name : new String[] {"sTicketSyncEvent2Listeners", "sTicketDownloadEventListeners", "sLoginEventListeners"}) {
            // Only listeners that are fragments are removed, others stay; each named field has to
            // hold a Collection.
            Field field = TickeosLibraryInternal.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).removeIf(listener -> listener instanceof Fragment);
        }
    }

    /**
     * The app's own login (LoginRequest, then MobileShopSession.login as the login screen does it), after the
     * first start's check for a new host (TicketSyncService.start) has logged out the empty session.
     */
    protected void logIn(String username, String password) throws Exception {
        // init comes first. The listener is registered before clearDataIfNecessary so the logout
        // that call leads to can't be missed.
        TickeosLibraryInternal.init(app);
        // A one-element array, because the anonymous listener can only change the contents of a
        // captured final variable.
        boolean[] loggedOut = {false};
        TickeosLibraryLoginEventListener listener = new TickeosLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
            }

            @Override
            public void onUserLoggedOut() {
                loggedOut[0] = true;
            }
        };
        TickeosLibrary.addLoginEventListener(listener);
        ServiceUtils.clearDataIfNecessary(app, ResourceUtils.getAppLanguageISO(app.getResources()).toString());
        // Waits up to 10 s; if no logout event comes, the test fails here.
        waitFor(() -> loggedOut[0]);
        TickeosLibrary.removeLoginEventListener(listener);
        // The request runs synchronously on the test thread, and its authorizations go to the
        // session the way the login screen passes them.
        LoginResponse response = LoginRequest.create(app, new LoginRequestBody(username, password)).execute();
        MobileShopSession.login(app, username, response.getAuthorizations(), true);
    }

    /** This device's id as the app sends it in Device-Identifier. */
    protected String thisDevice() {
        return DeviceId.getHashedDeviceId(app);
    }

    /**
     * A paid buy of one catalogue product on the stand-in for the customer (null: anonymous), made from the
     * given device; returns the purchase id of its ticket.
     */
    protected String buy(String username, String password, String device, int productId) throws Exception {
        server.setPaymentsSucceed(true);
        // One product under key 1 with no quantity, paid by invoice; the device argument says
        // which device made the buy.
        JsonObject answer = post("buy", username, password, device, "{\"products\":{\"1\":{\"identifier\":"
                + "{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":" + productId + "}}},"
                + "\"payment_method\":{\"payment_choice\":\"invoice\"}}");
        // The first key of order.tickets is taken; with one product that is its only ticket's
        // purchase id.
        return answer.getAsJsonObject("order").getAsJsonObject("tickets").keySet().iterator().next();
    }

    /** A request to the stand-in as another app would send it: the customer's Basic credentials (null: anonymous). */
    protected JsonObject post(String endpoint, String username, String password, String device, String body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + ShopServer.ROUTE + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Without a username the request is anonymous: no Authorization header, and the anonymous
        // header is set instead.
        if (username != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } else {
            c.setRequestProperty("X-TICKeos-Anonymous", "1");
        }
        // Always sent, e.g. thisDevice() to buy as this app or any other string to buy as another
        // device.
        c.setRequestProperty("Device-Identifier", device);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status; the body has to be a JSON object.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * Runs the work that the service's own start queued (its static intent), as Android's JobIntentService
     * would: the service is created and handles that intent. Returns false if nothing was queued.
     */
    protected static boolean runQueued(Class<? extends Service> serviceClass) {
        try {
            Field field = serviceClass.getDeclaredField("sIntent");
            field.setAccessible(true);
            Intent intent = (Intent) field.get(null);
            // Returning false when nothing is queued lets waitFor poll this method until a service
            // has been started.
            if (intent == null) {
                return false;
            }
            // Cleared before the work runs, so a start made during the work queues a new intent
            // for the next call.
            field.set(null, null);
            Service service = Robolectric.buildService(serviceClass).create().get();
            // Looked up where JobIntentService declares it; Method.invoke still calls the service
            // class's override.
            Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            return true;
        } catch (ReflectiveOperationException e) {
            // Unwraps the InvocationTargetException so the service's own exception is what the
            // test reports as cause.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Syncs as TickeosLibrary.syncTickets(context, silent, true) does, and downloads the templates it asks for. */
    protected void syncTickets() {
        if (!TickeosLibrary.syncTickets(app, true, true)) {
            throw new AssertionError("ticket sync not started");
        }
        runQueued(TicketSyncService.class);
        // Polls until the sync has queued a download, then runs it once; a sync that queues no
        // download fails after 10 s.
        waitFor(() -> runQueued(TicketDownloadService.class));
    }

    /** The visible texts under a view, each in brackets. */
    protected static String texts(View view) {
        return StartFlow.shownTexts(view);
    }


    /** The views of a type under a view, depth first. */
    protected static <T extends View> List<T> find(View view, Class<T> type) {
        // Pre-order with the root included: a ViewGroup of the type comes before its children in
        // the list.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        // Static field, so the instance argument is null.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
