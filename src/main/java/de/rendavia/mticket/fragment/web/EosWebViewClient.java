/*
 * Customizes how an embedded WebView handles navigation and failures. Link clicks are screened in
 * shouldOverrideUrlLoading: a non-connected active network blocks navigation, mailto links open a
 * chooser for a send intent, tel links are swallowed, and PDF links are reloaded through an
 * embedded document viewer. onPageStarted and onPageFinished toggle a load-complete flag that
 * callers can poll. SSL errors are always cancelled, and a certificate dialog whose dismissal
 * calls the dismiss callback appears at most once per client. HTTP auth challenges are answered
 * from credentials stored by host and realm, or else logged and cancelled, and load errors go to
 * the listener set through setOnErrorListener.
 */
package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.manifest.HtaccessStoragePeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.helper.ErrorListener;
import de.tickeos.mobile.android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * WebViewClient for the app's web fragments. It turns mailto, tel and PDF links into app actions
 * and answers SSL and HTTP auth challenges. It also reports load errors to an optional ErrorListener
 * listener.
 */
public class EosWebViewClient extends WebViewClient implements ErrorListener {

    private static final String TAG = "EosWebViewClient";
    private final Context mContext;
    private boolean mPageLoadComplete;
    private String mJobName;
    /**
     * Set after the first SSL error dialog and never cleared, so later SSL errors on this client
     * are cancelled without any dialog.
     */
    private boolean sslErrorHandled = false;
    /**
     * Optional; while null, onReceivedError does nothing and the failing load is not stopped.
     */
    private ErrorListener listenerFragment;
    /**
     * Invoked whenever the SSL error dialog is dismissed, however it is closed.
     */
    private DismissWebViewFragmentListener callback;

    public EosWebViewClient(final Context context, final DismissWebViewFragmentListener callback) {
        mContext = context;
        this.callback = callback;
    }

