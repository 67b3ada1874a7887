/*
 * Robolectric tests that drive the shop's favourites and personal top-seller features end to end
 * against the test server kept by ShopTestCase. Each test starts from a fresh database and syncs
 * the product catalogue. It then either saves favourites through the product screen's menu or
 * writes them straight through FavoritePeer, and opens the favourite list fragment in a newly
 * built activity. Results are checked in two places: the favourite names read back from the
 * database, and the last cart product the server received, whose identifier and fields show the
 * product, quantity and origin of a purchase. The drag helper turns a row move into synthetic
 * touch events, so renaming, reordering and deleting go through the list's own gesture handling.
 */
package de.rendavia.mticket.buyticket.productlist;

import static de.rendavia.mticket.testutil.SavedPurchases.find;
import static de.rendavia.mticket.testutil.SavedPurchases.lastCartProduct;
import static de.rendavia.mticket.testutil.SavedPurchases.text;
import static de.rendavia.mticket.testutil.SavedPurchases.up;
import static de.rendavia.mticket.testutil.SavedPurchases.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.SavedPurchases;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.view.draggablelistview.DraggableListView;
import de.tickeos.mobile.android.R;

/** Job 15: favourites saved from the product screen (with their persons), listed, changed by dragging, bought from; personal top sellers. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends ShopTestCase {

    /**
     * Set by openSingleTicket or directly in a test; favouriteCanBeAdded and openFavouriteList
     * read it, so they only work after it has been assigned.
     */
    private TickeosActivity activity;

    @Before
    public void newDatabase() throws Exception {
        // A fresh database per test keeps favourites saved by one test out of another test's list
        // and name checks.
        SavedPurchases.freshDatabase();
    }

    /**
     * Reads the favourites straight from the database in the order getFavorites returns them. The
     * drag test compares whole lists, so that order is part of what it checks.
     */
    private List<String> favouriteNames() {
        List<String> names = new ArrayList<>();
        for (BaseFavorite favorite : new FavoritePeer(DatabaseProvider.getInstance(app)).getFavorites()) {
            names.add(favorite.getFavoriteName());
        }
        return names;
    }

    private BaseProduct singleTicket() {
        // Builds the identifier from JSON in the backend's shape, product id 1. The lookup reads
        // the local catalogue, so every caller syncs products first.
        ProductIdentifier single = GsonUtils.getGson().fromJson("{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":1}",
                ProductIdentifier.class);
        return new ProductPeer(DatabaseProvider.getInstance(app)).getProductByIdentifier(single);
    }

    /** Whether the product screen's menu, as the app prepares it, offers to save a favourite. */
    private boolean favouriteCanBeAdded() {
        // Runs the fragment's own create and prepare callbacks on a detached menu. The add item's
        // visibility is then the fragment's own decision, which depends on the licence, as the two
        // tests that call this show.
        Fragment productScreen = activity.getEosFragmentManager().getFragment("ProductFragment");
        MenuBuilder menu = new MenuBuilder(activity);
        productScreen.onCreateOptionsMenu(menu, activity.getMenuInflater());
        productScreen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_favorite_add).isVisible();
    }

    /** The shop with products synced and the product screen of the Single ticket, priced once. */
    private void openSingleTicket() throws Exception {
        SavedPurchases.syncProducts(app);
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // Goes through the same handler a product tap uses, so the product screen is set up by the
        // app's own navigation.
        ProductClickedHandler.onProductClicked(singleTicket(), null, null, activity, null);
        // The product screen prices the product by sending it to the server's cart. Waiting for
        // that request means the screen has loaded before a test touches it.
        waitWithClock(() -> lastCartProduct(server) != null);
    }

    private void openFavouriteList() {
        // Shows the list through the app's fragment manager under its tag; callers still wait for
        // rows to appear before using them.
        activity.getEosFragmentManager().performFragmentTransaction(new FavoriteListFragment(), "FavoriteListFragment");
    }

    @Test
    public void savedFavouriteIsListedAndBoughtFrom() throws Exception {
        // Without this licence the add item stays hidden, as
        // withoutTheLicenceNoFavouriteCanBeSaved checks.
        licensed("mobileShop.ProductFavourites");
        openSingleTicket();
        assertTrue(favouriteCanBeAdded());
        BuyFlow.click(activity, "Persons");
        // Picks the entry at index 3 of the persons dialog; the final assert expects quantity "4"
        // from it.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        // The favourite is saved after the person change, so it carries the chosen quantity.
        shadowOf(activity).clickMenuItem(R.id.action_favorite_add);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(nameDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Commute");
        // The name typed into the dialog's only text field becomes the favourite's name. The save
        // completes in the background, hence the wait on the database.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> favouriteNames().contains("Commute"));

        openFavouriteList();
        View root = activity.getWindow().getDecorView();
        waitWithClock(() -> text(root, "Commute") != null);
        DraggableListView<?> list = activity.findViewById(R.id.tickeos_favorite_listview);
        // A plain item click on the first row starts a purchase from the favourite, without a
        // touch sequence.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        // Waits for a cart request whose origin field is "favourite". This tells it apart from the
        // request the product screen sent when it first opened.
        waitWithClock(() -> lastCartProduct(server).getAsJsonObject("fields").has("origin")
                && "favourite".equals(lastCartProduct(server).getAsJsonObject("fields").get("origin").getAsString()));
        // Product id 1 and quantity "4" show that both the product and the persons were restored
        // from the favourite.
        assertEquals(1, lastCartProduct(server).getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("4", lastCartProduct(server).getAsJsonObject("fields").get("quantity").getAsString());
    }

    @Test
    public void draggingRenamesReordersAndDeletes() throws Exception {
        licensed("mobileShop.ProductFavourites");
        // Favourites are saved straight through the peer, after the product sync that singleTicket
        // needs.
        SavedPurchases.syncProducts(app);
        FavoritePeer peer = new FavoritePeer(DatabaseProvider.getInstance(app));
        for (String name : new String[] {"Work", "Gym", "Home"}) {
            BaseFavorite favorite = new BaseFavorite();
            favorite.setFavoriteName(name);
            // Each favourite is stored under the active backend's key and the synced single
            // ticket's identifier.
            favorite.setBackendKey(BackendManager.getActiveBackend().getKey());
            favorite.setProductIdentifier(singleTicket().getProductIdentifier());
            peer.save(favorite);
        }
        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        openFavouriteList();
        // Waits for three rows, one per saved favourite, so each drag below finds its row.
        waitWithClock(() -> activity.findViewById(R.id.tickeos_favorite_listview) != null
                && ((DraggableListView<?>) activity.findViewById(R.id.tickeos_favorite_listview)).getChildCount() == 3);
        DraggableListView<?> list = activity.findViewById(R.id.tickeos_favorite_listview);

        // Dropping the first row on the rename action opens a dialog; confirming it renames "Work"
        // to "Office" in place.
        drag(list, 0, activity.findViewById(R.id.tickeos_listview_action_rename));
        android.app.AlertDialog renameDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(renameDialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Office");
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> favouriteNames().equals(List.of("Office", "Gym", "Home")));

        // Dropping row 0 onto row 1 swaps them: Office, Gym, Home becomes Gym, Office, Home.
        drag(list, 0, list.getChildAt(1));
        waitWithClock(() -> favouriteNames().equals(List.of("Gym", "Office", "Home")));

        // Dropping the last row on the delete action asks for confirmation; the positive button
        // removes "Home".
        drag(list, 2, activity.findViewById(R.id.tickeos_listview_action_delete));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitWithClock(() -> favouriteNames().equals(List.of("Gym", "Office")));
    }

    @Test
    public void aFavouriteWithADamagedSummaryIsListedWithoutIt() throws Exception {
        licensed("mobileShop.ProductFavourites");
        SavedPurchases.syncProducts(app);
        BaseFavorite favorite = new BaseFavorite();
        favorite.setFavoriteName("Work");
        favorite.setBackendKey(BackendManager.getActiveBackend().getKey());
        favorite.setProductIdentifier(singleTicket().getProductIdentifier());
        // cut off, as a write that stopped half-way leaves it
        favorite.setFavoriteJsonFieldSummary("{\"product_name\":\"Single ticket\",\"product_values\":{");
        // The save itself succeeds; the cut-off JSON only matters when the list reads the summary
        // back.
        new FavoritePeer(DatabaseProvider.getInstance(app)).save(favorite);

        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        openFavouriteList();
        // The test passes once the name is drawn, so a summary that can't be parsed must not keep
        // the row off the screen.
        waitWithClock(() -> text(activity.getWindow().getDecorView(), "Work") != null);
    }

    /** Long-presses a row and moves the finger onto the target (an action or another row), then lifts it. */
    private void drag(DraggableListView<?> list, int position, View target) {
        // Rows are taken by child index, so position counts the list's current child views.
        View row = list.getChildAt(position);
        int[] listAt = new int[2];
        // The list's screen offset: events are built at raw screen points and shifted back into
        // list coordinates by at.
        list.getLocationOnScreen(listAt);
        // One down time is shared by every event of the gesture, as Android expects within a
        // single touch stream.
        long down = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        // Centre of the row in list coordinates; for a row with top 100 and height 100, y is 150.
        float y = row.getTop() + row.getHeight() / 2f;
        list.onTouchEvent(at(down, MotionEvent.ACTION_DOWN, listAt[0] + x, listAt[1] + y, listAt));
        // the finger stays down until the list takes it as a long press
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        int[] targetAt = new int[2];
        target.getLocationOnScreen(targetAt);
        // When the target is a row of this list, one pixel is added so the finger lands just below
        // that row's centre; any other target gets its exact centre.
        float toY = targetAt[1] + target.getHeight() / 2f + (target.getParent() == list ? 1 : 0);
        // Move and up both go to the list, even when the target lies outside it, because the list
        // has held the gesture since the down event.
        list.onTouchEvent(at(down, MotionEvent.ACTION_MOVE, targetAt[0] + target.getWidth() / 2f, toY, listAt));
        list.onTouchEvent(at(down, MotionEvent.ACTION_UP, targetAt[0] + target.getWidth() / 2f, toY, listAt));
        // Lets the list's drop handling run on the main looper before the test reads the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds a single-pointer event at raw screen coordinates, then moves it into the list's
     * frame. With the list at (0, 80) and rawY 230, the event's y becomes 150. The event time is
     * read at each call, so later events carry later times than the down event.
     */
    private static MotionEvent at(long down, int action, float rawX, float rawY, int[] listAt) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        event.offsetLocation(-listAt[0], -listAt[1]);
        return event;
    }

    @Test
    public void personalTopSellersComeFromTheTicketsBought() throws Exception {
        // The panel needs both the dashboard and the personal top-seller licence.
        licensed("mobileShop.Dashboard", "mobileShop.PersonalTopseller");
        server.addCustomer("ann@example.org", "secret");
        // The purchases made on another device are what the panel draws on; the asserts below
        // expect product 2 with quantity "2".
        SavedPurchases.buyElsewhere(server, "ann@example.org", "secret", 2, 2);
        SavedPurchases.syncProducts(app);
        AccountFlow.logIn(app, server, "ann@example.org", "secret");
        // The ticket sync after login brings those purchases onto this device.
        SavedPurchases.syncTickets(app);

        activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        View panel = activity.getWindow().getDecorView().findViewById(R.id.personal_top_seller_panel);
        // Waits for the panel to be shown and to list the day ticket.
        waitWithClock(() -> panel.isShown() && text(panel, "Day ticket") != null);
        // The text view itself may have no click listener; up climbs to the nearest ancestor that
        // has one, and that ancestor gets the tap.
        up(text(panel, "Day ticket"), View::hasOnClickListeners).performClick();

        // A tile tap sends the product to the cart, so its request carries the id and quantity
        // chosen from the purchase history.
        waitWithClock(() -> lastCartProduct(server) != null);
        assertEquals(2, lastCartProduct(server).getAsJsonObject("identifier").get("id").getAsInt());
        assertEquals("2", lastCartProduct(server).getAsJsonObject("fields").get("quantity").getAsString());
    }

    @Test
    public void withoutTheLicenceNoFavouriteCanBeSaved() throws Exception {
        // No licence names at all, so no licensed features are on.
        licensed();
        openSingleTicket();
        assertFalse(favouriteCanBeAdded());
    }
}
