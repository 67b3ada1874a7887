/*
 * Edits one ticket user in a form whose fields are built at runtime from a JSON layout in a raw
 * resource. The form is filled from the user's data map and decoded icon, and can also be filled
 * from a picked contact. Apply validates the fields, reads them back into a new TicketUser and
 * saves it with SaveTicketUserDbTask; the saved user is returned as the fragment result before the
 * back stack is popped. Delete removes the stored user after the user confirms a dialog. Unsaved
 * input survives re-creation as a snapshot in the saved-state bundle, which takes precedence over
 * the user passed in the arguments.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ContactDataLoader;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;
import de.tickeos.mobile.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketUserEditFragment extends BaseFragment
        implements View.OnClickListener, SaveTicketUserDbTask.Callback
{
    private static final String TAG = "TicketUserEditFragment";

    /**
     * This key is used both for the arguments bundle (ARG_TICKETUSER) and for the extra in the
     * result Intent, so callers read the saved user with this name.
     */
    public static final String RES_TICKETUSER = TicketUserEditFragment.class.getName() + ".TICKET_USER";
    private static final String ARG_TICKETUSER = RES_TICKETUSER;

    /**
     * Bundle key for a snapshot of the in-progress edit, written in onSaveInstanceState and
     * preferred over the arguments in onCreateView.
     */
    private static final String KEY_SAVED_TICKETUSER = TicketUserEditFragment.class.getName() + ".SAVED_TICKETUSER";

    /**
     * Raw resource name used when the active backend's own field layout file cannot be resolved.
     */
    private static final String TICKETUSER_FIELDS_FALLBACK_FILENAME = "tickeos_ticketuser_fields";

    private static final Type TYPE_OF_BLOCKS = new TypeToken<List<BaseLayoutBlock>>()
    {
    }.getType();

    /**
     * Identifies the profile image field in the "personalization" block; the image is read and
     * written through its view type rather than through the JSON field values.
     */
    private static final LayoutFieldIdentification IDENT_ICON = new FieldIdentifier(null, "personalization", "_android_profileimage");

    /**
     * The user being edited, or null for a new one; its id is carried into each TicketUser built
     * from the fields, with -1 meaning not yet stored.
     */
    private TicketUser mSavedTicketUser;
    private FieldHandler mFieldHandler;
    private TextView mBtnDelete;
    private ViewGroup mGrpFields;
    private TextView mBtnApply;
    /**
     * The pending save, kept so that a second Apply cancels the earlier save before starting a new
     * one.
     */
    private AsyncTask<?, ?, ?> mSaveTicketUserDbTask;

    /**
     * The user is put into the arguments bundle so that a fragment re-created through the
     * no-argument constructor still finds it.
     */
    public TicketUserEditFragment(TicketUser user)
    {
        instantiateArguments();
        getArguments().putParcelable(ARG_TICKETUSER, user);
    }

    @SuppressWarnings("unused")
    public TicketUserEditFragment()
    {
        // Used for Fragment instantiation on state restore.
    }

    /**
     * Resolves the backend's layout file, falls back to the default name when the lookup gives 0,
     * and parses it with Gson into layout blocks. A missing resource or bad JSON is logged and
     * yields an empty list, so the form then has no generated fields.
     */
    private List<BaseLayoutBlock> createBlocks()
    {
        String fieldsFileName = BackendManager.getActiveBackend().getTicketUserFilename();
        int fieldsResId = ResourceUtils.getIdentifier(getResources(), fieldsFileName, "raw");
        if (fieldsResId == 0)
        {
            fieldsResId = ResourceUtils.getIdentifier(getResources(), TICKETUSER_FIELDS_FALLBACK_FILENAME, "raw");
        }

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try
        {
            // If the fallback id is also 0, openRawResource throws NotFoundException, which is
            // handled by the catch below.
            inputStream = getResources().openRawResource(fieldsResId);
            inputStreamReader = new InputStreamReader(inputStream);
            return GsonUtils.getGson().fromJson(inputStreamReader, TYPE_OF_BLOCKS);
        }
        catch (Resources.NotFoundException ignored)
        {
            LogCat.w(TAG, "createBlocks() file \"" + fieldsFileName + "\" not found");
        }
        catch (JsonIOException | JsonSyntaxException je)
        {
            LogCat.w(TAG, "createBlocks() " + je.getMessage());
        }
        finally
        {
            // The reader and the stream are closed in separate try blocks, so a failure while
            // closing one still lets the other be closed.
            try
            {
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
            }
            catch (IOException e)
            {
                LogCat.e(TAG, e.getMessage());
            }

            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                LogCat.e(TAG, e.getMessage());
            }
        }

        return new ArrayList<>();
    }

    /**
     * A throwaway adapter over an empty list is created only to reuse its deleteObject; the
     * database delete runs synchronously, and the list part finds nothing to remove.
     */
    private void deleteTicketUser(TicketUser ticketUser)
    {
        TicketUserListAdapter adap = new TicketUserListAdapter(getActivity(), new ArrayList<>());
        adap.deleteObject(ticketUser);
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return false;
    }

    @Override
    public void notifyFieldPermissionRequired(String permission)
    {
        super.notifyFieldPermissionRequired(permission);

        // The permission request is made right away only while the fragment is resumed; otherwise
        // only the superclass handles the notification.
        if (isResumed())
        {
            requestRequiredPermissionsNow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that arrive while the fragment is not resumed are held back and replayed in
        // onResume, after the field handler exists again.
        if (!isResumed())
        {
            deferActivityResult(requestCode, resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        View focus = getActivity().getCurrentFocus();
        if (focus != null)
        {
            focus.clearFocus();
        }

        int viewId = v.getId();

        if (viewId == R.id.btn_apply)
        {
            // Passing true to hasLocalErrors presumably lets the field handler flag invalid
            // fields; storeProfile runs only when no errors are found.
            if (!mFieldHandler.hasLocalErrors(true))
            {
                storeProfile();
            }
        }
        else if (viewId == R.id.tickeos_fillwithcontact)
        {
            showContactPicker();
        }
        else if (viewId == R.id.btn_delete)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.tickeos_msg_delete_ticketuser);
            builder.setTitle(R.string.tickeos_title_delete_ticketuser);
            builder.setPositiveButton(getActivity().getString(R.string.dialog_set), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // mSavedTicketUser is non-null here because the delete button is hidden for
                    // new users. The screen closes without delivering a result.
                    deleteTicketUser(mSavedTicketUser);
                    getFragmentManager().popBackStack();
                }
            });
            builder.setNegativeButton(getActivity().getString(R.string.dialog_cancel), null);
            builder.create().show();
        }
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> contactValues)
    {
        // Contact data can arrive when the form has not been built yet; in that case it is
        // dropped.
        if (mFieldHandler == null)
        {
            return;
        }

        // The contact photo goes into the profile image field on its own, and the remaining
        // contact values are then matched to fields by role through a JSON object built from the
        // map.
        ContactDataLoader.applyPhoto(contactValues, mFieldHandler, IDENT_ICON);

        JsonElement json = GsonUtils.getGson().toJsonTree(contactValues);
        mFieldHandler.fillByRole((JsonObject) json);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.tickeos_headline_ticketuser_edit);

        View rootView = inflater.inflate(R.layout.tickeos_fragment_ticketuser_edit, container, false);

        mGrpFields = (ViewGroup) rootView.findViewById(R.id.grp_fields);

        // The contact-fill row is offered only when the backend supports it and contacts
        // permission is already granted. It is added before the layout blocks, so it appears above
        // them.
        if (BackendManager.getActiveBackend().hasFeatureFillWithContactData()
                && PermissionUtils.hasContactsPermission(getActivity()))
        {
            View fillWithContactView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.tickeos_block_fillwithcontact, mGrpFields, false);

            TextView tv = (TextView) fillWithContactView.findViewById(R.id.tickeos_fillwithcontact);
            tv.setText(R.string.tickeos_fillwithcontact_ticketuser);

            fillWithContactView.setOnClickListener(this);
            mGrpFields.addView(fillWithContactView);
        }

        LayoutBlockManager blockMan = new LayoutBlockManager(this, mGrpFields, false);
        blockMan.addBlocks(createBlocks());

        mFieldHandler = new GeneralFieldHandler(getActivity(), blockMan.getBlocks(), null, null);

        mBtnApply = (TextView) rootView.findViewById(R.id.btn_apply);
        mBtnApply.setOnClickListener(this);
        mBtnDelete = (TextView) rootView.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);

        // A saved-state snapshot holds in-progress edits, so it is preferred; the user from the
        // arguments is used only when no snapshot exists.
        TicketUser refUser = null;

        if (savedInstanceState != null)
        {
            refUser = savedInstanceState.getParcelable(KEY_SAVED_TICKETUSER);
        }

        if (refUser == null)
        {
            Bundle args = getArguments();
            refUser = args.getParcelable(ARG_TICKETUSER);
        }

        mSavedTicketUser = refUser;
        if (refUser != null)
        {
            LayoutFieldView ticketUserImageFieldView = mFieldHandler.findField(IDENT_ICON);
            if (ticketUserImageFieldView != null)
            {
                // The cached decoded icon is used if present; otherwise the raw bytes are decoded
                // once and cached on the user for later reads.
                Bitmap bitmap = refUser.getDecodedIcon();

                if (bitmap == null)
                {
                    byte[] icon = refUser.getIcon();
                    if (icon != null)
                    {
                        bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                        refUser.setDecodedIcon(bitmap);
                    }
                }

                ViewTypeProfileImage vt = (ViewTypeProfileImage) ticketUserImageFieldView.getViewType();
                // The JSON flag is turned off on the image view type; readProfileFromFields
                // instead reads the image bytes directly through getData().
                vt.setPutJsonValue(false);
                vt.setBitmap(bitmap);
            }

            JsonElement data = GsonUtils.getGson().toJsonTree(refUser.getData());

            if (data != null)
            {
                // Only the "personalization" block is filled from the user's data map.
                mFieldHandler.fillFieldsInBlock(data.getAsJsonObject(), "personalization", true);
            }

            // This makes sure the decoded icon is cached even when the layout has no profile image
            // field, because the decoding above happens only when such a field exists.
            byte[] icon = refUser.getIcon();
            if (icon != null && refUser.getDecodedIcon() == null)
            {
                refUser.setDecodedIcon(BitmapFactory.decodeByteArray(icon, 0, icon.length));
            }
        }
        else
        {
            // A new user has no stored row, so there is nothing to delete.
            mBtnDelete.setVisibility(View.GONE);
        }

        // Field state is restored after the fields are filled from refUser, so the restored values
        // are applied last.
        if (savedInstanceState != null)
        {
            mFieldHandler.restoreInstanceState(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier ident, int requestCode, int resultCode, Intent data)
    {
        if (mFieldHandler != null)
        {
            mFieldHandler.onFieldActivityResult(ident, requestCode, resultCode, data);
        }
        else
        {
            LogCat.e(TAG, "onFieldActivityResult: field handler not initializied");
        }
    }

    @Override
    public void onPause()
    {
        // mFieldHandler is created in onCreateView, so pause and resume assume the view has been
        // built.
        mFieldHandler.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Deferred activity results are replayed before the field handler resumes.
        replayDeferredActivityResults();
        mFieldHandler.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mFieldHandler != null)
        {
            // The current input replaces mSavedTicketUser, keeping the previous id, and is stored
            // so that onCreateView can rebuild the form with these values.
            mSavedTicketUser = readProfileFromFields();
            outState.putParcelable(KEY_SAVED_TICKETUSER, mSavedTicketUser);
            mFieldHandler.saveInstanceState(outState);
        }
    }

    /**
     * All field values are collected into one JSON object keyed by block. The "personalization"
     * member is then converted into the user's string map using TicketUser.TYPE_OF_DATA.
     */
    private HashMap<String, String> readDataFromFields()
    {
        JsonObject jData = new JsonObject();
        mFieldHandler.putFieldValues(jData, true, false);

        JsonElement jsonElem = jData.get("personalization");
        return GsonUtils.getGson().fromJson(jsonElem, TicketUser.TYPE_OF_DATA);
    }

    private TicketUser readProfileFromFields()
    {
        LayoutFieldView ticketUserImageFieldView = mFieldHandler.findField(IDENT_ICON);

        byte[] icon = null;
        if (ticketUserImageFieldView != null)
        {
            ViewTypeProfileImage vt = (ViewTypeProfileImage) ticketUserImageFieldView.getViewType();
            icon = vt.getData();
        }

        HashMap<String, String> map = readDataFromFields();
        // For example, editing a stored user with id 7 keeps 7, while a new user gets -1.
        long id = mSavedTicketUser == null ? -1 : mSavedTicketUser.getId();

        return new TicketUser(id, map, icon);
    }

    private void storeProfile()
    {
        // The user is built from the fields on the main thread; only the database insert runs in
        // the task.
        TicketUser ticketUser = readProfileFromFields();

        if (mSaveTicketUserDbTask != null)
        {
            mSaveTicketUserDbTask.cancel(true);
        }

        // A detached fragment has no context, so in that case no save is started and the screen
        // stays open.
        if (getContext() != null)
        {
            mSaveTicketUserDbTask = new SaveTicketUserDbTask(getContext().getApplicationContext(), ticketUser, this)
                    .execute();
        }
    }

    @Override
    public void onTicketUserSaved(TicketUser ticketUser)
    {
        // The saved user now carries the database id assigned by the task; it is delivered under
        // the RES_TICKETUSER key before the screen closes.
        mSavedTicketUser = ticketUser;

        Intent resultData = new Intent();
        resultData.putExtra(ARG_TICKETUSER, ticketUser);

        deliverResult(Activity.RESULT_OK, resultData);
        getFragmentManager().popBackStack();
    }
}
