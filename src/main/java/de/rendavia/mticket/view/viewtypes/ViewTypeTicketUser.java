/*
 * Makes a layout field hold the chosen ticket user's id as a string, with -1 meaning no user.
 * setValue, forceSetTicketUser and onActivityResult change mTicketUser and then call updateFields.
 * That method locates the sibling FieldTypeDefault fields of the same block once, fills each one
 * from the user's data by its ticket role, hides the filled ones and builds the summary text that
 * updateView and getDisplayText show. checkUnknownValueSet works the other way: it gathers values
 * typed into those siblings and looks for a matching stored user through TicketUserPeer. Choosing
 * or creating a user takes place in list and edit fragments, whose results come back through
 * onActivityResult under the request codes declared here.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketuser.TicketUserEditFragment;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.modelutils.FieldRoleMapper;
import de.rendavia.mticket.peer.ticketuser.TicketUserPeer;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.viewholder.DumbViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * View type component that shows the selected eTicket user and opens the list of eTicket users
 * saved on the device when clicked. The id of the chosen user is the value of this field. The
 * other personalization fields of the block are filled from the chosen user's data.
 */
public class ViewTypeTicketUser extends ViewType implements IViewTypePersonalizationSwitch {
    private static final String TAG = "ViewTypeTicketUser";

    /**
     * Request code for the eTicket user list fragment.
     */
    private static final int REQUEST_USER_LIST = 11;
    /**
     * Request code for the eTicket user edit fragment.
     */
    private static final int REQUEST_USER_CREATE = 12;
    /**
     * Fragment tag tail of the eTicket user list fragment.
     */
    private static final String TAIL_USER_LIST = "USER_LIST";
    /**
     * Fragment tag tail of the eTicket user edit fragment.
     */
    private static final String TAIL_USER_CREATE = "USER_CREATE";
    /**
     * Bundle key prefixed with the class name; getStateTag scopes it further when it is used.
     */
    private static final String TAG_TICKET_USER =
            ViewTypeTicketUser.class.getName() + ".TAG_TICKET_USER";

    /**
     * checkUnknownValueSet parses birthdays with the short pattern and reformats them with this
     * long one before matching.
     */
    static final String SERVER_DATE_FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";
    static final String SERVER_DATE_FORMAT_SHORT = "yyyy-MM-dd";
    /**
     * Reused summary buffer that updateFields clears and refills. While mTicketUser is null its
     * old content stays but is not shown, because updateView and getDisplayText both use the "me"
     * text instead.
     */
    private final SpannableStringBuilder mUserText = new SpannableStringBuilder();

    /**
     * Null means no personalization; the field value is then "-1", and the request JSON gets
     * nothing from this field.
     */
    private TicketUser mTicketUser;
    private TicketUserPeer mPeer;
    /**
     * Null until findFields first runs; every reader calls findFields lazily, and the list is
     * never reset afterwards.
     */
    private List<LayoutFieldView> mFields;
    private ImageView mImgIcon;
    private TextView mTvName;

    public ViewTypeTicketUser(LayoutFieldView fieldView) {
        this(fieldView, true);
    }

    public ViewTypeTicketUser(LayoutFieldView fieldView, boolean enabled) {
        super(fieldView, enabled);
        Context context = getContext().getApplicationContext();
        mPeer = new TicketUserPeer(context, DatabaseProvider.getInstance(context));
    }

