/*
 * Shared base for the products and tickets home-screen widgets. It builds each widget's
 * RemoteViews, stores per-widget size and type through AppWidgetPeer, and dispatches broadcasts.
 * Subclasses supply the type, the reload PendingIntent and the item-click handling; onCreateViews
 * connects the list to AppWidgetListService and sets a click template that sends broadcasts back
 * to the subclass. The host callbacks for update, options change, delete and restore keep the
 * appwidget table in step with the host. A static listener registered by init refreshes the
 * widgets on login, purchase, ticket download and backend events.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.tickeos.mobile.android.R;

import java.util.List;

public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "BaseAppWidgetProvider";

    /**
     * Width in dp below which a widget counts as narrow: the reload label is blanked, and crossing
     * this width in either direction rebuilds the layout.
     */
    public static final int WIDTH_MEDIUM_DP = 250;

    /**
     * Written to the type column; AppWidgetListService uses it to choose a factory.
     */
    public static final int TYPE_TICKETS = 1;
    public static final int TYPE_PRODUCTS = 2;

    public static final int PI_BASE = -531628032;
    public static final int PI_LIST = PI_BASE + 196608;
    public static final int PI_UPDATE = PI_BASE + 65536;
    public static final int PI_BTN_RELOAD = PI_BASE + 131072;

    /**
     * Action set on the list's click template; onReceive routes it to onItemClick.
     */
    public static final String ACTION_LIST_ITEM_CLICK = "ACTION_WIDGET_LIST_ITEM_CLICK";

    /**
     * Created lazily for each provider instance by getAppWidgetPeer.
     */
    private AppWidgetPeer mAppWidgetPeer;

    /**
     * A single object that receives all library and backend events registered in init. It keeps
     * the context passed to init for its later widget updates.
     */
    private static final class WidgetEventListener implements
            TickeosLibraryLoginEventListener,
            TickeosLibraryProductSyncEventListener, TickeosLibraryPurchaseEventListener,
            TickeosLibraryTicketSyncEventListener2, TickeosLibraryTicketDownloadEventListener,
            BackendChangeTask.BackendChangeEventListener {

        private Context mContext;

        /**
         * Backend key seen by the previous checkBackend call; null until the first call.
         */
        private String mLastBackendKey = null;

        public WidgetEventListener(Context context) {
            mContext = context;
        }

        /**
         * Refreshes both widget kinds only when the active backend differs from the last one seen,
         * and the first call only records the key. For example, with keys "a" then "b", the first
         * call updates nothing, the second updates both kinds, and the stored key becomes "b".
         */
        private void checkBackend() {
            String activeBackendKey = BackendManager.getActiveBackend().getKey();

            if (mLastBackendKey != null && !mLastBackendKey.equals(activeBackendKey)) {
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

                {
                    final ProductsAppWidgetProvider provider = new ProductsAppWidgetProvider();
                    final int[] appWidgetIds = getWidgetIds(mContext, ProductsAppWidgetProvider.class);

                    // A null id array is skipped.
                    if (appWidgetIds != null) {
                        provider.update(mContext, appWidgetManager, appWidgetIds);
                    }
                }

                {
                    final TicketsAppWidgetProvider provider = new TicketsAppWidgetProvider();
                    final int[] appWidgetIds = getWidgetIds(mContext, TicketsAppWidgetProvider.class);

                    if (appWidgetIds != null) {
                        provider.update(mContext, appWidgetManager, appWidgetIds);
                    }
                }
            }
            mLastBackendKey = activeBackendKey;
        }

        @Override
        public void onPurchaseFinished(boolean purchaseSuccessful, boolean ticketsDownloaded) {
            // Only a successful purchase changes the user's tickets, so nothing else triggers a
            // ticket refresh.
            if (purchaseSuccessful) {
                TicketsAppWidgetProvider.updateTickets(mContext);
            }
        }

        @Override
        public void onUserLoggedIn() {
            // Login and logout both refresh the tickets and then check whether the backend has
            // switched.
            TicketsAppWidgetProvider.updateTickets(mContext);
            checkBackend();
        }

        @Override
        public void onUserLoggedOut() {
            TicketsAppWidgetProvider.updateTickets(mContext);
            checkBackend();
        }

        @Override
        public void onTicketDownloadFinished(String ticketId) {
            TicketsAppWidgetProvider.updateTickets(mContext);
        }

        @Override
        public void onProductSyncFinished() {
        }

        @Override
        public void onBackendChanged(String oldBackendKey, String newBackendKey) {
            // After a backend change, the product widgets are reloaded.
            ProductsAppWidgetProvider.updateProducts(mContext);
        }

        @Override
        public void onProductSyncFailed(int errorCode) {
            checkBackend();
        }

        @Override
        public void onPurchaseInterrupted() {
            checkBackend();
        }

        @Override
        public void onTicketMetaDownloadFinished(List<String> orderNumbers) {
            TicketsAppWidgetProvider.updateTickets(mContext);
        }

        @Override
        public void onTicketDownloadStarted(String ticketId) {
        }

        @Override
        public void onTicketDownloadFailed(String ticketId, int errorCode) {
        }

        @Override
        public void onTicketSyncFinished(boolean changed) {
        }

        @Override
        public void onTicketSyncFailed(HttpResponseStatus httpResponseStatus) {
        }

        @Override
        public void onTicketMetaDownloadStarted(int count) {
        }

        @Override
        public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> orderNumbers) {
        }

        @Override
        public void onTicketMetaDownloadStopped() {
        }

        @Override
        public void onAllTicketDownloadsFinished() {
        }

        @Override
        public void onBackendChangeProgressUpdate(int percent) {
        }
    }

    /**
     * Registers one new listener with each event source; the given context is kept for as long as
     * the listener lives.
     */
    public static void init(Context context) {
        WidgetEventListener eventListener = new WidgetEventListener(context);

        TickeosLibraryInternal.addLoginEventListener(eventListener);
        TickeosLibraryInternal.addProductSyncEventListener(eventListener);
        TickeosLibraryInternal.addPurchaseEventListener(eventListener);
        TickeosLibraryInternal.addTicketSyncEventListener(eventListener);
        TickeosLibraryInternal.addTicketDownloadEventListener(eventListener);
        BackendChangeTask.addBackendChangeEventListener(eventListener);
    }

    /**
     * Returns the ids of all widgets the host has bound to the given provider class.
     */
    protected static int[] getWidgetIds(Context context, Class<? extends BaseAppWidgetProvider> clazz) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widget = new ComponentName(context, clazz);

        return appWidgetManager.getAppWidgetIds(widget);
    }

    @NonNull
    private AppWidgetPeer getAppWidgetPeer(Context context) {
        // Created with the context of the first call and reused afterwards.
        if (mAppWidgetPeer == null) {
            mAppWidgetPeer = new AppWidgetPeer(context);
        }

        return mAppWidgetPeer;
    }

    /**
     * Marks the list data as stale so the host queries the factories again; nothing is sent when
     * there are no ids.
     */
    public static void refreshList(AppWidgetManager appWidgetManager, int[] widgetIds) {
        if (widgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.tickeos_listview);
        }
    }

    public static void refreshList(Context context, Class<? extends BaseAppWidgetProvider> clazz) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        refreshList(appWidgetManager, getWidgetIds(context, clazz));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Reads the host's max width and max height options; -1 means the option is absent.
        int newMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
        int newMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);

        // Acts only when both values are present.
        if (newMinWidth != -1 && newMinHeight != -1) {
            final AppWidgetPeer peer = getAppWidgetPeer(context);
            AppWidgetData data = peer.queryById(appWidgetId);
            int oldMinWidth = -1;
            int oldMinHeight = -1;

            // Exits early when a row exists and both width and height are unchanged. The old
            // height is read only when the widths match; otherwise it stays -1.
            if (data != null) {
                oldMinWidth = data.getWidth();

                if (newMinWidth == oldMinWidth) {
                    oldMinHeight = data.getHeight();

                    if (newMinHeight == oldMinHeight) {
                        return;
                    }
                }
            }

            // With no row, one is created with the new size and the subclass type. An existing row
            // gets the new size and is written back through insert as well.
            if (data == null) {
                data = new AppWidgetData(
                        appWidgetId,
                        newMinWidth,
                        newMinHeight,
                        getType()
                );
                peer.insert(data);
            } else {
                data.setWidth(newMinWidth);
                data.setHeight(newMinHeight);
                peer.insert(data);
            }

            // An unknown old width (-1) always counts as crossing. Otherwise the result is true
            // when exactly one of the two widths is below WIDTH_MEDIUM_DP; for example, 200 to 300
            // crosses, but 260 to 300 does not.
            final boolean isCrossingThreshold = oldMinWidth < 0
                    ? true
                    : oldMinWidth < WIDTH_MEDIUM_DP != newMinWidth < WIDTH_MEDIUM_DP;

            // The whole layout is rebuilt because the reload label depends on the width.
            if (isCrossingThreshold) {
                RemoteViews views = createViews(context, data);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

            // Separately from the layout rebuild, the list data is refreshed when the size check
            // reports a change.
            if (isSizeChangeRefreshNeeded(newMinWidth, newMinHeight, oldMinWidth, oldMinHeight)) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.tickeos_listview);
            }
        }
    }

    /**
     * The base version compares only the size modes of the two widths and ignores the heights;
     * subclasses may override it.
     */
    protected boolean isSizeChangeRefreshNeeded(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        return BaseRemoteViewsFactory.getSizeMode(newWidth) != BaseRemoteViewsFactory.getSizeMode(oldWidth);
    }

    protected abstract void onItemClick(Context context, Intent intent);

    @NonNull
    protected abstract PendingIntent createPendingIntentForBroadcast(Context context);

    public abstract int getType();

    /**
     * Builds the layout with the remote list adapter, the item-click template, the reload label
     * and the reload button.
     */
    protected RemoteViews onCreateViews(Context context, AppWidgetData data) {
        final int appWidgetId = data.getWidgetId();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tickeos_widget);

        {
            final Intent service = new Intent();
            service.setClassName(context, "de.rendavia.mticket.services.widget.AppWidgetListService");
            service.putExtra(AppWidgetListService.EXTRA_WIDGET_ID, appWidgetId);
            // A data URI unique to each widget keeps the service intents distinct, because
            // Intent.filterEquals ignores extras; without it, all widgets' intents would compare
            // equal and could share one factory.
            service.setData(Uri.parse("content://tickeos.de/widget/" + appWidgetId));
            views.setRemoteAdapter(R.id.tickeos_listview, service);
            views.setEmptyView(R.id.tickeos_listview, R.id.tickeos_tv_empty);
        }

        {
            final Intent intent = new Intent(context, getClass());
            intent.setAction(ACTION_LIST_ITEM_CLICK);
            // The request code combines PI_LIST with the widget type. FLAG_UPDATE_CURRENT replaces
            // the extras of an existing matching PendingIntent, and FLAG_MUTABLE lets each list
            // item's fill-in intent be merged on click.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    PI_LIST | getType(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | Intent.FILL_IN_DATA
            );
            views.setPendingIntentTemplate(R.id.tickeos_listview, pendingIntent);
        }

        final int minWidth = data.getWidth();

        // Only a known narrow width (0 or more and below 250) blanks the label. For example, width
        // 180 shows no text, while -1 or 300 shows the reload text.
        if (minWidth >= 0 && minWidth < WIDTH_MEDIUM_DP) {
            views.setTextViewText(R.id.tickeos_tv_reload, "");
        } else {
            views.setTextViewText(R.id.tickeos_tv_reload, context.getText(R.string.tickeos_widget_reload));
        }

        views.setOnClickPendingIntent(R.id.tickeos_reload, createPendingIntentForBroadcast(context));

        return views;
    }

    public final RemoteViews createViews(Context context, AppWidgetData data) {
        // When the backend offers neither widget kind, a placeholder layout is returned for every
        // subclass.
        if (!BackendManager.getActiveBackend().hasFeatureProductsAppWidget()
                && !BackendManager.getActiveBackend().hasFeatureTicketsAppWidget()) {
            return new RemoteViews(context.getPackageName(), R.layout.tickeos_widget_empty);
        }

        return onCreateViews(context, data);
    }

    /**
     * For each id, this makes sure a row exists (with unknown size -1, -1) and then pushes fresh
     * views. It is called from onUpdate and from checkBackend on a new provider instance.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final AppWidgetPeer peer = getAppWidgetPeer(context);

        for (int appWidgetId : appWidgetIds) {
            AppWidgetData data = peer.queryById(appWidgetId);

            if (data == null) {
                final AppWidgetData item = new AppWidgetData(
                        appWidgetId,
                        -1,
                        -1,
                        getType()
                );
                data = item;
                peer.insert(item);
            }

            final RemoteViews views = createViews(context, data);
            appWidgetManager.updateAppWidget(data.getWidgetId(), views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Rows of the removed widgets are deleted after the base handling.
        getAppWidgetPeer(context).deleteByIds(appWidgetIds, false);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Deletes every row whose id is not in newWidgetIds, so rows stored under the old ids are
        // dropped; an empty newWidgetIds deletes nothing.
        getAppWidgetPeer(context).deleteByIds(newWidgetIds, true);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The library is initialized first, since the branches below call into it.
        TickeosLibraryInternal.init(context);

        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // On boot, the stored widget update uptime is removed before both widget kinds reload.
            SharedPrefs.removeValue(context, MobileShopPrefKey.WIDGET_UPDATE_UPTIME);

            ProductsAppWidgetProvider.updateProducts(context);
            TicketsAppWidgetProvider.updateTickets(context);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // On a locale change, cached tickets or products are cleared and synced again only
            // when widgets of that kind exist.
            final int[] appWidgetIdsTickets = getWidgetIds(context, TicketsAppWidgetProvider.class);

            if (appWidgetIdsTickets.length > 0) {
                ServiceUtils.clearTickets(context);
                TickeosLibraryInternal.syncTickets(context, true, true, false);
            }

            final int[] appWidgetIdsProducts = getWidgetIds(context, ProductsAppWidgetProvider.class);

            if (appWidgetIdsProducts.length > 0) {
                ServiceUtils.clearProducts(context);
                TickeosLibraryInternal.syncProducts(context, true, false);
            }
        } else if (ProductsAppWidgetProvider.ACTION_UPDATE_WIDGET.equals(action)) {
            ProductsAppWidgetProvider.updateProducts(context);
        } else if (TicketsAppWidgetProvider.ACTION_RELOAD_TICKETS.equals(intent.getAction())) {
            TicketsAppWidgetProvider.updateTickets(context);
        } else if (ACTION_LIST_ITEM_CLICK.equals(action)) {
            onItemClick(context, intent);
        }

        // Called last so that AppWidgetProvider still dispatches the standard widget actions, such
        // as update and delete, to the callbacks above.
        super.onReceive(context, intent);
    }

}