    private void createEmail(String mailTo) {
        String subject = "";
        String receiver = "";

        String[] valuePairs = mailTo.split(";");
        for (int i = 0; i < valuePairs.length; i++) {
            String[] pair = valuePairs[i].split("=");
            if (pair.length == 2) {
                if (pair[0].equals("receiver")) {
                    receiver = pair[1];
                } else if (pair[0].equals("subject")) {
                    subject = pair[1];
                }
            }
        }
        // create string array and intent
        String[] recievers = { receiver };
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recievers);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        mContext.startActivity(Intent.createChooser(sendIntent,"Send mail..."));
    }

    /**
     * Maps the primary SSL error code to a localized message. Codes other than the four handled
     * ones fall back to a generic message that embeds the numeric code.
     */
    private String getErrorMessageFromError(final SslError error) {
        String message;
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message = mContext.getString(R.string.ssl_error_msg_not_yet_valid);
                break;
            case SslError.SSL_EXPIRED:
                message = mContext.getString(R.string.ssl_error_msg_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                message = mContext.getString(R.string.ssl_error_msg_id_mismatch);
                break;
            case SslError.SSL_UNTRUSTED:
                message = mContext.getString(R.string.ssl_error_msg_untrusted);
                break;
            default:
                message = mContext
                        .getString(R.string.ssl_error_msg_unknown, String.valueOf(error.getPrimaryError()));
                break;
        }
        return message;
    }

    /**
     * Shows a fixed prefix plus the error text in a dialog whose single button only closes it, and
     * reports the same text to tracking. The dismiss listener fires for any kind of closing, so
     * the owner's dismiss callback always runs once the dialog goes away.
     */
    private void showCertDialog(final SslError sslError) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        String message = mContext.getString(R.string.ssl_error_msg_pre) + "\n" + getErrorMessageFromError(sslError);
        alert.setTitle(R.string.ssl_error_title).setMessage(message).setPositiveButton(R.string.ssl_error_btn_negative,
                null).setOnDismissListener(dialog -> callback.dismissWebViewFragment()).show();

        Tracking.getTracker().trackErrorEvent("global", message);
    }

    /**
     * Lists the subject and issuer names and the validity period of the certificate, with dates in
     * medium style for the default locale. Cancelling this dialog or pressing its button shows the
     * dialog built by certDialog again, so certDialog must be non-null.
     */
    private void showCertInfoDialog(final SslError sslError, final AlertDialog.Builder certDialog) {
        AlertDialog.Builder certInfoDialog = new AlertDialog.Builder(mContext);
        certInfoDialog.setTitle(R.string.ssl_cert_title);

        SslCertificate certificate = sslError.getCertificate();

        String certInfoMessage = getErrorMessageFromError(sslError) + "\n"
                + mContext.getString(R.string.ssl_cert_issued_to) + "\n" + mContext.getString(
                R.string.ssl_cert_issued_cname) + "\n" + certificate.getIssuedTo()
                .getCName() + "\n" + mContext.getString(R.string.ssl_cert_issued_oname)
                + "\n" + certificate.getIssuedTo().getOName() + "\n" + mContext.getString(
                R.string.ssl_cert_issued_uname) + "\n" + certificate.getIssuedTo()
                .getUName() + "\n" + mContext.getString(R.string.ssl_cert_issued_by) + "\n" + mContext
                .getString(R.string.ssl_cert_issued_cname) + "\n" + certificate.getIssuedBy()
                .getCName() + "\n" + mContext.getString(R.string.ssl_cert_issued_oname)
                + "\n" + certificate.getIssuedBy().getOName() + "\n" + mContext.getString(
                R.string.ssl_cert_issued_uname) + "\n" + certificate.getIssuedBy()
                .getUName() + "\n" + mContext.getString(R.string.ssl_cert_validity) + "\n" + mContext
                .getString(R.string.ssl_cert_issued_at) + "\n" + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(
                certificate.getValidNotBeforeDate()) + "\n" + mContext.getString(
                R.string.ssl_cert_issued_until) + "\n" + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault()).format(
                certificate.getValidNotAfterDate());

        certInfoDialog.setMessage(certInfoMessage);
        certInfoDialog.setCancelable(true);
        certInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                certDialog.show();
            }
        });
        certInfoDialog.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                certDialog.show();
            }
        });

        certInfoDialog.show();
    }

    /**
     * Prints the content of this WebView using {@link PrintManager}.
     *
     * @param webView
     *         the source {@link WebView}
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    void createWebPrintJob(WebView webView) {
        // The job name is kept in mJobName, so it holds the title of the most recently printed
        // page; the job asks for A4 at 600 dpi with no margins.
        LogCat.i(TAG, "createWebPrintJob");

        // Creating a print manager instance
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);

        // Filling the job name using the WebView content source
        mJobName = mContext.getString(R.string.tickeos_app_name) + " " + webView.getTitle();

        // From Lollipop on, the adapter takes the job name; older versions use the deprecated
        // overload without arguments.
        PrintDocumentAdapter printAdapter;

        // Creating a print document adapter as reference to the document
        // content to be printed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(mJobName);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        // Preparing the print attributes
        PrintAttributes attributes = new PrintAttributes.Builder() //
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4) //
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)) //
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS) //
                .build();

        // Sending the print job to the print manager
        printManager.print(mJobName, printAdapter, attributes);
    }

    /**
     * True only between onPageFinished and the next onPageStarted, and false before the first page
     * loads.
     */
    public boolean isPageLoadComplete() {
        return mPageLoadComplete;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        mPageLoadComplete = true;

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        CookieManager.getInstance()
                .getCookie(url);

        // Marks the new load as in progress, so isPageLoadComplete reports false until
        // onPageFinished runs.
        mPageLoadComplete = false;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
            final String failingUrl) {
        // Without a listener the error is ignored and loading goes on. With one, loading stops
        // first and the WebView error code, one of the negative WebViewClient ERROR_* constants
        // rather than an HTTP status, is wrapped in an HttpResponseStatus.
        if (listenerFragment != null) {
            view.stopLoading();
            listenerFragment.onErrorOccurred(new HttpResponseStatus(errorCode));
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        try {
            URI uri = new URI("my://" + host);
            HtaccessStoragePeer peer = new HtaccessStoragePeer(mContext, DatabaseProvider.getInstance(mContext));
            List<SimpleHtaccessStorageEntry> list = peer.getHtaccessStorageEntries(uri.getHost(), realm);

            // Credentials are looked up by host plus realm, and if several entries match, the
            // first one returned by the peer is used.
            if (list.size() >= 1) {
                // take the first found result and proceed
                SimpleHtaccessStorageEntry entry = list.get(0);
                handler.proceed(entry.getUsername(), entry.getPassword());
            } else {
                // No stored credentials: a warning goes to LogCat, a warning-level Gelf message is
                // saved through LogMessagePeer, and then the challenge is cancelled.
                String warnString = "onReceivedHttpAuthRequest: No HtaccesStorageEntry found for host " + host + " with realm " + "\"" + realm + "\"";
                LogCat.w(TAG, warnString);
                LogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries",
                                                           mContext);
                logMessage.setMessage("Found no HtaccessStorageEntries for host " + host + " with realm " + "\"" + realm + "\"");
                LogMessagePeer logMessagePeer = new LogMessagePeer(DatabaseProvider.getInstance(mContext));
                logMessagePeer.save(logMessage);
                handler.cancel();
            }
        } catch (URISyntaxException e) {
            LogCat.e(TAG, "onReceivedHttpAuthRequest: URISyntaxException" + e.getMessage());
            handler.cancel();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Each SSL error cancels the load whatever its type; only the first error this client sees
        // produces a dialog.
        handler.cancel();
        if (!sslErrorHandled) {
            showCertDialog(error);
            sslErrorHandled = true;
        }
    }

    @Override
    public void onErrorOccurred(final HttpResponseStatus responseStatus) {
    }

    /**
     * Replaces any earlier listener; passing null turns error forwarding off.
     */
    public void setOnErrorListener(final ErrorListener listenerFragment) {
        this.listenerFragment = listenerFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // check connected state first
        ConnectivityManager conManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Navigation is blocked (true means the WebView does not load the URL) only when an active
        // network exists and is not CONNECTED. With no active network at all, activeNetwork is
        // null and the URL checks below still run.
        if (conManager != null) {
            final NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
            final boolean isDisconnected = activeNetwork != null
                    && activeNetwork.getState() != NetworkInfo.State.CONNECTED;
            if (isDisconnected) {
                return true;
            }
        }

        if (url.startsWith("mailto:")) {
            // Wraps the address so createEmail sees "receiver=<addr>;". Substring 7 skips
            // "mailto:". A "?subject=" query becomes its own ';' separated entry.
            final String mailTo = "receiver=" + url.substring(7).replaceFirst("\\?", ";").replace('&', ';') + ";";
            createEmail(mailTo);
            return true;
        } else if (url.startsWith("tel:")) {
            // Returning true consumes tel links without opening a dialer.
            return true;
        } else if (url.endsWith("pdf") && !url.contains("docs.google.com")) {
            // Any URL ending in "pdf" is reloaded through the Google Docs viewer, with the
            // original URL percent-encoded as a parameter. The encoded URL again ends in "pdf", so
            // the docs.google.com exclusion keeps the viewer URL from being rewritten once more.
            view.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri
                    .encode(url));
            return true;
        }

        // All other URLs are left for the WebView to load normally.
        return false;
    }
}
