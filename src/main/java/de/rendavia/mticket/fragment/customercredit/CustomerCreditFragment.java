/*
 * Shows the logged-in customer's credit by requesting it from the server each time the fragment
 * starts, then rendering every layout block of the response as a LayoutBlockView. While the
 * request runs, the navigation button is disabled and a horizontal and a large progress indicator
 * are shown. The listener undoes this when a result arrives, but only if the fragment is still
 * visible at that point. A status other than HTTP OK opens an error dialog and records a tracking
 * error event instead of rendering the blocks.
 */
package de.rendavia.mticket.fragment.customercredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.customer.CustomerCreditResponse;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerCreditRequest;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CustomerCreditFragment extends BaseFragment {

    public static final String TAG = "CustomerCreditFragment";

    protected ProgressBar mProgressBar;
    protected TextView mProgressText;
    protected LinearLayout mInflationArea;
    protected CustomerCreditResponse mResponse;

    /**
     * Holds the views built for the current response. It is cleared and refilled together with the
     * inflation area.
     */
    private ArrayList<LayoutBlockView> mLayoutBlocks = new ArrayList<LayoutBlockView>();

    /**
     * Callback for the customer credit request.
     */
    private final HttpRequestTask.RequestListener<CustomerCreditResponse> mCreditsListener = new HttpRequestTask.RequestListener<CustomerCreditResponse>() {

        // Nothing is shown or reset on this path.
        @Override
        public void onAuthRequired() {
            // in this case user is not authenticated - do nothing
        }

        @Override
        public void onRequestResult(final RequestResult<CustomerCreditResponse> response) {
            // A result that arrives while the fragment is not visible is dropped entirely,
            // including the progress reset, so views of a hidden fragment are not touched.
            if (isVisible()) {
                hideBigProgressBar();
                updateProgressBar(false, "");
                getNavigationController().setButtonEnabled(true);

                // A missing response object is only logged, after the progress indicators have
                // already been reset above.
                if (response.getResponse() != null) {
                    HttpResponseStatus status = response.getResponse().getHttpResponseStatus();
                    // Only status 200 counts as success. Any other code, even another 2xx, goes to
                    // the error dialog.
                    if (status.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        mResponse = response.getData();
                        inflateLayoutBlocks();
                    } else {
                        CustomErrorDialog.build(mActivity, status).show();
                        // The tracked text is the message for the same status, filed under the
                        // "global" category.
                        Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity()
                                , status, null).toString());
                    }
                } else {
                    LogCat.e(TAG, "reponse object is NULL!");
                }

            }
        }
    };

    private void executeRequest() {
        // The button stays disabled until the listener enables it again.
        getNavigationController().setButtonEnabled(false);
        updateProgressBar(true, "");
        showBigProgressBar(R.string.progress_passwordchange_fields);
        CustomerCreditRequest request = new CustomerCreditRequest(mActivity);


        // The request runs asynchronously, and its result is delivered to mCreditsListener.
        new HttpRequestTask<>(mCreditsListener).execute(new BaseHttpRequest[]{request});
    }

    /**
     * Builds a LayoutBlockView for every layout block of the response and adds it to the inflation area.
     */
    private void inflateLayoutBlocks() {
        // Clearing first keeps repeated starts from adding duplicate blocks.
        mInflationArea.removeAllViews();
        mLayoutBlocks.clear();

        // A null response is only logged, and the inflation area stays empty.
        if (mResponse == null) {
            LogCat.e(TAG, "Server returning invalid response");
        } else {
            for (BaseLayoutBlock item : mResponse.getLayoutBlocks()) {
                LayoutBlockView layoutBlock = new LayoutBlockView(getActivity(), item, this, false);
                mLayoutBlocks.add(layoutBlock);
                mInflationArea.addView(layoutBlock);
            }
        }

    }

    public void hideBigProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mInflationArea.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_credit, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.tickeos_progressbar_big_bar);
        mProgressText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);
        mInflationArea = (LinearLayout) view.findViewById(R.id.tickeos_customer_credit_inflation_area);

        // These horizontal progress fields are not declared in this class. They are assigned here
        // from this fragment's layout.
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start issues a new request, so returning to this screen reloads the credit.
        executeRequest();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(R.string.headline_customer_credit);
        // The navigation button is hidden, but the listener and executeRequest still toggle
        // whether it is enabled.
        getNavigationController().hideButton();
    }

    public void showBigProgressBar(int textRes) {

        // The content is hidden while loading, and hideBigProgressBar reverses each of these
        // visibility changes.
        mInflationArea.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mProgressText.setText(textRes);
        mProgressText.setVisibility(View.VISIBLE);
    }
}
