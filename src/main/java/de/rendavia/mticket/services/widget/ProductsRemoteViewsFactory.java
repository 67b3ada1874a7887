/*
 * Fills the product widget's rows from stored widget items. onDataSetChanged first lets the base
 * class reload the size mode and text color, then loads the item list, or an empty list when the
 * backend lacks the products widget feature. getViewAt dresses the base row with a title, an
 * optional styled subtitle and a visible buy button. It also attaches a fill-in intent whose
 * extras ProductsAppWidgetProvider.onItemClick reads to open the matching screen.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Factory to provide product, favorite and personal top seller views for {@link ProductsAppWidgetProvider}.
 *
 * @see BaseRemoteViewsFactory
 * @see ProductsAppWidgetProvider
 * @see android.widget.RemoteViewsService
 * @see AppWidgetItem
 */
public class ProductsRemoteViewsFactory extends BaseRemoteViewsFactory {

    private final AppWidgetItemPeer mDataPeer;

    /**
     * Set only in onDataSetChanged; getCount and getViewAt read it, so onDataSetChanged must have
     * run before them.
     */
    private List<AppWidgetItem> mData;

    private static final String TAG = ProductsRemoteViewsFactory.class.getSimpleName();

    public ProductsRemoteViewsFactory(Context context, AppWidgetPeer widgetPeer, AppWidgetData data) {
        super(context, widgetPeer, data);

        mDataPeer = new AppWidgetItemPeer(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = super.getViewAt(position);

        // A position beyond the list returns the bare row from the base class, with no text and no
        // click intent.
        if (mData.size() > position) {
            AppWidgetItem item = mData.get(position);
            rv.setTextViewText(R.id.tv_title, item.getTitle());

            if (item.getSubtitle() != null) {
                SpannableString desc = new SpannableString(item.getSubtitle());
                // Both spans cover the whole subtitle: SPAN_DESC shrinks it and mSpanTextDesc
                // gives it the theme's description color.
                desc.setSpan(SPAN_DESC, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desc.setSpan(mSpanTextDesc, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                rv.setTextViewText(R.id.tv_description, desc);
                rv.setViewVisibility(R.id.tv_description, View.VISIBLE);
            } else {
                // Without a subtitle the description view is removed from the layout and takes no
                // space.
                rv.setViewVisibility(R.id.tv_description, View.GONE);
            }

            // Status text and icon are cleared and hidden for every product row.
            rv.setTextViewText(R.id.tv_status, null);
            rv.setViewVisibility(R.id.tv_status, View.GONE);
            rv.setViewVisibility(R.id.img_status, View.GONE);

            // buy button is shown for every item
            rv.setViewVisibility(R.id.btn_buy, View.VISIBLE);

            Intent fillInIntent = new Intent();
            fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_ITEM_TYPE, item.getType());
            // Favorites and personal top sellers are sent as a numeric id, products (TYPE_PRODUCT
            // and anything else) as a serialized identifier. The provider's onItemClick reads the
            // same keys.
            if (item.getType() == AppWidgetItem.TYPE_FAVORITE) {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getFavoriteId());
            } else if (item.getType() == AppWidgetItem.TYPE_PERSONAL_TOPSELLER) {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getPersonalTopSellerId(mContext));
            } else {
                fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_IDENTIFIER, item.getProductIdentifier().getSerializedJsonString());
            }
            // For items stored by ProductsWidgetUpdateService.updateItem this holds the cart
            // product as JSON, which the provider passes on to the favorite and top seller
            // screens.
            fillInIntent.putExtra(ProductsAppWidgetProvider.EXTRA_DATA, item.getDataString());
            // When this row is tapped, these extras are merged into the collection's click
            // template intent and reach the provider.
            rv.setOnClickFillInIntent(R.id.tickeos_widget_listrow, fillInIntent);
        }

        return rv;
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        // query data inside the current thread (this is on a background thread)
        if (BackendManager.getActiveBackend().hasFeatureProductsAppWidget()) {
            // Items are requested by the position column, so rows follow their stored position.
            mData = mDataPeer.queryAll(null, true, AppWidgetItemPeer.COLUMN_POSITION);

        } else {
            // An empty list makes getCount return 0, so no rows are shown.
            mData = Collections.emptyList();
        }
    }
}