    private AlertDialog.Builder buildUnknownTicketUserDialog(final TicketUser forTicketUser) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setMessage(R.string.tickeos_msg_unknownuser);
        // The negative button has no listener and only dismisses the dialog; checkUnknownValueSet
        // has already cleared the user before showing it.
        b.setNegativeButton(R.string.tickeos_btn_unknownuser_reset, null);
        // The positive button opens the edit fragment prefilled with the typed data, and its
        // result returns under REQUEST_USER_CREATE.
        b.setPositiveButton(R.string.tickeos_btn_unknownuser_create, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTicketUserEditFragment(forTicketUser);
            }
        });
        return b;
    }

    private void findFields() {
        mFields = new ArrayList<>();
        // Collects every field of the same block except this one, keeping only those whose field
        // type is FieldTypeDefault.
        for (LayoutFieldView layoutFieldView : getFieldView().getBlock().getFieldViews()) {
            if (layoutFieldView != getFieldView()
                    && layoutFieldView.getFieldType() instanceof FieldTypeDefault) {
                mFields.add(layoutFieldView);
            }
        }
    }

    private void forceSetTicketUser(TicketUser ticketUser) {
        mTicketUser = ticketUser;
        if (mTicketUser != null) {
            // -1 is the no-user id, matching what setValue produces for unparsable input and what
            // getValueTicketUserId returns.
            forceSetValue(String.valueOf(mTicketUser.getId()));
        } else {
            forceSetValue(String.valueOf(-1));
        }
    }

    /**
     * Returns the first sibling whose role name equals the given role, or null; mFields must
     * already be filled.
     */
    private LayoutFieldView getFieldByPersonalizationRole(String role) {
        for (LayoutFieldView field : mFields) {
            if (role.equals(FieldRoleMapper.roleToName(field.getModel().getTicketRole()))) {
                return field;
            }
        }
        return null;
    }

    /**
     * For product id P, request block "b", field name "n" and tail USER_LIST, the result is
     * "field:P/b/n/USER_LIST", so each field and purpose gets its own fragment tag.
     */
    private String getFragmentTag(String tail) {
        return new StringBuilder()
                .append("field:").append(getProductIdentifier())
                .append("/").append(getModel().getRequestBlock())
                .append("/").append(getModel().getName())
                .append("/").append(tail).toString();
    }

    private long getValueTicketUserId() {
        if (mTicketUser == null) {
            return -1;
        } else {
            return mTicketUser.getId();
        }
    }

    private void showTicketUserEditFragment(TicketUser user) {
        TicketUserEditFragment f = new TicketUserEditFragment(user);
        f.setTargetFragment(getFragment(), REQUEST_USER_CREATE);
        startFragment(f, getFragmentTag(TAIL_USER_CREATE));
    }

    private void showTicketUserListFragment() {
        // Passes the current user id, or -1 with no user, to the list fragment.
        TicketUserListFragment f = new TicketUserListFragment(getValueTicketUserId());
        f.setTargetFragment(getFragment(), REQUEST_USER_LIST);
        startFragment(f, getFragmentTag(TAIL_USER_LIST));
    }

    /**
     * A field whose role has data gets the value and is hidden, and its text is added to the
     * summary. A field with no data is cleared and shown so the user can fill it in.
     * startsNewLine puts a newline before the appended text, otherwise a space.
     */
    private static void updateField(LayoutFieldView field, HashMap<String, String> data,
            SpannableStringBuilder userText, boolean startsNewLine) {
        // A role with no entry in the user's data yields null and takes the clear-and-show branch.
        String fieldValue = data.get(FieldRoleMapper.roleToName(field.getModel().getTicketRole()));
        ViewType viewType = field.getViewType();
        if (fieldValue != null) {
            viewType.forceSetValue(fieldValue);
            viewType.setVisibleLocal(false);
            if (null != userText) {
                if (0 < userText.length()) {
                    if (startsNewLine) {
                        userText.append("\n");
                    } else {
                        userText.append(" ");
                    }
                }
                // Date fields add their readable form to the summary, while the field itself
                // receives the raw data value.
                if (viewType instanceof ViewTypeDateNumberField) {
                    userText.append(((ViewTypeDateNumberField) viewType).getReadableDateString
                            (fieldValue));
                } else {
                    userText.append(fieldValue);
                }
            }
        } else {
            viewType.forceSetValue(null);
            viewType.setVisibleLocal(true);
        }
    }

    private void updateFields() {
        if (mFields == null) {
            findFields();
        }
        // With no user, every sibling is both hidden and cleared, unlike updateField, which shows
        // fields that lack data.
        if (mTicketUser == null) {
            for (LayoutFieldView field : mFields) {
                field.getViewType().setVisibleLocal(false);
                field.getViewType().forceSetValue(null);
            }
        } else {
            HashMap<String, String> userData = mTicketUser.getData();
            // The summary is built in a fixed order. With first name "A", last name "B" and a
            // birthday it reads "A B", then a newline and the readable date. The first name's
            // newline flag has no effect because the buffer is still empty at that point.
            SpannableStringBuilder userText = SpanUtils.clear(mUserText);
            LayoutFieldView firstNameField = getFieldByPersonalizationRole("first_name");
            if (firstNameField != null) {
                updateField(firstNameField, userData, userText, true);
            }
            LayoutFieldView lastNameField = getFieldByPersonalizationRole("last_name");
            if (lastNameField != null) {
                updateField(lastNameField, userData, userText, false);
            }
            LayoutFieldView birthdayField = getFieldByPersonalizationRole("birthday");
            if (birthdayField != null) {
                updateField(birthdayField, userData, userText, true);
            }
            // The remaining siblings are filled or shown by the same rules but pass a null
            // builder, so they add nothing to the summary.
            for (LayoutFieldView field : mFields) {
                String role = FieldRoleMapper.roleToName(field.getModel().getTicketRole());
                if ("first_name".equals(role)
                        || "last_name".equals(role)
                        || "birthday".equals(role)) {
                    continue;
                }
                updateField(field, userData, null, false);
            }
        }
        // Redraws this field from the new state before telling the field view that the value
        // changed.
        updateView();
        getFieldView().onValueChanged();
    }

    /**
     * Looks in all of the field role related layout fields referenced by this layout field and
     * checks if the user has
     * filled out any of the eTicket user field roles. If yes, it checks if the values filled
     * out match to an
     * existing eTicket
     * user. If one matches, it is selected; if not, a dialog is shown that offers to create
     * a new eTicket user.
     */
    public void checkUnknownValueSet() {
        if (mFields == null) {
            findFields();
        }
        HashMap<String, String> personalisationData = new HashMap<>();
        boolean triggerUnknownUserCheck = false;

        for (LayoutFieldView field : mFields) {
            ViewType viewType = field.getViewType();
            String value = viewType.getValue();
            String role = field.getModel().getTicketRole();
            // Empty values are skipped, and the lookup only runs when at least one sibling holds
            // text.
            if (value != null && value.length() > 0) {
                // A birthday that parses with the short pattern is rewritten with the long one, so
                // the time part becomes 00:00:00; if parsing fails, the raw text is used.
                if (FieldRoleMapper.roleToName(role).equals("birthday")) {
                    SimpleDateFormat sdf =
                            new SimpleDateFormat(SERVER_DATE_FORMAT_SHORT, Locale.ENGLISH);
                    try {
                        Date resultDate = sdf.parse(value);
                        sdf = new SimpleDateFormat(SERVER_DATE_FORMAT_LONG, Locale.ENGLISH);
                        String resultDateString = sdf.format(resultDate);
                        personalisationData.put(FieldRoleMapper.roleToName(role), resultDateString);
                    } catch (ParseException e) {
                        LogCat.e(TAG, e.getClass().getSimpleName() + " in checkUnknownValueSet():"
                                + e.getMessage());
                        personalisationData.put(FieldRoleMapper.roleToName(role), value);
                    }
                } else {
                    personalisationData.put(FieldRoleMapper.roleToName(role), value);

                }
                triggerUnknownUserCheck = true;
            }
        }

        if (triggerUnknownUserCheck) {
            TicketUser userInput = new TicketUser(personalisationData, null);
            TicketUser matchingUser = mPeer.findMatch(userInput);
            // mTicketUser is set directly, so the field value is not changed here. Because
            // updateFields with no user clears every sibling, the typed data now remains only in
            // userInput, which the dialog hands to the edit fragment.
            if (matchingUser == null) {
                mTicketUser = null;
                updateFields();
                buildUnknownTicketUserDialog(userInput).show();
            } else {
                mTicketUser = matchingUser;
                updateFields();
            }
        }
    }

    @Override
    public CharSequence getDisplayText() {
        if (mTicketUser == null) {
            return getContext().getText(R.string.tickeos_ticketuser_me);
        }
        // Returns a SpannedString copy, so later clearing of mUserText does not alter the text
        // already handed out.
        return new SpannedString(mUserText);
    }

    @Override
    protected String getSummaryKey() {
        return getContext().getString(R.string.tickeos_title_ticketuser);
    }

    @Override
    protected String getSummaryValue() {
        if (mTicketUser != null) {
            return mTicketUser.getFullName().toString();
        } else {
            return getContext().getString(R.string.tickeos_ticketuser_me);
        }
    }

    @Override
    public boolean hasLocalErrors(boolean showErrors, List<UnhandledError> unhandledErrors) {
        if (mFields == null) {
            findFields();
        }

        boolean hasErrors = false;
        StringBuilder errorText = null;
        for (LayoutFieldView field : mFields) {
            // Only siblings with GONE visibility are checked here. Their error texts are joined
            // with newlines and shown on this field; for example, errors E1 and E2 give "E1\nE2".
            if (field.getVisibility() == View.GONE) {
                if (field.getViewType().hasLocalErrors(showErrors, unhandledErrors)) {
                    if (showErrors) {
                        if (errorText == null) {
                            errorText = new StringBuilder();
                        } else {
                            errorText.append("\n");
                        }
                        errorText.append(field.getViewType().getError());
                    }
                    hasErrors = true;
                }
            }
        }
        if (showErrors) {
            if (errorText != null) {
                updateView(getViewHolder(), errorText.toString(), ID_ERROR);
            } else {
                // If there are no errors, ID_VALUE redraws the normal user display, which clears any
                // earlier error.
                updateView(getViewHolder(), "", ID_VALUE);
            }
        }
        return hasErrors;
    }

    @Override
    public boolean isPersonalized() {
        return mTicketUser != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result leaves the current user unchanged; with RESULT_OK, the parcelable
        // extra becomes the new user and its id the new value.
        if (requestCode == REQUEST_USER_LIST) {
            if (Activity.RESULT_OK == resultCode) {
                forceSetTicketUser((TicketUser) data.getParcelableExtra(TicketUserListFragment
                        .RES_USER));
                updateFields();
            }
        } else if (requestCode == REQUEST_USER_CREATE) {
            if (Activity.RESULT_OK == resultCode) {
                forceSetTicketUser(
                        (TicketUser) data.getParcelableExtra(TicketUserEditFragment.RES_TICKETUSER));
                updateFields();
            }
        } else {
            // Request codes this class does not own go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        ViewGroup layout =
                (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_ticketuser,
                        getFieldView(), false);
        // Kept so that updateView can redraw the name and icon without going through the view
        // holder.
        mImgIcon = (ImageView) layout.findViewById(R.id.tickeos_img_icon);
        mTvName = (TextView) layout.findViewById(R.id.tickeos_tv_name);

        return new DumbViewHolder(layout);
    }

    @Override
    protected void onViewClick(ViewHolder viewHolder) {
        showTicketUserListFragment();
    }

    @Override
    public void onViewCreated() {
        // Draws the initial state and fills the siblings once the view exists, because updateView
        // needs mTvName and mImgIcon.
        updateFields();
    }

    @Override
    public void putJsonValue(JsonObject result, boolean ignoreLocalErrors, boolean forFavourite) {
        // With no user, nothing is added to the request block.
        if (mTicketUser != null) {
            addJsonElementToRequestBlock(result, new JsonPrimitive(Long.valueOf(mTicketUser
                    .getId())));
        }
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // A missing or null parcelable leaves the current user as it is.
        TicketUser ticketUser = savedInstanceState.getParcelable(getStateTag(ViewTypeTicketUser
                .class,
                TAG_TICKET_USER));
        if (ticketUser != null) {
            mTicketUser = ticketUser;
            updateFields();
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        if (mTicketUser != null) {
            outState.putParcelable(getStateTag(ViewTypeTicketUser.class,
                    TAG_TICKET_USER), mTicketUser);
        }
    }

    @Override
    public void setValue(String newValue) {
        long id = -1;
        // Null, "true" and non-numeric text all give -1. For example, "42" looks up user 42, while
        // "abc" stores "-1" through super.setValue.
        if (newValue != null && !newValue.equals("true")) {
            try {
                id = Long.parseLong(newValue);
            } catch (NumberFormatException e) {
                // id is invalid
            }
        }
        if (id == -1) {
            mTicketUser = null;
        } else {
            mTicketUser = mPeer.queryById(id);
        }
        super.setValue(String.valueOf(id));
        updateFields();
    }

    @Override
    protected void updateView(ViewHolder viewHolder, String msg, int tag) {
        // ID_VALUE means the normal state and draws the user; other tags go to the base class to
        // show messages.
        if (tag == ID_VALUE) {
            updateView();
        } else {
            super.updateView(viewHolder, msg, tag);
        }
    }

    private void updateView() {
        if (mTicketUser == null) {
            mTvName.setText(R.string.tickeos_ticketuser_me);
            mImgIcon.setImageResource(R.drawable.tickeos_default_user_image);
        } else {
            mTvName.setText(mUserText);

            // Decodes the stored icon bytes once and caches a square copy on the user for later
            // redraws. The default image is used when there are no bytes or decoding fails.
            Bitmap bitmap = mTicketUser.getDecodedIcon();
            byte[] icon = mTicketUser.getIcon();
            if (bitmap == null && icon != null) {
                bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                if (bitmap != null) {
                    mTicketUser.setDecodedIcon(TicketUser.makeSquareBitmap(bitmap));
                }
            }
            if (bitmap != null) {
                mImgIcon.setImageBitmap(bitmap);
            } else {
                mImgIcon.setImageResource(R.drawable.tickeos_default_user_image);
            }
        }
    }
}
