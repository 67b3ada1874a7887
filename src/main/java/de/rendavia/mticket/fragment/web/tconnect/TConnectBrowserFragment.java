/*
 * Shows a TConnect server's authorization page in a WebView. When the browser reaches the server's
 * done URL, it pulls the request code out of that URL's query and exchanges it through
 * TConnectHandler. On success it delivers the server id, request code and any error values as a
 * RESULT_OK intent. The server travels in the fragment arguments under KEY_SERVER and is read back
 * in onCreate, which must run before getWebViewClient uses it. Cancellation, registration-done and
 * the client's own close callback each pop one back-stack entry, while back presses and finished
 * authorizations use closeOrGoBack, which finishes the whole activity once nothing is left to pop.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.login.connect.TConnectAuthorizeResult;
import de.rendavia.mticket.fragment.login.connect.TConnectHandler;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionWebViewClient;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;

import java.net.URI;
import java.util.Objects;

public class TConnectBrowserFragment extends BaseWebFragment implements BrowserInteractionWebViewClient.OnBrowserInteractionFinishedListener {
    public static final String TAG = "TConnectBrowserFragment";

    /**
     * The server.<br>
     * Parcelable of class {@link TConnectServer}
     */
    private static final String KEY_SERVER = TConnectBrowserFragment.class.getCanonicalName() + ".SERVER";

    /**
     * The id of the requested server.<br>
     * {@link String}
     */
    public static final String KEY_SERVER_ID = TConnectBrowserFragment.class.getCanonicalName() + ".SERVER_ID";

    /**
     * The request code.<br>
     * {@link String}
     */
    public static final String KEY_REQUEST_CODE = TConnectBrowserFragment.class.getCanonicalName() + ".REQUEST_CODE";

    /**
     * An additional error (if any).<br>
     * {@link String}
     */
    public static final String KEY_ERROR = TConnectBrowserFragment.class.getCanonicalName() + ".ERROR";

    /**
     * An additional error message (if any).<br>
     * {@link String}
     */
    public static final String KEY_ERROR_MESSAGE = TConnectBrowserFragment.class.getCanonicalName() + ".ERROR_MESSAGE";

    /**
     * The TConnect server information
     */
    private TConnectServer mServer;
    /**
     * Created on first demand in getWebViewClient and reused for every later call.
     */
    private BrowserInteractionWebViewClient mWebViewClient;

    /**
     * Instantiates a new instance of this fragment.
     *
     * @param server     The server
     * @param title      A title
     */
    public TConnectBrowserFragment(TConnectServer server, String title) {
        // The server's auth URI is the page handed to the base fragment; the server object itself
        // is stored through initArguments so onCreate can read it back.
        super(server.getAuthUri(), title);
        initArguments().putParcelable(KEY_SERVER, server);
    }

    /**
     * Used when the framework re-creates the fragment; mServer then comes only from the saved
     * arguments in onCreate.
     */
    public TConnectBrowserFragment() {
    }

    /**
     * With an empty back stack the activity is finished, but only while this fragment is visible;
     * an invisible fragment with nothing to pop does nothing. Otherwise exactly one entry is
     * popped.
     */
    public void closeOrGoBack() {
        if(getEosFragmentManager().getBackStackEntryCount() == 0) {
            if(isVisible()) {
                Objects.requireNonNull(getActivity()).finish();
            }
        } else {
            popBackStackEntry();
        }
    }

    private void popBackStackEntry() {
        getEosFragmentManager().popBackStack();
    }

    @Override
    protected WebViewClient getWebViewClient() {
        if(mWebViewClient == null) {
            // Done and registration-done URIs come from the server, this fragment receives the
            // interaction callbacks, and the last argument is a callback that pops one back-stack
            // entry.
            mWebViewClient = new BrowserInteractionWebViewClient(getActivity(), mServer.getDoneUri(), null, mServer.getRegistrationDoneUri(), this,
                    () -> popBackStackEntry());
            mWebViewClient.setOnErrorListener(this);
        }
        return mWebViewClient;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        closeOrGoBack();
        // The back press is always consumed here, whether closeOrGoBack finished the activity,
        // popped an entry or did nothing.
        return true;
    }

    @Override
    public void onBrowserInteractionCanceled(URI canceledUri) {
        popBackStackEntry();
    }

    @Override
    public void onBrowserInteractionDone(final URI doneUri) {
        // Converted to an android Uri to use its query-parameter lookup, which returns null when
        // the parameter is absent.
        Uri uri = Uri.parse(doneUri.toString());
        String requestCode = uri.getQueryParameter(mServer.getRequestCodeParam());
        // Without a request code nothing is delivered; the fragment only closes or goes back, so
        // the caller gets no result from it.
        if (requestCode == null) {
            LogCat.w(TAG, "onBrowserInteractionDone: requestCodeParam \"" + mServer.getRequestCodeParam() + "\" not found in doneUri=" + doneUri);
            closeOrGoBack();
            return;
        }

        // Built before the request starts and declared final so the success callback below can
        // deliver it as is.
        final Intent intent = new Intent();
        intent.putExtra(KEY_SERVER_ID, mServer.getId());
        intent.putExtra(KEY_REQUEST_CODE, requestCode);

        String errorParameter = mServer.getRequestErrorParameter();
        // Error extras are added only when the server names the parameter; if the done URI lacks
        // that parameter, the extra is still put, with a null value.
        if(errorParameter != null) {
            intent.putExtra(KEY_ERROR, uri.getQueryParameter(errorParameter));
        }

        String errorDescriptionParameter = mServer.getRequestErrorDescriptionParameter();
        if(errorDescriptionParameter != null ) {
            intent.putExtra(KEY_ERROR_MESSAGE, uri.getQueryParameter(errorDescriptionParameter));
        }

        // The result is delivered only after this authorize request succeeds.
        new TConnectHandler().executeTConnectAuthorizeRequest(mServer.getId(), requestCode, getContext(), new RequestResultErrorCallback() {
            @Override
            public void onError(HttpResponseStatus response) {
                // The fragment may be detached by the time the request fails, so the dialog is
                // shown only while a context exists; on error the fragment stays open.
                if(getContext() != null) {
                    CustomErrorDialog.build(getContext(), response).show();
                }
            }
        }, new TConnectAuthorizeResult() {
            @Override
            public void onSuccess(final String accessToken) {
                // Delivered before closeOrGoBack, so the result is handed over before this
                // fragment is popped or the activity finishes.
                deliverResult(Activity.RESULT_OK, intent);
                closeOrGoBack();
            }

            @Override
            public void onCleanUp() {
                // nothing to do
            }
        });
    }

    @Override
    public void onBrowserInteractionRegistrationDone(URI registrationDoneUri) {
        popBackStackEntry();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is where mServer gets its value, on first creation and on re-creation alike.
        mServer = getArguments().getParcelable(KEY_SERVER);
    }
}
