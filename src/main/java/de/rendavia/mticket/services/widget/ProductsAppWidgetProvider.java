package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.tickeos.mobile.android.R;

public class ProductsAppWidgetProvider extends BaseAppWidgetProvider {

    private static final String TAG = ProductsAppWidgetProvider.class.getSimpleName();

    /**
     * Action and extra keys carry the class name as a prefix, so they cannot clash with other
     * providers' keys.
     */
    public static final String ACTION_UPDATE_WIDGET = ProductsAppWidgetProvider.class.getName() + ".UPDATE_WIDGET";
    public static final String EXTRA_ITEM_TYPE = ProductsAppWidgetProvider.class.getName() + ".ITEM_TYPE";
    public static final String EXTRA_OBJECT_IDENTIFIER = ProductsAppWidgetProvider.class.getName() + ".OBJECT_IDENTIFIER";
    public static final String EXTRA_OBJECT_ID = ProductsAppWidgetProvider.class.getName() + ".OBJECT_ID";
    public static final String EXTRA_DATA = ProductsAppWidgetProvider.class.getName() + ".DATA";


    @Override
    public int getType() {
        // TYPE_PRODUCTS marks product widgets; the same value goes into EXTRA_WIDGET_TYPE in
        // createPendingIntentForBroadcast.
        return TYPE_PRODUCTS;
    }

    /**
     * Refresh all products inside the products list widgets.
     * @param context app or service context
     */
    public static void refreshProductsList(Context context) {
        refreshList(context, ProductsAppWidgetProvider.class);
    }

    /**
     * Start the update service to reload the widget products.
     * @param context app or service context
     * @return true if service was started and products will be updated
     */
    public static boolean updateProducts(Context context) {
        // only start service if there is actually any app widget used
        int[] appWidgetIds = getWidgetIds(context, ProductsAppWidgetProvider.class);
        if (appWidgetIds.length > 0) {
            // only execute if feature is enabled within backend
            if (!BackendManager.getActiveBackend().hasFeatureProductsAppWidget()) {
                return false;
            }

            ProductsWidgetUpdateService.start(context);
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    protected PendingIntent createPendingIntentForBroadcast(Context context) {
        Intent intent = new Intent(context, ProductsAppWidgetProvider.class);
        intent.putExtra(ProductsWidgetUpdateService.EXTRA_WIDGET_TYPE, TYPE_PRODUCTS);
        intent.setAction(ACTION_UPDATE_WIDGET);

        // The request code combines PI_BTN_RELOAD with this provider's type, so it differs from
        // the tickets provider's and the two broadcast PendingIntents stay distinct.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent.
        return PendingIntent.getBroadcast(context, PI_BTN_RELOAD | getType(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, AppWidgetData widgetData) {
        RemoteViews rv = super.onCreateViews(context, widgetData);
        rv.setTextViewText(R.id.tickeos_tv_empty, context.getText(R.string.tickeos_widget_empty_products));
        return rv;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // The list is redrawn first, with whatever is stored, before the update service reloads
        // the items.
        refreshProductsList(context);
        updateProducts(context);
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        // Item types match what ProductsRemoteViewsFactory writes: TYPE_PRODUCT, TYPE_FAVORITE,
        // TYPE_PERSONAL_TOPSELLER. A missing type reads as -1 and the click is ignored.
        int itemType = intent.getIntExtra(EXTRA_ITEM_TYPE, -1);
        String identifierJson = intent.getStringExtra(EXTRA_OBJECT_IDENTIFIER);
        // The identifier is parsed for every click but used only for TYPE_PRODUCT.
        ProductIdentifier identifier = GsonUtils.getGson().fromJson(identifierJson, ProductIdentifier.class);
        long itemId = intent.getLongExtra(EXTRA_OBJECT_ID, -1);
        String data = intent.getStringExtra(EXTRA_DATA);

        TickeosIntentBuilder builder = new TickeosIntentBuilder();
        if (itemType == AppWidgetItem.TYPE_PRODUCT) {
            builder.privShowProduct(identifier, null, "widget");
        } else if (itemType == AppWidgetItem.TYPE_FAVORITE) {
            builder.privShowWidgetFavorite(itemId, data);
        } else if (itemType == AppWidgetItem.TYPE_PERSONAL_TOPSELLER) {
            builder.privShowWidgetPersonalTopSeller(itemId, data);
        } else {
            return;
        }

        Intent activityIntent = builder.create(context);
        // The click comes from a broadcast receiver context, which has no task of its own, so
        // NEW_TASK is needed to start the activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }
}
