/*
 * Brings a test to the account menu. It logs in through the app's own LoginRequest once background
 * work has calmed, starts TickeosActivity as a host would, opens the services screen through the
 * options menu, and taps rows by their text. settle is the shared wait that AccountFlow.logIn uses
 * as well, so both login paths come after the logout that the first start with a new host begins.
 */
package de.rendavia.mticket.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.tickeos.mobile.android.R;

import java.util.concurrent.ThreadPoolExecutor;

/** Test-only helpers of the account jobs (group D): log in as the app does, open the services menu. */
public final class AccountMenuFlow {

    private AccountMenuFlow() {
    }

    /** The app's own login: LoginRequest to the shop, then the session keeps the authorization. */
    public static void login(Context context, String username, String password) throws Exception {
        // Settling first puts the request and the session write after any pending logout.
        // Otherwise that logout would clear this login.
        settle();
        // execute runs the request on the calling thread. Any failure propagates out of login and
        // fails the test.
        LoginResponse response = LoginRequest.create(context, new LoginRequestBody(username, password)).execute();
        MobileShopSession.login(context, username, response.getAuthorizations(), true);
    }

    /**
     * Lets the app's background tasks finish, among them the logout of the empty session that the first
     * start with a new host begins; a login made before it lands would be undone.
     */
    static void settle() throws InterruptedException {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor, which provides the
        // active count and the queue checked below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quietRounds = 0;
        // Returns after five quiet checks in a row, 20 ms apart. A busy check resets the count:
        // busy, quiet, quiet, busy, then five quiet means nine rounds. After 10 s it returns
        // silently with no error.
        while (quietRounds < 5 && System.currentTimeMillis() < end) {
            // The looper is idled each round so that results posted back from background tasks run
            // and can start follow-up tasks before quiet is judged.
            shadowOf(Looper.getMainLooper()).idle();
            quietRounds = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quietRounds + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Starts the shop as a host app does: TickeosActivity with no extras (its root screen). */
    public static TickeosActivity start() {
        return Robolectric.buildActivity(TickeosActivity.class).setup().get();
    }

    /** Picks "services" from the activity's options menu. */
    public static TickeosActivity openServices(TickeosActivity activity) {
        // A RoboMenuItem with the services id stands in for the selection without inflating the
        // menu. Idling the looper then runs the screen change it posted.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.tickeos_main_menu_services));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** The first visible view (below root) whose text is the given text, or null. */
    public static View findText(View root, CharSequence text) {
        // Same matching as AccountFlow.textView, but takes a CharSequence and compares its string
        // content.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the services-menu row showing this text (the row, as a finger would). */
    public static void clickOption(TickeosActivity activity, CharSequence text) {
        View label = findText(activity.getWindow().getDecorView(), text);
        if (label == null) {
            throw new AssertionError("no option row \"" + text + "\" shown");
        }
        tap(label);
    }

    /** Clicks the nearest view at or above this one that listens to clicks, as a finger on it would. */
    public static void tap(View view) {
        View row = view;
        // The climb needs a listening ancestor; past the decor view, getParent is not a View and
        // the cast fails.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }
}
