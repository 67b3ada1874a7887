/*
 * Shows a web page that needs no login, using the base web fragment with an optional headline and
 * print and share flags. Its WebView client is created once on demand and registers this fragment
 * as its error listener. When the client's SSL error dialog is dismissed, the client pops the
 * fragment back stack.
 */
package de.rendavia.mticket.fragment.web.information;

import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

public class ViewInformationFragment extends BaseWebFragment {

    public static final String TAG = "ViewInformationFragment";

    private EosWebViewClient mWebViewClient;

    public ViewInformationFragment() {
        super();
    }

    public ViewInformationFragment(final String url) {
        super(url);
    }

    public ViewInformationFragment(final String url, final String headline) {
        super(url, headline);
    }

    public ViewInformationFragment(final String url, final String headline, final boolean print,
            final boolean share) {
        super(url, headline, print, share);
    }

    private void popBackStack() {
        getEosFragmentManager().popBackStack();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected WebViewClient getWebViewClient() {
        // Created once and then reused, so one client keeps its load and SSL state across calls.
        // getActivity() supplies its Context, so the fragment must be attached at that point.
        if (mWebViewClient == null) {
            mWebViewClient = new EosWebViewClient(getActivity(), () -> popBackStack());

            mWebViewClient.setOnErrorListener(this);
        }

        return mWebViewClient;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        getNavigationController().setHeadline(getHeadline());
    }
}
