/*
 * Lets the user request a receipt for one stored ticket, either by email or as a download, and
 * saves the PDF the service returns. The ticket is loaded in onCreate from the purchase id passed
 * in the arguments. On the continue button, sendRequest posts the request and
 * handleReceiptResponse reads the first receipt in the reply. If that receipt has a URL, the
 * fragment builds a DownloadManager request and starts a database task for stored htaccess
 * entries. onHtaccessStorageListLoaded then adds the auth and language headers, enqueues the
 * download and closes the screen; mRequest and mParsedUrl carry state between these two steps.
 */
package de.rendavia.mticket.fragment.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.HtaccessStorageListDBTask;
import de.rendavia.mticket.HtaccessStorageListLoadedCallback;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;
import de.rendavia.mticket.model.receipt.Receipt;
import de.rendavia.mticket.model.receipt.ReceiptRequestBody;
import de.rendavia.mticket.model.receipt.ReceiptResponseBody;
import de.rendavia.mticket.model.receipt.Ticket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.receipt.ReceiptRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Main controller for the {@link ReceiptFragment}, which initiates the request and persists the
 * service providers response.
 */
public class ReceiptFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, HtaccessStorageListLoadedCallback {

    public static final String FILE_SUFFIX_PDF = ".pdf";
    public static final String TAG = "ReceiptFragment";

    /**
     * Ticket loaded from the database in onCreate; its purchase id and customer code build the
     * request, and its purchase id also names the downloaded file.
     */
    private BaseTicketMeta mMeta;
    private RadioGroup mGrpRadio;
    private View mGrpEmail;
    private TextView mTvEmail;
    /**
     * Created in handleReceiptResponse and completed in onHtaccessStorageListLoaded, so it must be
     * set before either header method runs.
     */
    private DownloadManager.Request mRequest;
    /**
     * Stays null, or keeps its last value, when the receipt URL cannot be parsed; the htaccess
     * lookup is still started with that value.
     */
    private URL mParsedUrl = null;
    private AsyncTask<?, ?, ?> mHtaccessStorageListDBTask;

    /**
     * Falls back to "en" when no customer language has been saved.
     */
    protected static String getAppLanguage(Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
    }

    /**
     * Cancels any earlier lookup before starting a new one. No task starts while the fragment has
     * no context; the result arrives in onHtaccessStorageListLoaded.
     */
    private void loadHtaccessStorageListFromDB() {
        if (mHtaccessStorageListDBTask != null) {
            mHtaccessStorageListDBTask.cancel(true);
        }
        if (getContext() != null) {
            mHtaccessStorageListDBTask = new HtaccessStorageListDBTask(this, getContext()
                    .getApplicationContext(), mParsedUrl).execute();
        }
    }

