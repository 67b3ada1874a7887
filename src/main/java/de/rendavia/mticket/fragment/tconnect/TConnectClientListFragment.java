package de.rendavia.mticket.fragment.tconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.tconnect.TConnectListResponseBody;
import de.rendavia.mticket.model.tconnect.TConnectRevokeResponse;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.tconnect.TConnectListRequest;
import de.rendavia.mticket.request.tconnect.TConnectRevokeRequest;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * Lists all allowed permissions for the tconnect clients linked to the current user.
 */
public class TConnectClientListFragment extends BaseFragment {

    private static final String TAG = "TConnectClientListFragment";

    private ViewGroup mBlockContainer;
    private View mEmptyView;
    private View mSpinner;

    private FieldHandler mFieldHandler;

    private RequestHandler<TConnectListResponseBody> mListRequest;
    private RequestHandler<TConnectRevokeResponse> mRevokeRequest;

    /**
     * If resume() is called the first time we need to request the tconnect-permission-list.
     */
    private void requestList() {
        // prepare request
        TConnectListRequest listRequest = new TConnectListRequest(getContext());

        // cancel any former requests
        if (mListRequest != null) {
            mListRequest.cancel();
        }
        updateProgressBar(true, "");
        mSpinner.setVisibility(View.VISIBLE);
        // start new request
        mListRequest = new RequestHandler<TConnectListResponseBody>(this) {
            @Override
            protected void doCleanup() {
                // Cleanup hides both progress indicators and clears the handle; it is the only
                // place the handle is reset after a request ends.
                updateProgressBar(false, "");
                mSpinner.setVisibility(View.GONE);
                mListRequest = null;
            }

            @Override
            protected void handleResponse(TConnectListResponseBody response) {
                // Assumes the response always carries a block list; an empty list switches to the
                // empty view.
                setBlocks(response.getLayoutBlocks());
            }
        }.execute(listRequest);
    }

    /**
     * Constructs the request to revoke one or more permissions for a client.
     */
    private void requestRevocation() {
        // gather field values from field-handler
        JsonObject model = new JsonObject();
        // The revoke request carries the current field values, so the selections made in the list
        // decide which permissions are revoked.
        mFieldHandler.putFieldValues(model, false, false);

        // cancel any former requests
        if (mRevokeRequest != null) {
            mRevokeRequest.cancel();
        }

        // prepare a new request
        TConnectRevokeRequest revokeRequest = new TConnectRevokeRequest(getContext(), model);

        // start request
        mRevokeRequest = new RequestHandler<TConnectRevokeResponse>(this) {
            @Override
            protected void doCleanup() {
                mRevokeRequest = null;
            }

            @Override
            protected void handleResponse(TConnectRevokeResponse response) {
                // On success the server returns the updated list, which replaces the current
                // blocks.
                Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                setBlocks(response.getLayoutBlocks());
            }
        }.execute(revokeRequest);
    }

    /**
     * Inflates all received blocks in order to show the permission/client list or if no data is available the empty view.
     */
    private void setBlocks(List<BaseLayoutBlock> blocks) {
        // update ui according to block count
        if (blocks.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mBlockContainer.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mBlockContainer.setVisibility(View.VISIBLE);
        }

        // if we already have blocks -> clear
        mBlockContainer.removeAllViews();

        // inflate blocks
        final LayoutBlockManager blockManager = new LayoutBlockManager(this, mBlockContainer, false);
        blockManager.addBlocks(blocks);

        // create field handler
        mFieldHandler = new GeneralFieldHandler(getContext(), blockManager.getBlocks(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout and connect member views
        View root = inflater.inflate(R.layout.tickeos_fragment_tconnectlist, container, false);
        mBlockContainer = root.findViewById(R.id.blocks);
        mEmptyView = root.findViewById(R.id.empty);
        mSpinner = root.findViewById(R.id.spinner_loading);
        mProgressbarHorizontal = (RelativeLayout) root.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) root.findViewById(R.id.progressbar_text);
        return root;
    }

    @Override
    public void onPause() {
        // cancel any open progress
        if (mListRequest != null) {
            mListRequest.cancel();
        }
        if (mRevokeRequest != null) {
            mRevokeRequest.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // request list if not already requested
        if (mFieldHandler == null) {
            requestList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.tickeos_headline_tconnect_permissions);
    }

    @Override
    public void performFieldAction(String action, ViewType sender) {
        if ("tconnect_revoke".equals(action)) {
            // Revocation needs the field values, which exist only after a list has been loaded.
            if (mFieldHandler != null) {
                requestRevocation();
            }
        } else {
            super.performFieldAction(action, sender);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
