package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.webview.DarkModeWebViewExtension;
import de.rendavia.ticketkauf.helper.ErrorListener;
import de.tickeos.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Use this fragment instance to load web content.
 * All the configuration will be done in here.
 */
public abstract class BaseWebFragment extends BaseFragment implements View.OnTouchListener,
        TickeosActivity.OnBackPressedListener,
        ErrorListener {

    /**
     * Tag for logging purposes.
     */
    public static final String TAG = BaseWebFragment.class.getSimpleName();
    /**
     * Manage what's shown in the headline.
     */
    private static final String HEADLINE = "headline";
    /**
     * Allow to enable zooming.
     * If so, the user can scroll and zoom the page
     */
    protected static final String ZOOM_ENABLED = "zoom_enabled";
    /**
     * Set the zoom density of the web view.
     */
    protected static final String ZOOM_DENSITY = "zoom_density";
    /**
     * The url to load in the webview.
     */
    private static final String URL = "redirect_url";
    /**
     * Show the share button.
     */
    private static final String SHOW_SHARE_BUTTON = "share";
    /**
     * Show the print button.
     */
    private static final String SHOW_PRINT_BUTTON = "print";
    /**
     * The web view showing the content.
     */
    private WebView mWebView;

    /**
     * Empty constructor
     */
    public BaseWebFragment() {
        super();
    }

    private void enableWebviewDebugging() {
    }

    /**
     * Builds a basic new instance of a BaseWebFragment.
     */
    public BaseWebFragment(final String url) {
        // An empty headline and no print or share buttons are the defaults.
        this(url, "", false, false);
    }

    /**
     * Builds a basic new instance of a BaseWebFragment.
     */
    public BaseWebFragment(final String url, final String headline) {
        this(url, headline, false, false);
    }

    /**
     * Builds a new instance of a BaseWebFragment.
     */
    public BaseWebFragment(final String url, final String headline, final boolean print, final boolean share) {
        // initArguments provides the Bundle that all getters below read. The no-arg constructor
        // leaves it unset, and getUrl then throws.
        final Bundle arguments = this.initArguments();
        arguments.putString(BaseWebFragment.URL, url);
        arguments.putString(BaseWebFragment.HEADLINE, headline);
        arguments.putBoolean(BaseWebFragment.SHOW_PRINT_BUTTON, print);
        arguments.putBoolean(BaseWebFragment.SHOW_SHARE_BUTTON, share);
    }

    /**
     * Provides the implementation to configure the web view for the used client
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {

        if (this.mWebView != null) {
            this.mWebView.setWebViewClient(this.getWebViewClient());
            // Dark-mode handling follows the current UI mode configuration at the time of
            // configuration.
            new DarkModeWebViewExtension().extend(this.mWebView, getResources().getConfiguration().uiMode);
            this.mWebView.setWebChromeClient(new WebChromeClientExt());
            this.mWebView.setOnTouchListener(this);
            this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // App cache and saved form data are turned off. onDestroyView also clears any form
            // data and HTTP auth credentials the WebView database kept.
            this.mWebView.getSettings().setAppCacheEnabled(false);
            this.mWebView.getSettings().setJavaScriptEnabled(true);
            this.mWebView.getSettings().setDomStorageEnabled(true);

            // One flag drives zoom controls, zoom support and the wide viewport together, so
            // turning zoom off also lays the page out at device width.
            this.mWebView.getSettings().setBuiltInZoomControls(this.isZoomEnabled());
            this.mWebView.getSettings().setSupportZoom(this.isZoomEnabled());
            this.mWebView.getSettings().setUseWideViewPort(this.isZoomEnabled());
            this.mWebView.getSettings().setDefaultZoom(this.getZoomDensity());
            this.mWebView.getSettings().setSaveFormData(false);

            this.enableWebviewDebugging();
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookies are a per-WebView setting available only from API 21. Below
                // that, only the global accept flag applies.
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }
        }
    }

    protected Map<String, String> getAdditionalHttpHeaders() {
        return new HashMap<>();
    }

    /**
     * Get the headline from the arguments.
     *
     * @return the headline
     */
    protected String getHeadline() {
        // A headline stored as null is treated the same as a missing one and yields "".
        if (this.hasArguments() && this.getArguments().containsKey(BaseWebFragment.HEADLINE) && this.getArguments().getString(BaseWebFragment.HEADLINE) != null) {
            return this.getArguments().getString(BaseWebFragment.HEADLINE);
        } else {
            return "";
        }
    }

    /**
     * Get the url from the arguments.
     *
     * @return the url
     */
    protected String getUrl() {
        // The URL is mandatory. A missing key fails immediately rather than loading an empty page,
        // but a key stored with a null value is returned as null.
        if (this.hasArguments() && this.getArguments().containsKey(BaseWebFragment.URL)) {
            return this.getArguments().getString(BaseWebFragment.URL);
        } else {
            throw new RuntimeException("No Argument 'URL' found! You have to provide this argument here.");
        }
    }

    /**
     * Return the current web view
     *
     * @return the web view
     */
    protected WebView getWebview() {
        return this.mWebView;
    }

    /**
     * Get the provided zoom density from the arguments.
     *
     * @return the zoom density
     */
    protected WebSettings.ZoomDensity getZoomDensity() {
        WebSettings.ZoomDensity defaultDensity = WebSettings.ZoomDensity.MEDIUM;
        try {
            if (this.hasArguments() && this.getArguments().containsKey(BaseWebFragment.ZOOM_DENSITY)) {
                final String zoomDensity = this.getArguments().getString(BaseWebFragment.ZOOM_DENSITY);
                // valueOf needs the exact enum name, for example "FAR". An unknown or null name
                // throws, and the catch then falls back to MEDIUM.
                defaultDensity = WebSettings.ZoomDensity.valueOf(zoomDensity);
            }
        } catch (final Exception e) {
            defaultDensity = WebSettings.ZoomDensity.MEDIUM;
        }

        return defaultDensity;
    }

    /**
     * Try to get back in the fragment history.
     */
    protected void goBack() {
        this.getEosFragmentManager().popBackStack();
    }

    /**
     * If the web view can go back, do that.
     *
     * @return if webView can go back
     */
    protected boolean goBackInWebview() {
        if (this.mWebView != null && this.mWebView.canGoBack()) {
            this.mWebView.goBack();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check if we should show the print button
     *
     * @return does it have a print button
     */
    protected boolean hasPrintButton() {
        return this.hasArguments() && this.getArguments().getBoolean(BaseWebFragment.SHOW_PRINT_BUTTON);
    }

    /**
     * Check if we should show the share button
     *
     * @return does it have a share button
     */
    protected boolean hasShareButton() {
        return this.hasArguments() && this.getArguments().getBoolean(BaseWebFragment.SHOW_SHARE_BUTTON);
    }

    /**
     * Returns the client which should be used by the web view
     *
     * @return the web view client
     */
    protected abstract WebViewClient getWebViewClient();

    /**
     * Check if the View is zoomable.
     *
     * @return is the zoom enabled
     */
    protected boolean isZoomEnabled() {
        if (this.hasArguments() && this.getArguments().containsKey(BaseWebFragment.ZOOM_ENABLED)) {
            // Zoom is on unless explicitly disabled.
            return this.getArguments().getBoolean(BaseWebFragment.ZOOM_ENABLED, true);
        } else {
            return true;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the WebView consumed the back press through its own history.
        // Otherwise the activity handles it.
        return this.goBackInWebview();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.customer_consent, menu);


        // The shared menu's info item is never shown here. Share and print are kept only when
        // requested through the arguments.
        menu.removeItem(R.id.tickeos_main_menu_info);

        if (!this.hasShareButton()) {
            menu.removeItem(R.id.action_customer_consent_share);
        }

        if (!this.hasPrintButton()) {
            menu.removeItem(R.id.action_customer_consent_print);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final String url;
        final View view = inflater.inflate(R.layout.fragment_view_web, container, false);

        this.mWebView = view.findViewById(R.id.tickeos_webview);
        mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = view.findViewById(R.id.progressbar_text);

        // enable web view debugging for debuggable builds only
        boolean debug = (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Content debugging is a process-wide setting and is turned on only for debuggable builds.
        if (debug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Reading the URL first makes a missing argument fail before any WebView setup.
        url = this.getUrl();
        // do some configuration
        this.configureWebView();

        // After recreation the saved WebView state, including its history, is restored instead of
        // reloading the original URL.
        if (savedInstanceState != null) {
            this.mWebView.restoreState(savedInstanceState);
        } else {
            this.mWebView.loadUrl(url, getAdditionalHttpHeaders());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        WebViewDatabase webViewDb = WebViewDatabase.getInstance(this.getActivity());
        if (webViewDb != null) {
            if (webViewDb.hasFormData()) {
                webViewDb.clearFormData();
            }
            if (webViewDb.hasHttpAuthUsernamePassword()) {
                webViewDb.clearHttpAuthUsernamePassword();
            }
        }

        if (this.mWebView != null) {
            this.mWebView.stopLoading();
        }

        super.onDestroyView();
    }

    @Override
    public void onErrorOccurred(final HttpResponseStatus pResponse) {
        // only show the dialog for these connection errors
        switch (pResponse.getStatusCode()) {
            // Only these connection-level status codes trigger the retry dialog. All other errors
            // are left for the page to display.
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_TIMEOUT:
                // show error
                break;
            default:
                return;
        }

        // prevent webview showing error -2: Web page not available
        this.mWebView.setVisibility(View.INVISIBLE);

        // The dialog is always built for NETWORK_CONNECTION_TIMEOUT, not for the incoming code, so
        // every handled error shows the same message.
        final AlertDialog.Builder alert = CustomErrorDialog.build(this.getContext(), new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT));

        alert.setPositiveButton(R.string.error_network_buy_timeout_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface pDialog, final int pWhich) {
                pDialog.dismiss();
                BaseWebFragment.this.mWebView.reload();
                BaseWebFragment.this.mWebView.setVisibility(View.VISIBLE);
            }
        });
        alert.setNegativeButton(R.string.error_network_buy_timeout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface pDialog, final int pWhich) {
                BaseWebFragment.this.mWebView.setVisibility(View.VISIBLE);
                BaseWebFragment.this.goBack();
            }
        });
        alert.setNeutralButton(null, null);
        // The dialog is not cancelable, so the user must either retry or leave. Both buttons make
        // the WebView visible again.
        alert.setCancelable(false);
        alert.create().show();

        Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(this.getActivity(), new HttpResponseStatus
                (HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT), null).toString());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_customer_consent_share) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.tickeos_app_name) + " " + this.getWebview()
                    .getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.getUrl());
            this.startActivity(Intent.createChooser(shareIntent, "Share URL"));
            return true;
        } else if (itemId == R.id.action_customer_consent_print) {
            // Printing is allowed only after the page has finished loading. It assumes every
            // subclass's client is an EosWebViewClient, and the cast throws otherwise. An early
            // tap falls through to super.
            if (((EosWebViewClient) this.getWebViewClient()).isPageLoadComplete()) {
                ((EosWebViewClient) this.getWebViewClient()).createWebPrintJob(this.getWebview());

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Do not destroy the web view state.
     */
    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        LogCat.v(BaseWebFragment.TAG, "onSaveInstanceState");
        // Keeps the WebView history so onCreateView can restore it. Flushing cookies also writes
        // the session to storage before the process may be killed.
        this.mWebView.saveState(outState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses are routed here only while the fragment is started. onStop removes the
        // listener so a hidden fragment cannot consume them.
        this.mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onStop() {
        this.mActivity.unsetLocalOnBackPressedListener(this);
        super.onStop();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Gives the WebView focus on touch so page inputs can receive it. Returning false
                // lets the WebView still handle the event.
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }
        return false;
    }

    @Override
    protected void setupNavigation() {
        this.getNavigationController().setHeadline(this.getHeadline());
        this.getNavigationController().hide();
    }

    private class WebChromeClientExt extends WebChromeClient {

        private long startTimestamp = 0;
        private boolean startTimestampSet = false;

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // Progress updates that arrive while the fragment is not resumed are ignored so they
            // do not change the bar.
            if (!BaseWebFragment.this.isResumed()) {
                return;
            }

            // At 100 percent the bar is hidden and the flag is reset, so the next page load shows
            // it again on its first progress event.
            if (newProgress == 100) {
                BaseWebFragment.this.updateProgressBar(false, "");
                System.currentTimeMillis();
                startTimestampSet = false;
            } else if (!startTimestampSet) { // wait for the first loading status
                startTimestamp = System.currentTimeMillis();
                BaseWebFragment.this.updateProgressBar(true, "");
                startTimestampSet = true;
            }
        }

    }

}
