/*
 * Watches the navigation of a WebView for three target locations: done, cancel and registration
 * done. Each target and each incoming URL is turned into a URI with UriHelper.getPunyCodeUri, and
 * the two are compared with UriHelper.isSameLocation. A match stops loading and reports to the
 * listener through one of the handlers. The handlers share the mDone flag, so the listener hears
 * about only the first match until forceDone clears it. onPageStarted checks all three targets,
 * while shouldOverrideUrlLoading checks done and cancel only and passes everything else to the
 * base class.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

import java.net.URI;

public class BrowserInteractionWebViewClient extends EosWebViewClient {

    private static final String TAG = "BrowserInteractionWebViewClient";
    private final URI mDoneUri;
    private final URI mCancelUri;
    private final URI mRegistrationDoneUri;
    private final OnBrowserInteractionFinishedListener mDoneListener;

    private final Context mContext;

    /**
     * Shared by the three handlers; once it is set, matching URLs are still stopped but the
     * listener is not called again.
     */
    private boolean mDone = false;

    public BrowserInteractionWebViewClient(final Context context, final String doneUri,
            final String cancelUri, final String registrationDoneUrl,
            final OnBrowserInteractionFinishedListener listener,
            final DismissWebViewFragmentListener dismissListener) {
        super(context, dismissListener);
        this.mContext = context;
        // The targets are normalized with the same helper as the incoming URLs, so both sides of
        // isSameLocation are in the same form.
        this.mDoneUri = UriHelper.getPunyCodeUri(doneUri);
        this.mCancelUri = UriHelper.getPunyCodeUri(cancelUri);
        this.mRegistrationDoneUri = UriHelper.getPunyCodeUri(registrationDoneUrl);
        this.mDoneListener = listener;
    }

    private void handleDoneUrl(final WebView view, final URI doneUri) {
        // Loading is stopped before the flag check, so a repeated match is blocked even after the
        // callback has fired.
        view.stopLoading();
        if (!this.mDone) {
            this.mDone = true;
            this.mDoneListener.onBrowserInteractionDone(doneUri);
        }
    }

    private void handleRegistrationDoneUrl(final WebView view, final URI doneUri) {
        view.stopLoading();
        if (!this.mDone) {
            this.mDone = true;
            this.mDoneListener.onBrowserInteractionRegistrationDone(doneUri);
        }
    }

    private void handleCancelUrl(final WebView view, final URI cancelUrl) {
        view.stopLoading();
        if (!this.mDone) {
            this.mDone = true;
            this.mDoneListener.onBrowserInteractionCanceled(cancelUrl);
        }
    }

    /**
     * Passing true silences later callbacks; passing false allows the next match to call the
     * listener again.
     */
    public void forceDone(boolean done) {
        this.mDone = done;
    }

    @Override
    public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
        LogCat.v(TAG, "onPageStarted current url= " + url);
        LogCat.v(TAG, "onPageStarted done url=" + this.mDoneUri);
        LogCat.v(TAG, "onPageStarted cancel url=" + this.mCancelUri);
        LogCat.v(TAG, "onPageStarted registration done url=" + this.mRegistrationDoneUri);
        URI uri = UriHelper.getPunyCodeUri(url);
        // The order decides ties: if done and cancel share a location, a matching URL is treated
        // as done.
        if (UriHelper.isSameLocation(this.mDoneUri, uri)) {
            this.handleDoneUrl(view, uri);
        } else if (UriHelper.isSameLocation(this.mCancelUri, uri)) {
            this.handleCancelUrl(view, uri);
        } else if (UriHelper.isSameLocation(this.mRegistrationDoneUri, uri)) {
            this.handleRegistrationDoneUrl(view, uri);
        } else {
            // Pages that match no target keep the base client's behaviour.
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        LogCat.v(TAG, "shouldOverrideUrlLoading url=" + url);

        URI uri = UriHelper.getPunyCodeUri(url);
        if (UriHelper.isSameLocation(this.mDoneUri, uri)) {
            this.handleDoneUrl(view, uri);
            // Returning true tells the WebView that the URL was handled here, so it is not loaded.
            return true;
        } else if (UriHelper.isSameLocation(this.mCancelUri, uri)) {
            this.handleCancelUrl(view, uri);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Each method receives the matched, punycode-normalized URI.
     */
    public interface OnBrowserInteractionFinishedListener {

        void onBrowserInteractionDone(final URI doneUri);

        void onBrowserInteractionRegistrationDone(final URI doneUri);

        void onBrowserInteractionCanceled(final URI cancelUri);
    }
}
