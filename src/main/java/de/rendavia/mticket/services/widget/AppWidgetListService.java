/*
 * Serves the list content of home-screen widgets. For each bound widget, onGetViewFactory looks up
 * that widget's stored AppWidgetData by the id in the intent and returns a products or tickets
 * factory that shares this service's AppWidgetPeer. When no row exists yet, the widget type is
 * derived from the widget's provider class, and a row with unknown size (-1, -1) is inserted
 * first. onCreate runs before any factory request, so the library is initialized and the peer is
 * created by then.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.widget.AppWidgetData;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppWidgetListService extends RemoteViewsService {

    private static final String TAG = "AppWidgetListService";

    /**
     * Extra key whose value is the widget id; BaseAppWidgetProvider.onCreateViews puts it on the
     * service intent.
     */
    public static final String EXTRA_WIDGET_ID = AppWidgetListService.class.getName() + ".WIDGET_ID";

    private AppWidgetPeer mWidgetPeer;

    /**
     * Maps a stored widget type to its factory; any value other than TYPE_PRODUCTS or TYPE_TICKETS
     * throws.
     */
    private RemoteViewsFactory choseFactory(int appWidgetId, AppWidgetData data, int type) {
        switch (type) {
            case BaseAppWidgetProvider.TYPE_PRODUCTS:
                return new ProductsRemoteViewsFactory(getApplicationContext(), mWidgetPeer, data);
            case BaseAppWidgetProvider.TYPE_TICKETS:
                return new TicketsRemoteViewsFactory(getApplicationContext(), mWidgetPeer, data);
            default:
                throw new IllegalArgumentException(
                        "onGetViewFactory: invalid widget type: id=" + appWidgetId + " type=" + type
                );
        }
    }

    /**
     * Only the two concrete providers are recognized, matched by class name; for example,
     * ProductsAppWidgetProvider yields TYPE_PRODUCTS (2). Any other provider throws.
     */
    private int getTypeFromProvider(int appWidgetId, ComponentName provider) {
        final int result;

        if (ProductsAppWidgetProvider.class.getName().equals(provider.getClassName())) {
            result = BaseAppWidgetProvider.TYPE_PRODUCTS;
        } else if (TicketsAppWidgetProvider.class.getName().equals(provider.getClassName())) {
            result = BaseAppWidgetProvider.TYPE_TICKETS;
        } else {
            throw new IllegalArgumentException(
                    "onGetViewFactory: unknown provider: id=" + appWidgetId + " provider=" + provider
            );
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initializes the library before the peer is created and before any factory can run.
        TickeosLibraryInternal.init(this);

        mWidgetPeer = new AppWidgetPeer(this);
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // If the extra is missing, the id becomes INVALID_APPWIDGET_ID, which the lookup then uses
        // as it is.
        final int appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetData data = mWidgetPeer.queryById(appWidgetId);
        final int type;

        // First request for this widget: the host is asked which provider owns it, so that the
        // type can be stored.
        if (data == null) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            final AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            final ComponentName provider = appWidgetProviderInfo.provider;

            if (provider == null) {
                throw new IllegalArgumentException(
                        "onGetViewFactory: missing provider: id=" + appWidgetId
                );
            }

            type = getTypeFromProvider(appWidgetId, provider);

            data = new AppWidgetData(
                    appWidgetId,
                    -1,
                    -1,
                    type
            );

            // Persisted so that later requests read the type from the row instead of asking the
            // host again.
            mWidgetPeer.insert(data);
        } else {
            type = data.getType();
        }

        return choseFactory(appWidgetId, data, type);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
