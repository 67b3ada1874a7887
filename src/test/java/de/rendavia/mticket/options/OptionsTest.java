/*
 * Drives the info and services menus of TickeosActivity under Robolectric against the shop server
 * of ShopTestCase. backend installs a backend description that names the option files and grants
 * licences. startAndOpen launches the activity, waits for the ticket list, clicks a menu item and
 * waits until the target fragment has a view. shown, row and invocationPage then read the screen
 * and find what to click. The tests check which rows each menu lists, that rows start a browser
 * intent or open fragments, and that a long press on the footer leads through app info and the
 * invocation log to a share intent.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.debug.invocation.InvocationFragment;
import de.rendavia.mticket.peer.invocation.InvocationPeer;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;
import de.rendavia.mticket.testutil.TestBackend;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Jobs 4 and 42: the info and services menus from their option files, and the debug screens behind them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends ShopTestCase {

    private TickeosActivity startAndOpen(int menuItem, String fragmentTag) {
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // The menu item is clicked only once the start screen's pager fragment exists, so the
        // click is made on a started screen rather than one still being built.
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        shadowOf(activity).clickMenuItem(menuItem);
        // The fragment and its view are both waited for, because callers search the window's view
        // tree straight after this returns.
        waitFor(() -> activity.getEosFragmentManager().getFragment(fragmentTag) != null
                && activity.getEosFragmentManager().getFragment(fragmentTag).getView() != null);
        return activity;
    }

    private static String shown(TickeosActivity activity) {
        // The assertions match this text against labels in brackets such as [Imprint], in the
        // order the rows appear on screen.
        return StartFlow.shownTexts(activity.getWindow().getDecorView());
    }

    /** The clickable row that shows the text. */
    private static View row(View view, String text) {
        // Depth-first search: the first TextView whose text equals the given string exactly is
        // taken, so a duplicate label further down is never reached.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            // Climbs from the label to the nearest ancestor with a click listener, which is the
            // row a user would tap; the label itself usually has none.
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means nothing in this subtree shows the text; at the top level the caller's
        // performClick would then throw.
        return null;
    }

    /** A backend as the licence files have it, naming its option files, with the given licences. */
    private void backend(String infoOptions, String... licences) {
        // TestBackend.json gives the backend for the running server's port with the default client
        // name and API key; it is parsed so that two properties can be added before it is
        // installed.
        JsonObject backend = JsonParser.parseString(TestBackend.json(server.port(), ShopServer.DEFAULT_CLIENT_NAME,
                ShopServer.DEFAULT_API_KEY, licences)).getAsJsonObject();
        backend.addProperty("serviceOptionsFilename", "service_options");
        // A null name is stored as JSON null, which leaves the info menu on its default file in
        // the first test.
        backend.addProperty("infoOptionsFilename", infoOptions);
        TestBackend.install(app, backend.toString());
    }

    private static View invocationPage(TickeosActivity activity) {
        // Returns the view of the first InvocationFragment the manager holds, or null until one
        // has been added, which is what the waitFor below polls on.
        for (Fragment fragment : activity.getEosFragmentManager().getFragments()) {
            if (fragment instanceof InvocationFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void theInfoAndServicesMenusListTheirFilesAndTheItemsDoTheirActions() {
        // No own info file and only the native login licence, so the default info items and the
        // login row of the services menu are expected.
        backend(null, "mobileShop.NativeLogin");
        TickeosActivity activity = startAndOpen(R.id.tickeos_main_menu_info, "InfoOptionFragment");
        String shown = shown(activity);
        assertTrue(shown, shown.contains("[Information] [Imprint] [Privacy policy]"));
        assertTrue(shown, shown.contains("[Contact support]") && shown.contains("[Rate the app]"));

        // The privacy policy row must hand a web address to another app through ACTION_VIEW rather
        // than open a screen of its own.
        row(activity.getWindow().getDecorView(), "Privacy policy").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/privacy", browser.getDataString());
        row(activity.getWindow().getDecorView(), "Imprint").performClick();
        // The imprint row, unlike the privacy policy, opens a fragment inside the app.
        waitFor(() -> activity.getEosFragmentManager().getFragment("ViewInformationFragment") != null);

        // A second activity is started for the services menu, so the assertions read its own
        // window, not the info screen's.
        TickeosActivity services = startAndOpen(R.id.tickeos_main_menu_services, "ServiceOptionFragment");
        assertTrue(shown(services).contains("[Log in]"));
        // personal data needs a signed-in customer
        assertFalse(shown(services).contains("[Personal data]"));
        row(services.getWindow().getDecorView(), "Log in").performClick();
        waitFor(() -> services.getEosFragmentManager().getFragment("LoginFragment") != null);
    }

    @Test
    public void aBackendsOwnInfoFileShowsOnlyTheItemsOfItsLicences() {
        // The info menu is pointed at the service option file; with only the season ticket
        // licence, items that need other licences, such as Log in and Use location, must be left
        // out.
        backend("service_options", "mobileShop.SeasonTicketManagement");

        TickeosActivity activity = startAndOpen(R.id.tickeos_main_menu_info, "InfoOptionFragment");

        String shown = shown(activity);
        assertTrue(shown, shown.contains("[Imprint]") && shown.contains("[Season tickets]"));
        assertFalse(shown, shown.contains("[Log in]"));
        assertFalse(shown, shown.contains("[Use location]"));
    }

    @Test
    public void aLongPressOnTheFooterShowsAppInfoAndTheInvocationLogToShare() {
        // The tracking licence makes syncProducts record an invocation, so the log has at least
        // one entry before the info screen opens.
        licensed("mobileShop.Tracking");
        InvocationPeer invocations = new InvocationPeer(app, DatabaseProvider.getInstance(app));
        TickeosLibrary.syncProducts(app, true);
        // The sync runs in the background; the test waits for its invocation row before the log is
        // shown.
        waitFor(() -> !invocations.queryAll(null, true, "time desc").isEmpty());
        TickeosActivity activity = startAndOpen(R.id.tickeos_main_menu_info, "InfoOptionFragment");

        activity.findViewById(R.id.tickeos_listview_footer).performLongClick();
        // the pager makes its pages when it is laid out, at the next frame
        waitFor(() -> {
            // Each poll moves time forward by 20 so that the pager gets its next frame and builds
            // its pages.
            StartFlow.letTimePass(20);
            return shown(activity).contains("Licenses:") && shown(activity).contains("[Method: syncProducts]");
        });
        String shown = shown(activity);
        // The app info page must list the granted licence and the backend key.
        assertTrue(shown, shown.contains("mobileShop.Tracking") && shown.contains(TestBackend.KEY));
        assertTrue(shown, shown.contains("[Method: syncProducts]"));

        ListView log = activity.findViewById(R.id.listview);
        // Clicking the first log row opens an InvocationFragment with that call's details.
        log.performItemClick(log.getChildAt(0), 0, 0);
        waitFor(() -> invocationPage(activity) != null);
        View page = invocationPage(activity);
        page.findViewById(R.id.btn_send).performClick();
        // The send button starts a chooser; the ACTION_SEND intent it wraps sits in EXTRA_INTENT
        // and carries the log text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("syncProducts"));
    }
}
