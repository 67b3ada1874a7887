/*
 * Drives the account screens in Robolectric tests. It clears MobileShopSession's static fields by
 * reflection, runs the manifest sync's work directly on the test thread, logs in against a local
 * ShopServer, and starts TickeosActivity from the intent a host activity recorded. The view
 * helpers walk the tree depth-first, children in index order, and return the first match, so each
 * run finds the same view. Clicks climb to the nearest ancestor with a click listener, as a tap on
 * a label reaches its row.
 */
package de.rendavia.mticket.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Test-only helpers of the account jobs (group D): session reset, host start, screen text. */
public final class AccountFlow {

    private AccountFlow() {
    }

    /** Forgets the session MobileShopSession keeps in static fields (they outlive a test's prefs). */
    public static void resetSession() {
        try {
            // Every name must be a declared field of MobileShopSession. A missing name makes
            // getDeclaredField throw, and the catch reports that as IllegalStateException. The
            // spelling "sConfirmedPuchase" must match the field exactly.
            for (String name : new String[] {"sAuthType", "sUsername", "sPassword", "sAuthorization", "sConfirmedPuchase",
                    "sTconnectAccessToken", "sTconnectUsername", "sTconnectFirstname", "sTconnectLastname"}) {
                Field field = MobileShopSession.class.getDeclaredField(name);
                field.setAccessible(true);
                // The receiver is null because the fields are static. Each listed field must be
                // reference-typed, since Field.set with null on a primitive throws
                // IllegalArgumentException, which this catch does not handle.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the manifest sync as Android would run the queued work (it stores the TConnect servers). */
    public static void syncManifest(Context context) {
        ManifestSyncService service = Robolectric.buildService(ManifestSyncService.class).create().get();
        try {
            // getDeclaredMethod does not search other classes, so the lookup must name
            // BaseHttpService, where onHandleWork is declared. invoke still dispatches virtually
            // to the service instance.
            Method work = BaseHttpService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(service, new Intent(context, ManifestSyncService.class).putExtra("force_complete_refresh", true));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a browser does with a page: the redirect target it is sent to (no following). */
    public static String redirectOf(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header of the first response is returned.
        // The result is null when that response has no such header.
        connection.setInstanceFollowRedirects(false);
        try {
            // The status is read only to send the request and receive the headers; its value is
            // ignored.
            connection.getResponseCode();
            return connection.getHeaderField("Location");
        } finally {
            // The connection is disconnected even when reading the response throws.
            connection.disconnect();
        }
    }

    /** A signed-in session as the login screen leaves it: the server's login answer stored by MobileShopSession.login. */
    public static void logIn(Context context, ShopServer server, String username, String password) throws IOException, InterruptedException {
        // setDoOutput makes HttpURLConnection send a POST. The body is the JSON of
        // LoginRequestBody, encoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + ShopServer.ROUTE + "login").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(GsonUtils.getGson().toJson(new LoginRequestBody(username, password)).getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException on an error status, so a rejected login fails the test
        // here rather than storing an empty session.
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        TickeosLibraryInternal.init(context);
        // the first start with a new host logs out the session it finds (the start's product sync): the login comes after it
        ServiceUtils.clearDataIfNecessary(context, ResourceUtils.getAppLanguageISO(context.getResources()).toString());
        // Waits until the pool is quiet and the main looper has run its tasks, so the logout that
        // the start began has landed before the login is stored.
        AccountMenuFlow.settle();
        MobileShopSession.login(context, username, GsonUtils.getGson().fromJson(body, LoginResponse.class).getAuthorizations(), true);
    }

    /** A host app's activity, as the one calling TickeosLibrary. */
    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the TickeosActivity the host was asked to start (startActivityForResult). */
    public static TickeosActivity follow(Activity host) {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(TickeosActivity.class, intent).setup().get();
    }

    public static Fragment fragment(TickeosActivity activity, String tag) {
        Fragment f = activity.getEosFragmentManager().getFragment(tag);
        // A fragment is returned only once its view exists. A tag whose fragment is registered but
        // not yet created yields null, which lets callers poll until the screen is really shown.
        return f != null && f.getView() != null ? f : null;
    }

    /** The first view of that type under a view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The starting view itself is tested first, so a view that already has the type is
        // returned as it is.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // Preorder, depth-first search: a match deep in the first child wins over a shallow
            // one in a later child.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text input of the layout field with that name (as the server named it) under a view. */
    public static EditText input(View view, String fieldName) {
        // Names are compared exactly. Once a field matches, the search stays inside it and returns
        // its first EditText, or null if it holds none.
        if (view instanceof LayoutFieldView && fieldName.equals(((LayoutFieldView) view).getModel().getName())) {
            return find(view, EditText.class);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i), fieldName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Types into the field as a user does: focus it, enter the text, leave it (the field takes its
     * value when it loses focus; Robolectric's Activity.getCurrentFocus() does not report the field,
     * so the screens' own "clear focus on save" can't do it).
     */
    public static void type(View form, String fieldName, String text) {
        // If no field has that name, input returns null and the next line throws a
        // NullPointerException.
        EditText input = input(form, fieldName);
        input.requestFocus();
        // The text is set between gaining and losing focus so that the focus-loss handling sees
        // the new value.
        input.setText(text);
        input.clearFocus();
    }

    /** Clicks the bottom navigation button of the activity (save, sign up, ...). */
    public static void clickNavigationButton(Activity activity) {
        activity.findViewById(R.id.tickeos_navigation_button).performClick();
    }

    /** Clicks the row (the nearest clickable view) that shows exactly this text. */
    public static void clickRow(View root, String text) {
        View view = textView(root, text);
        if (view == null) {
            // The message lists the visible texts, which shows what the screen offered instead.
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        // Needs an ancestor with a listener. Past the decor view, getParent is no longer a View,
        // so the cast fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static TextView textView(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so text inside a hidden
        // container is never matched. The match is on the exact whole string.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under a view, in order. */
    public static String texts(View view) {
        // Delegates so that every flow helper lists screen texts in the same format.
        return StartFlow.shownTexts(view);
    }

}
