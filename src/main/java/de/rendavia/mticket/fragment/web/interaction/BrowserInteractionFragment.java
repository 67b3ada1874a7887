/*
 * Hosts a web page in a fragment and closes it once the page reaches a configured done, cancel or
 * registration-done location. The constructors store those locations in the fragment arguments.
 * getWebViewClient builds a BrowserInteractionWebViewClient from them once and registers this
 * fragment as its listener. On a done callback, a done URI that starts with the backend's webview
 * registration done address is parsed for a username, which is saved to the session and tracked.
 * Done and registration-done then pop the back stack and deliver RESULT_OK, while cancel only
 * pops. onDestroy marks the client done so that no callback arrives after the fragment is gone.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Objects;

public class BrowserInteractionFragment extends BaseWebFragment implements BrowserInteractionWebViewClient.OnBrowserInteractionFinishedListener {

    public static final String TAG = "BrowserInteractionFragment";

    /**
     * Argument keys; the values live in the arguments bundle, unlike mTrackingIdentifier, which is
     * only a field.
     */
    private static final String DONE_URL = "done_url";
    private static final String CANCEL_URL = "cancel_url";
    private static final String AUTH_REQUIRED = "auth_required";
    private static final String REGISTRATION_DONE_URL = "registration_done_url";

    private BrowserInteractionWebViewClient mWebViewClient;
    /**
     * An empty value means onResume sends no page tracking event.
     */
    private String mTrackingIdentifier = "";

    /**
     * Defaults to true until onCreate reads the argument, which also falls back to true when the
     * key is absent.
     */
    private boolean mAuthRequired = true;

    public BrowserInteractionFragment() {

    }

    /**
     * initialUrl and doneUrl must be non-null, but cancelUrl is stored as given and may be null.
     */
    public BrowserInteractionFragment(final String initialUrl, final String doneUrl,
            final String cancelUrl, final String title, final boolean authRequired) {
        super(initialUrl, title);
        Objects.requireNonNull(initialUrl, "url");
        Objects.requireNonNull(doneUrl, "doneUrl");
        this.initArguments().putString(DONE_URL, doneUrl);
        this.initArguments().putString(CANCEL_URL, cancelUrl);
        this.initArguments().putBoolean(AUTH_REQUIRED, authRequired);
    }

    /**
     * Adds the zoom argument and a tracking identifier to the five-argument constructor, which
     * runs first.
     */
    public BrowserInteractionFragment(final String initialUrl, final String doneUrl,
            final String cancelUrl, final String title,
            final boolean authRequired, final boolean zoomEnabled,
            final String trackingIdentifier) {
        this(initialUrl, doneUrl, cancelUrl, title, authRequired);
        this.mTrackingIdentifier = trackingIdentifier;
        this.initArguments()
                .putBoolean(ZOOM_ENABLED, zoomEnabled);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mAuthRequired = this.getArguments().getBoolean(AUTH_REQUIRED, true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return this.mAuthRequired;
    }

    @Override
    protected WebViewClient getWebViewClient() {
        // The client is created on the first call and reused afterwards, so its done flag and URIs
        // stay fixed for the fragment's life.
        if (this.mWebViewClient == null) {
            final String doneUrl = this.getArguments().getString(DONE_URL);
            final String cancelUrl = this.getArguments().getString(CANCEL_URL);
            final String registrationDoneUrl = this.getArguments()
                    .getString(REGISTRATION_DONE_URL);
            // The lambda is the dismiss listener; the web client uses it to close this fragment by
            // popping the back stack.
            this.mWebViewClient = new BrowserInteractionWebViewClient(this.getActivity(),
                    doneUrl, cancelUrl, registrationDoneUrl, this,
                    () -> BrowserInteractionFragment.this.getEosFragmentManager()
                            .popBackStack());
            // Load errors from the client are reported back to this fragment.
            this.mWebViewClient.setOnErrorListener(this);
        }
        return this.mWebViewClient;
    }

    /**
     * Saves the registered username in the session for the current activity and sends the tracking
     * event for the registration done button.
     */
    private void onRegistrationFinished(String username) {
        MobileShopSession.saveUsername(mActivity, username);
        Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_browser_register_button_done));
    }

    @Override
    public void onBrowserInteractionDone(URI doneUri) {
        try {
            final Backend backend = BackendManager.getActiveBackend();
            // The prefix built by getDoneURLWithPath is the registration URL's protocol and host
            // followed by the configured done path, so port, query and the registration path
            // itself are dropped.
            if (backend.usesWebviewRegistration() && doneUri.toString().startsWith(
                    RegistrationDoneUrlParser.getDoneURLWithPath(backend.getWebviewRegistrationUrl(),
                            backend.getWebviewRegistrationDoneUrl()))) {
                RegistrationDoneUrlParser urlParser = new RegistrationDoneUrlParser(doneUri.toString());
                String username = urlParser.getUsername();
                // An empty username is only logged, and it is still saved.
                if ("".equals(username)) {
                    LogCat.w(TAG, "onBrowserInteractionDone: username not found in doneUri=" + doneUri);
                }
                onRegistrationFinished(username);
            }
        } catch (RegistrationDoneUrlParser.UnknownRegistrationDoneUrlException
                | RegistrationDoneUrlParser.UsernameNotFoundInUrlException |
                MalformedURLException e) {
            // Parse failures are logged only, and the fragment is still closed and reports
            // RESULT_OK below.
            LogCat.stackTrace(TAG, e);
        }

        // These steps run whether or not the registration branch above ran or failed.
        this.getEosFragmentManager().popBackStack();
        this.deliverResult(Activity.RESULT_OK, null);
    }

    @Override
    public void onBrowserInteractionRegistrationDone(URI doneUri) {
        // Closes and reports success without reading anything from the URI.
        this.getEosFragmentManager().popBackStack();
        this.deliverResult(Activity.RESULT_OK, null);
    }

    @Override
    public void onBrowserInteractionCanceled(final URI cancelUri) {
        // Cancel pops the fragment but delivers no result.
        this.getEosFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        if (this.mWebViewClient != null) {
            // Setting the flag makes the client ignore any later done, cancel or registration-done
            // navigation, so no listener call reaches a destroyed fragment.
            this.mWebViewClient.forceDone(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the page on each resume, and only when a tracking identifier was given.
        if (!this.mTrackingIdentifier.equals("")) {
            Tracking.getTracker()
                    .trackPageEvent((Activity) getContext(), this.mTrackingIdentifier);
        }
    }
}
