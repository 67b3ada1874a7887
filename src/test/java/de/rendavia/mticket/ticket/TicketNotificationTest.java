package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.testutil.TicketTestCase;

/** Job 24: a notification for a downloaded ticket, opening the ticket screen. */
@RunWith(RobolectricTestRunner.class)
public class TicketNotificationTest extends TicketTestCase {

    @Before
    public void dropNotifier() throws ReflectiveOperationException {
        Field instance = TicketNotifier.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theListNotifiesOfADownloadedTicket() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.TicketNotifications");
        server.addCustomer("ann@example.org", "secret");
        String purchaseId = buy("ann@example.org", "secret", thisDevice(), 1);
        logIn("ann@example.org", "secret");
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);

        // the list's own sync (first sync) and the template download it leads to
        waitFor(() -> runQueued(de.rendavia.mticket.services.sync.tickets.TicketSyncService.class));
        waitFor(() -> runQueued(de.rendavia.mticket.services.sync.tickets.TicketDownloadService.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        Notification notification = shown.get(0);
        assertEquals("Single ticket", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(purchaseId, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("ticket"));
        assertEquals(TickeosTicketActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
