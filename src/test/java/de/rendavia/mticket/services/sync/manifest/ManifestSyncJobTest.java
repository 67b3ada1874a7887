/*
 * Runs the host-facing product sync from end to end. TickeosLibrary.syncProducts queues a
 * ManifestSyncService job, the test runs it through BackgroundJobs and waits for the sync
 * listener. The database peers and SharedPrefs are then checked for products, messages, semesters,
 * the category tree and the anonymous type, and the queued ResourceService job must store the
 * manifest's resource file. A second test checks that a repeated sync soon after is refused with
 * no job queued and no request sent.
 */
package de.rendavia.mticket.services.sync.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.manifest.MessagePeer;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.testutil.BackgroundJobs;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 36: the host's product sync downloads manifest, messages and products into SQLite and prefs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobs.RecordingJobScheduler.class)
public class ManifestSyncJobTest extends ShopTestCase {

    /**
     * Callback results in arrival order, written by mListener and read by the assertions.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final TickeosLibraryProductSyncEventListener mListener = new TickeosLibraryProductSyncEventListener() {
        @Override
        public void onProductSyncFinished() {
            mEvents.add("finished");
        }

        @Override
        public void onProductSyncFailed(int errorCode) {
            // A failure records its error code, so an unexpected failure shows up in the
            // assertion's message.
            mEvents.add("failed " + errorCode);
        }
    };

    @Before
    public void clearQueue() {
        BackgroundJobs.reset();
    }

    @Test
    public void hostSyncStoresManifestMessagesAndProducts() throws Exception {
        licensed();
        // The listener is registered on the library for this test only and removed in finally, so
        // a failed wait does not leave it attached for later tests.
        TickeosLibrary.addProductSyncEventListener(mListener);
        try {
            // true means a sync job was queued; the job itself runs only when the test calls
            // runQueued.
            assertTrue(TickeosLibrary.syncProducts(app, true));
            assertEquals(1, BackgroundJobs.runQueued(ManifestSyncService.class));
            // The callback can arrive after the job returns, so the test polls for it.
            waitFor(() -> !mEvents.isEmpty());
        } finally {
            TickeosLibrary.removeProductSyncEventListener(mListener);
        }
        assertEquals(List.of("finished"), mEvents);
        DatabaseProvider db = DatabaseProvider.getInstance(app);
        List<String> names = new ProductPeer(db).queryAll().stream().map(BaseProduct::getTicketName)
                .collect(Collectors.toList());
        // Five products, in the order queryAll returns them.
        assertEquals(List.of("Single ticket", "Day ticket", "Monthly pass", "Concert shuttle", "Local day ticket"), names);
        assertEquals(1, new MessagePeer(db).queryAll().size());
        assertEquals(4, new SemesterPeer(db).queryAll().size());
        assertNotNull(SharedPrefs.readString(app, MobileShopPrefKey.CATEGORIES_TREE, null));
        assertEquals("active_remember", SharedPrefs.readString(app, MobileShopPrefKey.ANONYMOUS_TYPE, null));
        // the manifest's resource list is fetched and its file stored for the host to open by key
        assertEquals(1, BackgroundJobs.runQueued(ResourceService.class));
        // The stream reads the stored file by its key and is closed by try-with-resources.
        try (InputStream in = TickeosLibraryInternal.openResourceByKey(app, "tariff_zones")) {
            assertEquals("Zone A: city centre. Zone B: suburbs.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void syncWithinTwentyMinutesIsNotStartedAgain() {
        licensed();
        assertTrue(TickeosLibrary.syncProducts(app, true));
        BackgroundJobs.runQueued(ManifestSyncService.class);
        // A snapshot of the request count after one full sync, to show that the second call sends
        // nothing.
        int requests = server.requests().size();

        assertFalse(TickeosLibrary.syncProducts(app, true));
        assertTrue(BackgroundJobs.queued(ManifestSyncService.class).isEmpty());
        // Same count as before: the refused sync made no request at all.
        assertEquals(requests, server.requests().size());
    }
}