    private void sendRequest() {
        ReceiptRequestBody body;
        // Choosing email requires a non-empty address: an empty field shows an error and nothing
        // is sent. The other option builds a body without an address.
        if (mGrpRadio.getCheckedRadioButtonId() == R.id.rad_email) {
            String email = mTvEmail.getText().toString();
            if (email.isEmpty()) {
                mTvEmail.setError(getString(R.string.field_required));
                return;
            }
            body = new ReceiptRequestBody(email);
        }
        else {
            body = new ReceiptRequestBody();
        }
        Ticket[] tickets = new Ticket[] { new Ticket(mMeta.getPurchaseId(), mMeta.getCustomerCode()) };
        body.setTickets(tickets);

        // The window stops taking touches and the progress bar shows before the request starts, so
        // the user cannot trigger a second request while one is running. doCleanup undoes both.
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.tickeos_receipt_requesting_msg));

        ReceiptRequest request = new ReceiptRequest(getActivity(), body);
        new RequestHandler<ReceiptResponseBody>(this) {

            @Override
            protected void doCleanup() {
                updateProgressBar(false, "");
                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
            }

            @Override
            protected void handleResponse(ReceiptResponseBody response) {
                handleReceiptResponse(response);
            }
        }.execute(request);
    }

    /**
     * Encodes "user:password" in Base64 for an HTTP Basic header. NO_WRAP keeps the encoded value
     * on one line, so no line break ends up in the header.
     */
    protected void addBasicAuthenticationHeader(String auth) {
        String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        mRequest.addRequestHeader("Authorization", "Basic " + encodedAuth);
    }

    protected void addLanguageHeader() {
        mRequest.addRequestHeader("Accept-Language", getAppLanguage(getContext()));
    }

    /**
     * Only the first receipt is used. An empty list shows a generic error dialog and sends a
     * tracking event. A message is shown whenever present. A URL starts the download path. Without
     * a URL the screen closes at once and the dialog stays on top.
     */
    protected void handleReceiptResponse(ReceiptResponseBody response) {
        List<Receipt> receipts = response.getReceipts();
        if (receipts.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_unknown_error_occured)
                    .setNegativeButton(R.string.dialog_set, null)
                    .show();

            Tracking.getTracker().trackErrorEvent("global",
                    getString(R.string.error_unknown_error_occured));
            return;
        }
        Receipt receipt = receipts.get(0);
        String message = receipt.getMessage();
        String url = receipt.getUrl();

        if (message != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_set, null)
                    .show();
        }
        if (url != null) {
            // The download request is prepared now, but its headers are added only once the
            // htaccess lookup has finished.
            mRequest = new DownloadManager.Request(Uri.parse(url));

            try {
                mParsedUrl = new URL(url);
            }
            catch (MalformedURLException e) {
                LogCat.stackTrace(TAG, e);
            }

            loadHtaccessStorageListFromDB();
        }
        else {
            // close view if no url transfered to show popup message
            getFragmentManager().popBackStack();
        }
    }

    public static final String ARG_PURCHASE_ID = ReceiptFragment.class.getName() + ".PURCHASE_ID";

    /**
     * Stores the purchase id in the arguments rather than a field, so onCreate can read it back
     * when the framework recreates the fragment.
     */
    public ReceiptFragment(@NonNull String purchaseId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PURCHASE_ID, purchaseId);
        setArguments(bundle);
    }

    /**
     * Kept so the framework can recreate the fragment without arguments of its own.
     */
    public ReceiptFragment() {
        // default constructor
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The email input appears only while the email option is checked.
        mGrpEmail.setVisibility(checkedId == R.id.rad_email ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Clears focus from whatever view holds it, such as the email field, before handling the
        // click.
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null)
                currentFocus.clearFocus();
        }
        if (view.getId() == R.id.btn_continue) {
            sendRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String purchaseId = getArguments().getString(ARG_PURCHASE_ID);
        // Looks up the stored ticket for the purchase id that the id constructor put into the
        // arguments.
        mMeta = new TicketMetaPeer(DatabaseProvider.getInstance(getActivity())).getTicketById(purchaseId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.tickeos_fragment_receipt, container, false);

        mGrpRadio = (RadioGroup) view.findViewById(R.id.grp_radio);
        mGrpRadio.setOnCheckedChangeListener(this);
        mGrpEmail = view.findViewById(R.id.grp_email);
        mTvEmail = (TextView) view.findViewById(R.id.tv_email);

        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // Under the AUTHORIZATION auth type, the email field is pre-filled with the session
        // username. If there is no username, the field stays empty.
        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.AUTHORIZATION) {
            try {
                mTvEmail.setText(MobileShopSession.getUsername(mActivity));
            }
            catch (NoUsernameException e) {
                // NOP
            }
        }

        view.findViewById(R.id.btn_continue).setOnClickListener(this);

        // Runs the radio handler once by hand so the email group matches the option checked when
        // the layout is inflated.
        onCheckedChanged(mGrpRadio, mGrpRadio.getCheckedRadioButtonId());

        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.tickeos_request_receipt_title);

        return view;
    }

    @Override
    public void onHtaccessStorageListLoaded(@NonNull List<SimpleHtaccessStorageEntry> htaccessEntries) {
        // Only the first stored entry is used. With no entries, the download goes out without an
        // Authorization header, while the language header is always added.
        if (!htaccessEntries.isEmpty()) {
            SimpleHtaccessStorageEntry storageEntry = htaccessEntries.get(0);
            addBasicAuthenticationHeader(storageEntry.getUsername() + ":" + storageEntry.getPassword());
        }

        addLanguageHeader();

        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Spaces in the title text become hyphens, "Shop" is removed from the purchase id, and
        // ".pdf" is appended. For example, title "A B" and id "Shop42" give "A-B42.pdf".
        String fileName = getText(R.string.tickeos_receipt_notification_title).toString().replace(" ", "-") +
                mMeta.getPurchaseId().replace("Shop", "") + FILE_SUFFIX_PDF;

        mRequest.setTitle(fileName);
        mRequest.setMimeType("application/pdf");
        // Keeps the download notification visible while it runs and after it completes.
        mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (manager != null) {
            manager.enqueue(mRequest);
        }
        // close view
        getFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the context to Activity for the tracker, so this assumes the fragment is attached
        // to an activity.
        Tracking.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_receipt));
    }
}
