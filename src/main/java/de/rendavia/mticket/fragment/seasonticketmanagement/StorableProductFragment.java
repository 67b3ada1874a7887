/*
 * Shows a form for one season ticket, built from a product's layout blocks, and saves or deletes
 * the matching entry in customer storage under the type "season_ticket" and the fragment's guid.
 * onCreate reads the product, an optional existing config and the guid from the arguments;
 * onCreateView inflates the blocks once and creates the field handler; onStart then prefills the
 * fields from the config. The navigation save button reaches onClick, which calls save, while the
 * delete menu item asks for confirmation first. A successful save or delete shows a toast and pops
 * back to the "SeasonTicketManagementFragment" entry.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.tickeos.mobile.android.R;

import java.util.UUID;

public class StorableProductFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "StorableProductFragment";

    /**
     * Product whose layout blocks define the form; when absent, no blocks or field handler are
     * created.
     */
    private BaseProduct mProduct;
    /**
     * Existing ticket data; when set, the form is prefilled from it and the delete item is shown.
     */
    private SeasonTicketConfig mSeasonTicketConfig;
    /**
     * Storage key for this entry, shared by save and delete.
     */
    private String mGuid;
    private ProductFieldHandler mFieldHandler;
    /**
     * Kept across onCreateView calls so the blocks and field handler are built once per fragment
     * instance, and entered values stay in the reused view.
     */
    private View mRootView;
    private boolean mFieldsFilled;

    /**
     * Keys carry the fully qualified class name as a prefix, so ARG_GUID ends in
     * "StorableProductFragment.ARG_GUID".
     */
    public static final String ARG_PRODUCT = StorableProductFragment.class.getName() + ".ARG_PRODUCT";
    public static final String ARG_GUID = StorableProductFragment.class.getName() + ".ARG_GUID";
    public static final String ARG_SEASON_TICKET_CONFIG = StorableProductFragment.class.getName() + ".ARG_SEASON_TICKET_CONFIG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the menu callbacks below run and the delete item can appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PRODUCT))
                mProduct = getArguments().getParcelable(ARG_PRODUCT);
            if (getArguments().containsKey(ARG_SEASON_TICKET_CONFIG))
                mSeasonTicketConfig = getArguments().getParcelable(ARG_SEASON_TICKET_CONFIG);
            // A guid passed in means an existing entry is edited; otherwise a random UUID gives
            // the entry its key. With no arguments at all, none of these fields is set.
            if (getArguments().containsKey(ARG_GUID))
                mGuid = getArguments().getString(ARG_GUID);
            else
                mGuid = UUID.randomUUID().toString();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.storableproduct, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem deleteItem = menu.findItem(R.id.action_delete);
        if (deleteItem != null) {
            // Hidden when no config was passed, because the confirmation message reads the ticket
            // name from that config.
            deleteItem.setVisible(mSeasonTicketConfig != null);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Without a context no dialog can be built, so returning false leaves the selection
            // unconsumed.
            if (getContext() != null) {
                deleteSeasonTicket(getContext());
                return true;
            } else {
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteSeasonTicket(final @NonNull Context context) {
        final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
        // Only reachable through the delete item, which is hidden unless mSeasonTicketConfig is set, so
        // the name lookup has a config to read.
        confirmDialog.setMessage(String.format(getString(R.string.tickeos_seasonticket_confirm_delete_message), mSeasonTicketConfig.getSeasonTicketName()));

        confirmDialog.setPositiveButton(getString(R.string.dialog_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the same type and guid that save uses.
                        TickeosLibrary.deleteFromCustomerStorage(
                                context,
                                "season_ticket",
                                mGuid,
                                new DeleteStorageCallback() {
                                    @Override
                                    public void onDeleted(int deletedCount) {
                                        // Only a count of exactly one counts as success; zero or
                                        // several deleted entries give no toast, no navigation and
                                        // no dialog.
                                        if (deletedCount == 1) {
                                            Toast.makeText(getContext(), getString(R.string.tickeos_successfully_deleted), Toast.LENGTH_LONG).show();
                                            getEosFragmentManager().popBackStack("SeasonTicketManagementFragment");
                                        }
                                    }

                                    @Override
                                    public void onError(HttpResponseStatus status) {
                                        CustomErrorDialog.build(getContext(), status).create().show();
                                    }
                                }
                        );
                    }
                });

        // A null listener makes Cancel simply dismiss the dialog.
        confirmDialog.setNegativeButton(getString(R.string.dialog_cancel), null);
        confirmDialog.create().show();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(R.string.headline_season_ticket_management);
        // Registers this fragment as the button's click listener, so Save arrives in onClick
        // below.
        getNavigationController().updateButton(getString(R.string.button_save), this);
        getNavigationController().show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_storableproduct, container, false);

            // Setup inflation area for later product use
            ViewGroup inflationArea = mRootView.findViewById(R.id.tickeos_product_inflation_area);

            if (mProduct != null) {
                final LayoutBlockManager blockManager = new LayoutBlockManager(this, inflationArea, false);
                // Blocks are added before the handler is created, because the handler receives the
                // manager's resulting block list.
                blockManager.addBlocks(mProduct.getLayoutBlocks());
                mFieldHandler = new ProductFieldHandler(getContext(), blockManager.getBlocks(), mProduct, null);
            }
        }

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mSeasonTicketConfig != null && !mFieldsFilled) {
            // Prefills the form by serialising the stored config to JSON and matching its keys to
            // field names. This runs only on the first start, so edits made before the fragment
            // was stopped are kept.
            final JsonObject model = (JsonObject) GsonUtils.getGson().toJsonTree(mSeasonTicketConfig);
            mFieldHandler.fillFields(model);
            mFieldsFilled = true;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Null when no product was supplied, in which case results go only to the base class.
        if (mFieldHandler != null) {
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void save(@NonNull Context context) {
        // Checked again here, so nothing is sent while a field reports a local error.
        if (mFieldHandler.hasLocalErrors(true)) {
            return;
        }

        // Holds only the current field values; it is serialised to a JSON string below and becomes
        // the stored entry's content.
        JsonObject model = new JsonObject();
        mFieldHandler.putFieldValues(model, false, false);

        try {
            // May throw StorageValidatorException, which is caught below and only logged, so the
            // user sees no dialog.
            TickeosLibrary.saveIntoCustomerStorage(
                    context,
                    "season_ticket",
                    mGuid,
                    GsonUtils.getGson().toJson(model),
                    new SaveStorageCallback<StorageItem>() {
                        @Override
                        public void onSaved() {
                            Toast.makeText(getContext(), getString(R.string.tickeos_successfully_saved), Toast.LENGTH_LONG).show();
                            getEosFragmentManager().popBackStack("SeasonTicketManagementFragment");
                        }

                        @Override
                        public void onRejected(StorageItem response, HttpResponseStatus status, String message) {
                            // Rejections prefer the status for the error dialog, then a non-empty
                            // message; with neither, the rejection is only logged and no dialog
                            // appears.
                            if (status != null) {
                                CustomErrorDialog.build(getContext(), status).create().show();
                            } else {
                                if (message != null && !message.isEmpty()) {
                                    CustomErrorDialog.build(getContext(), message).create().show();
                                } else {
                                    LogCat.e(TAG, "onRejected response=" + response + " status=" + status + " message=" + message);
                                }
                            }
                        }
                    }
            );
        } catch (StorageValidatorException e) {
            LogCat.stackTrace(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        // Clear current focus in view
        if (getActivity() != null) {
            // Focus is cleared on every click before the button check; with no activity this step
            // is skipped.
            final View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }

        // Only the navigation button saves; other clicks just clear focus.
        if (v.getId() == R.id.tickeos_navigation_button) {
            // Requires a context and no local errors before calling save.
            if (getContext() != null && !mFieldHandler.hasLocalErrors(true)) {
                save(getContext());
            }
        }
    }
}
