/*
 * Checks two ways into TickeosActivity. In the first, a plain host activity calls
 * TickeosLibrary.showInfoScreen. The test takes the intent the host started for a result, builds
 * TickeosActivity from it and checks that the info screen is the only root. In the second, a
 * fragment is registered for a browser round trip under a generated URI pair. The cancel URI is
 * then delivered through newIntent, and the test checks that the fragment's onActivityResult
 * received the request code, a cancel result and the stored extras.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.StartFlow;

/** Job 1: intents of the library API open their screen; browser re-entries go back to their fragment. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenIntentTest extends ShopTestCase {

    @Test
    public void theHostsShowInfoScreenIntentOpensTheInfoScreen() {
        licensed("mobileShop.Dashboard");
        // A bare Activity plays the host app. Its shadow records the intents it starts instead of
        // launching them.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // showInfoScreen returns the request code it used to start the activity for a result. The
        // test expects the library's fixed LIBRARY_REQUEST_CODE.
        assertEquals(TickeosLibrary.LIBRARY_REQUEST_CODE, TickeosLibrary.showInfoScreen(host, true));

        // This returns null if nothing was started for a result, so a missing start fails here
        // with NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(TickeosActivity.class.getName(), started.intent.getComponent().getClassName());
        // The recorded intent is launched by hand so that the library's side of the request runs.
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class, started.intent).setup().get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("InfoOptionFragment") != null);
        String shown = StartFlow.shownTexts(activity.getWindow().getDecorView());
        // The assertion message is the whole shown text, so a failure prints what the screen did
        // show.
        assertTrue(shown, shown.contains("[Imprint]") && shown.contains("[Contact support]"));
        // the info screen was asked for as the root: the dashboard is not put underneath
        assertNull(activity.getEosFragmentManager().getFragment("DashboardFragment"));
    }

    @Test
    public void aBrowserReEntryGoesBackToTheFragmentThatRegisteredIt() throws Exception {
        licensed();
        // The controller is kept so that a later newIntent reaches this same activity instance.
        ActivityController<TickeosActivity> controller = Robolectric.buildActivity(TickeosActivity.class).setup();
        TickeosActivity activity = controller.get();
        waitFor(() -> activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
        // The fragment is never attached to the activity. The test only needs the object that
        // putBrowserData holds and reports back to.
        ResultFragment waiting = new ResultFragment();
        // A pair holds a done URI and a cancel URI for one round trip. The data is stored under
        // the done URI, and the test shows that the cancel URI still reaches that entry.
        BrowserUris.UriPair pair = activity.generateUriPair();
        Bundle extras = new Bundle();
        extras.putString("order", "A-1");
        // The request code 77 and the extras are exactly what the waiting fragment must receive
        // back.
        activity.putBrowserData(pair.getDoneUri(), waiting, 77, extras);

        // the browser resolves the intent: URI as Android does and starts the app with it
        controller.newIntent(Intent.parseUri(pair.getCancelUri().toString(), Intent.URI_INTENT_SCHEME));

        assertEquals(77, waiting.requestCode);
        // Returning through the cancel URI, rather than the done URI, maps to RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, waiting.resultCode);
        // The extras given to putBrowserData come back as a Bundle under EXTRA_DATA in the result
        // intent.
        assertEquals("A-1", ((Bundle) waiting.data.getParcelableExtra(TickeosActivity.EXTRA_DATA)).getString("order"));
        // a re-entry shows no other screen
        assertTrue(activity.getEosFragmentManager().getFragment("TicketListPagerFragment") != null);
    }

    /** The fragment a browser round trip reports back to. */
    public static class ResultFragment extends Fragment {
        /**
         * These hold the last values passed to onActivityResult. They stay 0 and null until it is
         * called.
         */
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
