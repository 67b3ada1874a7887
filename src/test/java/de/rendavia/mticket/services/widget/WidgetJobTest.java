/*
 * Drives the home-screen widgets under Robolectric's ShadowAppWidgetManager. Widgets are created
 * for a provider and layout, updated by the broadcasts the code sends, and their rows are taken
 * from AppWidgetListService's RemoteViewsFactory. Robolectric has no home screen, so show applies
 * a row as a collection child and inWidgetList puts it into the widget's ListView by reflection;
 * an item click then goes through the provider's click template. Jobs are recorded by the
 * scheduler shadow and run on demand, so product sync and widget updates happen in the order each
 * test sets.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.testutil.BackgroundJobs;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 38: home-screen widgets updated by the broadcasts the code sends, rows and item clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobs.RecordingJobScheduler.class)
public class WidgetJobTest extends ShopTestCase {

    /**
     * Shadow of the app's AppWidgetManager, fetched again in each setUp; it creates widgets and
     * returns the views built for them.
     */
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        BackgroundJobs.reset();
        mWidgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private void syncProducts() {
        TickeosLibrary.syncProducts(app, true);
        // The queued manifest sync is run so that the products are in the database before any
        // widget asks for them.
        BackgroundJobs.runQueued(ManifestSyncService.class);
    }

    /** The list the home screen asks AppWidgetListService for, as the widget's remote adapter names it. */
    private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
        // Built as the widget's remote adapter names it: the service class, the widget id extra,
        // and a data URI holding the id so that each widget's intent is distinct.
        Intent adapter = new Intent().setClassName(app, AppWidgetListService.class.getName())
                .putExtra(AppWidgetListService.EXTRA_WIDGET_ID, widgetId)
                .setData(Uri.parse("content://tickeos.de/widget/" + widgetId));
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(AppWidgetListService.class).create().get().onGetViewFactory(adapter);
        factory.onCreate();
        // onDataSetChanged loads the rows; getCount and getViewAt reflect the data only after it.
        factory.onDataSetChanged();
        return factory;
    }

    /** Shows a row as the home screen's list does: marked as a collection item, so its fill-in intent is kept. */
    private static View show(RemoteViews row, FrameLayout parent) throws ReflectiveOperationException {
        // addFlags and FLAG_WIDGET_IS_COLLECTION_CHILD are reached by reflection because the
        // public SDK does not expose them.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(row,
                RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
        return row.apply(parent.getContext(), parent);
    }

    /** Puts the row into the widget's list, as the home screen shows it there under the provider's click template. */
    private ListView inWidgetList(int widgetId, View row) throws ReflectiveOperationException {
        ListView list = mWidgets.getViewFor(widgetId).findViewById(R.id.tickeos_listview);
        // addViewInLayout is protected on ViewGroup, hence setAccessible; it adds the row at
        // position 0 with width -1 (MATCH_PARENT) and height -2 (WRAP_CONTENT) without asking for
        // a new layout.
        Method addViewInLayout = ViewGroup.class.getDeclaredMethod("addViewInLayout", View.class, int.class,
                ViewGroup.LayoutParams.class);
        addViewInLayout.setAccessible(true);
        addViewInLayout.invoke(list, row, 0, new ViewGroup.LayoutParams(-1, -2));
        return list;
    }

    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first: returns the first TextView's text found, or null when the subtree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void productsWidgetListsTopSellersAndOpensTheProduct() throws Exception {
        licensed("mobileShop.ProductsAppWidget");
        syncProducts();
        // A new widget with the library's widget layout; the update broadcast below fills its
        // list.
        int widgetId = mWidgets.createWidget(ProductsAppWidgetProvider.class, R.layout.tickeos_widget);

        // the reload button's broadcast
        app.sendBroadcast(new Intent(app, ProductsAppWidgetProvider.class).setAction(ProductsAppWidgetProvider.ACTION_UPDATE_WIDGET));
        // The reload broadcast queues the update job; the loop polls until at least one has run.
        waitFor(() -> BackgroundJobs.runQueued(ProductsWidgetUpdateService.class) > 0);
        // The update stores two items, read in their position order.
        waitFor(() -> new AppWidgetItemPeer(app).queryAll(null, true, "position").size() == 2);

        RemoteViewsService.RemoteViewsFactory factory = rows(widgetId);
        assertEquals(2, factory.getCount());
        // Index 1 is the second item, "Day ticket".
        View row = show(factory.getViewAt(1), new FrameLayout(app));
        assertEquals("Day ticket", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        // Position 1 and id 1 name the second row; the list's click template merged with the row's
        // fill-in intent starts the activity.
        inWidgetList(widgetId, row).performItemClick(row, 1, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TickeosActivity.class.getName(), started.getComponent().getClassName());
        // The data bundle's product identifier must contain id 2, the product of the clicked row.
        assertTrue(started.getBundleExtra("de.rendavia.mticket.TickeosLibrary.DATA").getString("product_identifier")
                .contains("\"id\":2"));
    }

    @Test
    public void ticketsWidgetOffersLoginWhenLoggedOut() throws Exception {
        licensed("mobileShop.TicketsAppWidget");
        int widgetId = mWidgets.createWidget(TicketsAppWidgetProvider.class, R.layout.tickeos_widget);

        RemoteViewsService.RemoteViewsFactory factory = rows(widgetId);
        // Logged out, the list has a single row that offers the login.
        assertEquals(1, factory.getCount());
        View row = show(factory.getViewAt(0), new FrameLayout(app));
        inWidgetList(widgetId, row);
        // Clicking the row's content must start TickeosActivity.
        row.findViewById(R.id.tv_content).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TickeosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAWidgetLicenceTheEmptyWidgetIsShown() throws Exception {
        licensed();
        int widgetId = mWidgets.createWidget(TicketsAppWidgetProvider.class, R.layout.tickeos_widget);
        View shown = mWidgets.getViewFor(widgetId);
        // Without a widget licence the widget has no list at all, and its first text is the
        // not-available message.
        assertEquals(null, shown.findViewById(R.id.tickeos_listview));
        assertEquals("This widget is not available for the current service.", firstText(shown));
    }

    @Test
    public void languageChangeClearsProductsAndSyncsThemAgain() {
        licensed("mobileShop.ProductsAppWidget");
        syncProducts();
        mWidgets.createWidget(ProductsAppWidgetProvider.class, R.layout.tickeos_widget);
        // The sync stored five products before the language change.
        assertEquals(5, new ProductPeer(DatabaseProvider.getInstance(app)).queryAll().size());

        // The locale change is sent straight to the provider.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setClass(app, ProductsAppWidgetProvider.class));
        // Once the new sync is queued the products must already be gone, which the next assertion
        // checks.
        waitFor(() -> !BackgroundJobs.queued(ManifestSyncService.class).isEmpty());
        assertTrue(new ProductPeer(DatabaseProvider.getInstance(app)).queryAll().isEmpty());
        BackgroundJobs.runQueued(ManifestSyncService.class);
        // Running the queued sync brings back all five products.
        assertEquals(5, new ProductPeer(DatabaseProvider.getInstance(app)).queryAll().size());
    }
}
