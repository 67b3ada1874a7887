/*
 * Prepares and drives checkout tests. It runs the product sync synchronously through
 * ManifestSyncService, loads a synced product by numeric id, opens its product screen in
 * TickeosActivity, and counts stored tickets in the database. resetStatics clears the session,
 * database and cart statics so a test starts empty. Waiting is split in two: awaitAnswer polls the
 * ShopServer's request log without touching the main looper while a request runs, and settle then
 * idles the looper in rounds to deliver what the answer posted.
 */
package de.rendavia.mticket.testutil;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import shopserver.ShopServer;

/** Test-only helpers for the buying jobs: product sync as the app runs it, the product screen, screen texts. */
public final class CheckoutFlow {

    private CheckoutFlow() {
    }

    /**
     * Runs the product sync once as the app starts it (TickeosLibraryInternal.syncProducts) and Android
     * would run it: the service built and given the intent its start() made.
     */
    public static void syncProducts(Context context) throws ReflectiveOperationException {
        // Unlike BuyFlow.syncProducts, the sync starts through TickeosLibraryInternal and takes
        // any Context.
        TickeosLibraryInternal.syncProducts(context, true, true);
        Field intent = ManifestSyncService.class.getDeclaredField("sIntent");
        intent.setAccessible(true);
        ManifestSyncService service = Robolectric.buildService(ManifestSyncService.class).create().get();
        java.lang.reflect.Method work = de.rendavia.mticket.services.BaseHttpService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // sIntent is read only after the call above has stored this sync's intent, then handed to
        // onHandleWork on the new service.
        work.invoke(service, (Intent) intent.get(null));
    }

    /** The synced product of the stand-in's catalogue id (1 single, 2 day, 3 monthly pass, 4 concert shuttle). */
    public static BaseProduct product(Context context, int id) {
        // The identifier is built from JSON so Gson fills it the way server data would. Only the
        // id varies: id 3 gives {"type":"TICKeos","service":"tickeos","id":3}.
        ProductIdentifier identifier = GsonUtils.getGson().fromJson(
                "{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":" + id + "}", ProductIdentifier.class);
        return ProductPeer.getProductByIdentifier(context, identifier);
    }

    /** Opens the product screen through TickeosActivity, as the app's product rows do. */
    public static TickeosActivity openProduct(Context context, int id) {
        Intent intent = new TickeosIntentBuilder()
                .privShowProduct(product(context, id).getProductIdentifier(), null, "direct").create(context);
        // The intent built above is what the activity is created with, so the activity opens the
        // product screen directly.
        return Robolectric.buildActivity(TickeosActivity.class, intent).setup().get();
    }

    public static Fragment fragment(TickeosActivity activity, String tag) {
        // Unlike AccountFlow.fragment, this returns the fragment even before its view exists.
        return activity.getEosFragmentManager().getFragment(tag);
    }

    /** All visible texts of the window, in order. */
    public static String texts(TickeosActivity activity) {
        return StartFlow.shownTexts(activity.getWindow().getDecorView());
    }

    /** Drops what the library keeps in static fields from an earlier test (session, cart, database). */
    public static void resetStatics() throws ReflectiveOperationException {
        // Clears the session fields, then replaces the database, then drops the cart storage
        // singleton.
        AccountFlow.resetSession();
        SavedPurchases.freshDatabase();
        Field instance = CartContextStorage.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Waits a little for background work and runs what it posted to the main looper (only when no
     * request is running: see awaitAnswer).
     */
    public static void settle() {
        // Always takes about 1.5 s: fifteen rounds of idling followed by a 100 ms sleep, with no
        // early exit.
        for (int i = 0; i < 15; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            sleep(100);
        }
        // A last idle runs what background work posted during the final sleep.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the summary's buy button. */
    public static void tapBuy(TickeosActivity activity) {
        ((ViewGroup) activity.findViewById(de.tickeos.mobile.android.R.id.navigation_button_container)).getChildAt(0).performClick();
    }

    /** Number of stored tickets (SQLite ticket_meta). */
    public static int storedTickets(Context context) {
        // try-with-resources closes the cursor. The count covers every row of ticket_meta in the
        // database DatabaseProvider currently holds.
        try (android.database.Cursor cursor = DatabaseProvider.getInstance(context)
                .getReadableDatabase().rawQuery("select * from ticket_meta", null)) {
            return cursor.getCount();
        }
    }

    /**
     * Waits (without running the main looper) until the server has received the given number of
     * requests to the endpoint and has had time to answer, then settles. While a request runs the
     * screens show an animated progress bar, and with Material's TextInputLayout on screen every
     * frame asks for the next one, so idling the looper then would never end.
     */
    public static void awaitAnswer(ShopServer server, String endpoint, int count) {
        long end = System.currentTimeMillis() + 10000;
        // The count is cumulative over the server's whole log with an exact endpoint match, so
        // waiting for a second call to an endpoint needs count 2.
        while (server.requests().stream().filter(r -> r.endpoint().equals(endpoint)).count() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no request to " + endpoint + " within 10 s");
            }
            sleep(50);
        }
        // Gives the answer 500 ms to arrive and be handled on its background thread before settle
        // idles the looper.
        sleep(500);
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt while sleeping becomes an AssertionError, which fails the test at that
            // point.
            throw new AssertionError(e);
        }
    }
}
