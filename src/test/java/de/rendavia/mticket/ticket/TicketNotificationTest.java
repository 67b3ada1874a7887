/*
 * Tests that tickets downloaded by the ticket list's first sync each get a notification. Its title
 * comes from the product, its content intent opens TickeosTicketActivity for that purchase, and
 * its picture is the ticket's stored barcode. Each test buys on the ShopServer before logging in,
 * so the purchases are waiting when the list syncs.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.testutil.TicketTestCase;

/** Job 24: a notification for a downloaded ticket, opening the ticket screen. */
@RunWith(RobolectricTestRunner.class)
public class TicketNotificationTest extends TicketTestCase {

    @Before
    public void dropNotifier() throws ReflectiveOperationException {
        // Clears TicketNotifier's static sInstance, so no notifier object from an earlier test is
        // reused here.
        Field instance = TicketNotifier.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the ticket list, runs its own sync (first sync) and the template download it leads to. */
    private List<Notification> notificationsOfTheListsDownload(int count) {
        // setup brings the activity up to resumed. The list fragment appears later, hence the
        // wait.
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        // Each wait polls runQueued until the list's sync, and then the download that sync queued,
        // has been queued and run.
        waitFor(() -> runQueued(de.rendavia.mticket.services.sync.tickets.TicketSyncService.class));
        waitFor(() -> runQueued(de.rendavia.mticket.services.sync.tickets.TicketDownloadService.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for at least count notifications; any beyond that are returned too.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() >= count);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void theListNotifiesOfADownloadedTicket() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.TicketNotifications");
        server.addCustomer("ann@example.org", "secret");
        // Product 1 is bought from this device before the login, so the first sync finds it.
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), 1);
        logIn("ann@example.org", "secret");

        Notification notification = notificationsOfTheListsDownload(1).get(0);
        assertEquals("Single ticket", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent behind the content intent carries the purchase id under ticket and
        // targets TickeosTicketActivity.
        assertEquals(purchaseId, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ticket"));
        assertEquals(TickeosTicketActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void ticketsDownloadedTogetherGetANotificationEachWithTheirOwnBarcode() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.TicketNotifications");
        server.addCustomer("ann@example.org", "secret");
        // Maps each purchase id to its product's title; two equal ids would make Map.of throw
        // IllegalArgumentException.
        Map<String, String> titles = Map.of(buy("ann@example.org", "secret", thisDevice(), 1), "Single ticket",
                buy("ann@example.org", "secret", thisDevice(), 2), "Day ticket");
        logIn("ann@example.org", "secret");

        List<Notification> shown = notificationsOfTheListsDownload(2);
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // Notifications are matched through their intent's purchase id, so their order does
            // not matter.
            String purchaseId = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ticket");
            assertEquals(titles.get(purchaseId), notification.extras.getString(Notification.EXTRA_TITLE));
            // The template's aztec_barcode image is Base64 PNG text. It is decoded and compared
            // pixel by pixel with the notification's picture through Bitmap.sameAs.
            byte[] png = Base64.getDecoder().decode((String) new TicketPeer(DatabaseProvider.getInstance(app))
                    .getTicketById(purchaseId).getTemplateObject().getContent().getImages().get("aztec_barcode"));
            assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length)
                    .sameAs((Bitmap) notification.extras.get(Notification.EXTRA_PICTURE)));
        }
    }
}
