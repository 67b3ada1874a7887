/*
 * Rebuilds the stored item list of the product widgets, capped at MAX_ITEMS. Items come from local
 * favorites and personal top sellers, or, only when neither yields an item, from top sellers
 * loaded asynchronously. start runs init to set up the shared static peers and themed context,
 * then enqueues the work, and onHandleWork posts createItems and performProductsUpdate to the main
 * thread. performProductsUpdate drops favorite and personal top seller items lacking a cart
 * product, writes the list and each item's cart data through the item peer, then refreshes the
 * widgets and broadcasts ACTION_STATE_CHANGE. mWidgetItems and mPos are shared with
 * onTopSellerLoaded, which appends products and repeats the update.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProductsWidgetUpdateService extends JobIntentService implements TopSellerCallback {

    public static final String ACTION_STATE_CHANGE =
            ProductsWidgetUpdateService.class.getName() + ".STATE_CHANGE";
    public static final String EXTRA_WIDGET_TYPE =
            ProductsWidgetUpdateService.class.getName() + ".WIDGET_TYPE";
    private static final String TAG = ProductsWidgetUpdateService.class.getSimpleName();

    /**
     * Static so init creates each peer once and reuses it across service instances; createItems
     * and performProductsUpdate need them set, which start ensures by calling init before
     * enqueuing work.
     */
    private static FavoritePeer mFavoritePeer;
    private static PersonalTopSellerPeer mPersonalTopSellerPeer;
    private static AppWidgetItemPeer mItemPeer;
    private static ProductPeer mProductPeer;
    /**
     * Replaced on every init with the caller's context themed by ThemeDefault; used for the top
     * seller task and for reading personal top seller ids.
     */
    private static Context mViewContext;

    /**
     * Cap on the total across favorites, personal top sellers and top sellers together.
     */
    private static final int MAX_ITEMS = 10;
    /**
     * enqueueWork identifies this service's work by this id.
     */
    public static final int JOB_ID = 5555;

    private List<BaseFavorite> mFavorites = new ArrayList<>();

    private List<BasePersonalTopSeller> mPersonalTopSellers;

    private final List<AppWidgetItem> mWidgetItems = new ArrayList<>();

    /**
     * Next item position, equal to the number of items added so far; onTopSellerLoaded continues
     * numbering from where createItems stopped.
     */
    private int mPos = 0;

    private List<BaseProduct> mTopseller = new ArrayList<>();

    private void createItems() {

        ArrayList<BaseFavorite> favorites = mFavoritePeer.getFavorites();
        // top sellers are only fetched when neither favorites nor personal top sellers were added
        boolean fetchTopSeller = true;

        // Reset so each run rebuilds the list from position 0.
        mPos = 0;
        mWidgetItems.clear();
        if (BackendManager.getActiveBackend().hasFeatureFavorites()) {

            // Example: with 12 favorites the first 10 are added, mPos reaches 10 and the loop
            // breaks, so the later sections add nothing.
            for (BaseFavorite favorite : favorites) {
                SummaryResult summaryResult = SummaryResult.fromBaseFavorite(favorite);
                String summaryString = null;
                if (summaryResult != null) {
                    summaryString = summaryResult.getSummaryString();
                }
                // The id -1 is passed for new items, with the favorite item type.
                final AppWidgetItem item = new AppWidgetItem(-1, mPos, 0, AppWidgetItem.TYPE_FAVORITE,
                        String.valueOf(favorite.getFavoriteId()), null, favorite.getFavoriteName(), summaryString);
                mWidgetItems.add(item);
                fetchTopSeller = false;
                mPos++;
                if (mPos >= MAX_ITEMS) {
                    break;
                }
            }
        }

        // Runs only while there is room left after the favorites.
        if (mPos < MAX_ITEMS && BackendManager.getActiveBackend().hasFeaturePersonalTopseller()) {
            ArrayList<BasePersonalTopSeller> personalTopSellers = mPersonalTopSellerPeer.getPersonalTopSellersTopThree();

            for (BasePersonalTopSeller personalTopSeller : personalTopSellers) {
                final AppWidgetItem item = new AppWidgetItem(-1, mPos, 0, AppWidgetItem.TYPE_PERSONAL_TOPSELLER,
                        String.valueOf(personalTopSeller.getPersonalTopSellerId()), null, personalTopSeller.getPersonalTopSellerName(), personalTopSeller.getPersonalTopSellerTicketDescription());
                mWidgetItems.add(item);
                fetchTopSeller = false;
                mPos++;
                if (mPos >= MAX_ITEMS) {
                    break;
                }
            }
            // When this block is skipped the field is not reassigned, but then mWidgetItems holds
            // no personal top seller items for getCartProductByPos to look up.
            mPersonalTopSellers = personalTopSellers;
        }

        // fetchTopSeller still being true means no item was added, so mWidgetItems is empty here.
        // The performProductsUpdate that onHandleWork runs next then clears the stored items, and
        // onTopSellerLoaded later fills the list and runs the update again.
        if (mPos < MAX_ITEMS && fetchTopSeller) {
            new TopSellerAsyncTask(this, mViewContext).execute();
        }
        mFavorites = favorites;
    }

    private CartProduct getCartProductByPos(int pos) {
        // pos indexes mWidgetItems, so mFavorites and mPersonalTopSellers must match the list
        // createItems built. TYPE_PRODUCT items always give null.
        final AppWidgetItem appWidgetItem = mWidgetItems.get(pos);
        CartProduct cartProduct = null;
        // Every entry is checked; if several share the id, the last match's cart product is
        // returned.
        if (appWidgetItem.getType() == AppWidgetItem.TYPE_FAVORITE) {
            for (BaseFavorite baseFavorite : mFavorites) {
                if (baseFavorite.getFavoriteId() == appWidgetItem.getFavoriteId()) {
                    cartProduct = baseFavorite.getCartProduct();
                }
            }
        } else if (appWidgetItem.getType() == AppWidgetItem.TYPE_PERSONAL_TOPSELLER) {
            for (BasePersonalTopSeller personalTopSeller : mPersonalTopSellers) {
                if (personalTopSeller.getPersonalTopSellerId() == appWidgetItem.getPersonalTopSellerId(mViewContext)) {
                    cartProduct = personalTopSeller.getTicketAction().getCartProduct();
                }
            }
        }
        return cartProduct;
    }

    public static void init(final Context context) {
        // Set before the null checks, so the themed context follows the latest caller while the
        // peers keep the context of the first call.
        mViewContext = new ContextThemeWrapper(context, R.style.ThemeDefault);
        if (mItemPeer == null) {
            mItemPeer = new AppWidgetItemPeer(context);
        }
        if (mFavoritePeer == null) {
            mFavoritePeer = new FavoritePeer(DatabaseProvider.getInstance(context));
        }
        if (mPersonalTopSellerPeer == null) {
            mPersonalTopSellerPeer = new PersonalTopSellerPeer(DatabaseProvider.getInstance(context));
        }
        if (mProductPeer == null) {
            mProductPeer = new ProductPeer(DatabaseProvider.getInstance(context));
        }
    }

    private boolean performProductsUpdate() {
        // With nothing to show, all stored items are deleted and the widgets refreshed so they
        // show no rows.
        if (mWidgetItems.isEmpty()) {
            mItemPeer.deleteAll(null, true);
            updateList();
            return false;
        }

        // Removing at i shifts the next item into i, so i-- makes the loop check it too. Example:
        // [favorite without cart, favorite with cart] removes index 0, i goes to -1 and then 0,
        // and the second item is checked. Product items stay, because getCartProductByPos never
        // finds a cart for them.
        for (int i = 0; i < mWidgetItems.size(); i++) {
            final CartProduct cartProduct = getCartProductByPos(i);
            if (cartProduct == null && mWidgetItems.get(i).getType() != AppWidgetItem.TYPE_PRODUCT) {
                mWidgetItems.remove(i);
                i--;
            }
        }
        // Must follow the removal, since the indexes of mWidgetItems are what getCartProductByPos
        // and updateItem look up.
        mItemPeer.replaceList(mWidgetItems);

        int index = 0;
        // updateItem returns true in every case, so this loop visits every item.
        while (index < mWidgetItems.size() &&
                updateItem(index, mWidgetItems.get(index))) {
            index++;
        }
        updateList();

        return false;
    }

    public static void start(Context context) {
        init(context);

        Intent intent = new Intent(context, ProductsWidgetUpdateService.class);
        // Work queued under this JOB_ID is handled by onHandleWork one intent at a time.
        JobIntentService.enqueueWork(context, ProductsWidgetUpdateService.class, JOB_ID, intent);
    }

    private boolean updateItem(int position, AppWidgetItem item) {
        CartProduct cartProduct = getCartProductByPos(position);

        // The cart product, which is null for product items, is stored as JSON in the item's data
        // string that the widget rows pass on when tapped.
        String data = GsonUtils.getGson().toJson(cartProduct, CartProduct.class);
        item.setDataString(data);

        // The price is copied only when the cart product has one; otherwise the item's price is
        // left unchanged.
        if (cartProduct != null && cartProduct.getPrice() != null) {
            item.setPrice(cartProduct.getPrice().toString());
        }

        mItemPeer.insert(item);


        return true;
    }

    private void updateList() {
        ProductsAppWidgetProvider.refreshProductsList(this);
        // A local broadcast, so only receivers inside this app see the state change.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE_CHANGE));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogCat.v(TAG, "onHandleWork()");

        // The runnable runs later on the main thread; onHandleWork returns as soon as it is
        // posted.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The uptime of this update is saved before the list is rebuilt.
                SharedPrefs.saveLong(ProductsWidgetUpdateService.this,
                        MobileShopPrefKey.WIDGET_UPDATE_UPTIME,
                        SystemClock.uptimeMillis());
                createItems();
                performProductsUpdate();
            }
        });
    }

    @Override
    public void onTopSellerLoaded(List<BaseProduct> products) {
        mTopseller = products;
        for (BaseProduct product : products) {
            // Products are appended after whatever createItems added, up to the shared cap.
            // Example: with mPos at 0 and 15 products, 10 are added.
            final AppWidgetItem item = new AppWidgetItem(-1, mPos, 0,
                    AppWidgetItem.TYPE_PRODUCT,
                    product.getProductIdentifier().getSerializedJsonString(), null,
                    product.getTicketName(), product.getTicketDescription());
            mWidgetItems.add(item);
            mPos++;
            if (mPos >= MAX_ITEMS) {
                break;
            }
        }
        // Runs the same removal, write and refresh as the first pass, now including the product
        // items.
        performProductsUpdate();
    }
}
