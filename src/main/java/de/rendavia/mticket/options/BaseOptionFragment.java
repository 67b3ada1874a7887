/*
 * Builds a settings-style screen from the OptionStructure a subclass supplies. refreshList clears
 * the container and, for each group visible to the current auth type, adds a layout block
 * (backend-specific or default) with an optional headline and one clickable row per visible item.
 * Each row's click calls the item's onAction with this fragment, and items call back through
 * loginUser, logoutUser, enableFingerprint or requestPermissions. The fragment also listens for
 * login events between onResume and onPause and rebuilds the list on the UI thread when the login
 * state changes. Logout blocks touches and shows progress until onUserLoggedOut clears them.
 */
package de.rendavia.mticket.options;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomDialog;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.debug.DebugPagerFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.helper.Helper;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.tickeos.mobile.android.R;

import java.util.Iterator;

public abstract class BaseOptionFragment extends BaseFragment implements LoginOptionItem.LoginOptionItemListener, AdapterView.OnItemClickListener, TickeosLibraryLoginEventListener {

    public static final String TAG = "BaseOptionFragment";

    /**
     * The headline layout name is derived by appending "_headline", giving
     * "tickeos_layoutblock_default_headline"; insertHeadline builds backend headline names with
     * the same suffix.
     */
    private static final String TICKEOS_LAYOUTBLOCK_FILENAME = "tickeos_layoutblock_default";
    private static final String TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME = TICKEOS_LAYOUTBLOCK_FILENAME + "_headline";

    /**
     * Used as the target request code for PasswordConfirmationFragment, so onActivityResult can
     * tell that result apart from the others.
     */
    private static final int REQUEST_FINGERPRINT_PASSWORD = 24;
    public static final int REQUEST_FIRST_SUB = 25;

    /**
     * Called again on every refreshList and refreshListItemGroup, so whatever a subclass does
     * here, such as reading option files, is repeated on each rebuild.
     */
    protected abstract OptionStructure getOptionStructure();

    private TextView mFooterText;

    /**
     * Holds one layout block per visible group, in visible-group order; it is set in onCreateView,
     * so the refresh methods need the view to exist first.
     */
    private ViewGroup mInfaltionContainer;

    /**
     * The index is the group's position among visible groups, and the block is inserted there only
     * when no matching view is already found in the container.
     */
    private void inflateOptionGroup(ViewGroup infaltionContainer, OptionGroup group, int index) {
        String layoutBlockFilename = BackendManager.getActiveBackend().getLayoutBlockFile();
        int layoutBlockResourceId = ResourceUtils.getIdentifier(getResources(), layoutBlockFilename, "layout");
        // A result of 0 is treated as "no layout under the backend's name", so the default block
        // is used instead.
        if (layoutBlockResourceId == 0) {
            //fallback to default layout block
            layoutBlockResourceId = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, "layout");
        }

        ViewGroup layoutBlock = infaltionContainer.findViewById(layoutBlockResourceId);
        if (layoutBlock == null) {
            //layout does not exist in parent so add it
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // With a null root, the block's own XML layout params are not applied; addView gives
            // it the container's default params.
            layoutBlock = (ViewGroup) inflater.inflate(layoutBlockResourceId, null, false);
            infaltionContainer.addView(layoutBlock, index);
        }

        ViewGroup inflationArea = layoutBlock.findViewById(R.id.tickeos_layoutblock_inflation_area);
        ViewGroup headLine = layoutBlock.findViewById(R.id.tickeos_layoutblock_headLine);
        // A headline is added only when the name has a printable character, so a null or blank
        // group name gives a block without a headline.
        if (group.getName() != null && TextUtils.isGraphic(group.getName())) {
            insertHeadline(headLine, group.getName());
        }

        inflateOptionItems(inflationArea, group);
    }

    private void inflateOptionItems(ViewGroup infaltionContainer, OptionGroup group) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int itemCount = 0;

        for (final BaseOptionItem option : group.getItems()) {

            //check if options is visible for user
            if (option.isVisible(MobileShopSession.getAuthType(getContext()))) {
                //inflate new item view and add it to container view
                ViewGroup regularItemView = (ViewGroup) inflater.inflate(R.layout.info_group_row, infaltionContainer, false);
                infaltionContainer.addView(regularItemView);
                // update() runs before getText, getInfo, hasIcon and getCheckboxState are read, so
                // the row shows the item's current state.
                option.update();

                //add texts
                TextView text = regularItemView.findViewById(R.id.info_group_child_name);
                text.setText(option.getText());

                TextView hint = regularItemView.findViewById(R.id.info_group_child_hint);
                CharSequence info = option.getInfo();
                // Null or whitespace-only info hides the hint with GONE, so it takes up no space
                // in the row.
                if (StringUtils.isGraphic(info)) {
                    hint.setText(info);
                    hint.setVisibility(View.VISIBLE);
                } else {
                    hint.setVisibility(View.GONE);
                }

                //add and manage image
                ImageView image = regularItemView.findViewById(R.id.info_group_icon);
                if (option.hasIcon()) {
                    image.setVisibility(View.VISIBLE);
                    image.setAdjustViewBounds(true);
                    image.setImageDrawable(option.getIconDrawable());
                } else {
                    image.setVisibility(View.GONE);
                }

                //add and manage checkbox (CHECK_NONE: hidden, CHECK_CHECKED: checked)
                CompoundButton checkboxView = regularItemView.findViewById(R.id.info_checkbox);
                // CHECK_NONE hides the box, CHECK_CHECKED shows it ticked, and any other value shows
                // it unticked.
                int checkboxState = option.getCheckboxState();
                checkboxView.setVisibility(checkboxState != BaseOptionItem.CHECK_NONE ? View.VISIBLE : View.GONE);
                checkboxView.setChecked(checkboxState == BaseOptionItem.CHECK_CHECKED);

                regularItemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passing this fragment lets the item call back into it, for example
                        // loginUser or enableFingerprint.
                        option.onAction(BaseOptionFragment.this);
                    }
                });

                itemCount++;
                if (itemCount == group.getItems().size()) {
                    // Last item of the OptionGroup -> hide the divider line underneath the group.
                    regularItemView.findViewById(R.id.tickeos_divider).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The footer view is optional in the layout; without it, no text or debug entry is set up.
     */
    private void initFooter() {
        if (mFooterText == null)
            return;

        String versionName = Helper.getHostAppVersionName(getActivity());
        String tickeos = getResources().getString(R.string.tickeos);
        String commitHash = getResources().getString(R.string.tickeos_commithash_mticket);
        Backend backend = BackendManager.getActiveBackend();
        // Produces two lines, for example "<tickeos> <client name>" on the first and "<api
        // version> (<host version>) <commit hash>" on the second.
        mFooterText.setText(new StringBuilder().append(tickeos).append(" ").append(backend.getClientName()).append("\n")
                .append(backend.getAPIVersion()).append(" (").append(versionName).append(") ").append(commitHash).toString());

        // A long click on the footer opens the debug pages
        mFooterText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getEosFragmentManager().startFragment(new DebugPagerFragment(),
                        "DebugPagerFragment");
                // Returning true consumes the long click, so no regular click is handled after it.
                return true;
            }
        });
    }

    /**
     * Mirrors the block lookup in inflateOptionGroup: the backend's block file name plus
     * "_headline", and the default headline layout when that resolves to 0.
     */
    private void insertHeadline(ViewGroup headLineContainer, CharSequence text) {
        String headlineLayoutBlockFilename = BackendManager.getActiveBackend().getLayoutBlockFile() + "_headline";
        int headlineLayoutBlockResourceId = ResourceUtils.getIdentifier(getResources(), headlineLayoutBlockFilename, "layout");
        if (headlineLayoutBlockResourceId == 0) {
            // Use the default filename in case the backend had not configured a custom layout block resource
            headlineLayoutBlockResourceId = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");
        }

        // The layout's root must be an AppCompatTextView for these casts; an existing headline is
        // reused and only its text is replaced.
        TextView headLine = (AppCompatTextView) headLineContainer.findViewById(headlineLayoutBlockResourceId);
        if (headLine == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            headLine = (AppCompatTextView) inflater.inflate(headlineLayoutBlockResourceId, null, false);
            // Inserted at position 0, so the headline sits above any other child of the headline
            // container.
            headLineContainer.addView(headLine, 0);
        }
        headLine.setText(text);
    }

    protected OptionStructure readOptionFile(String externalName, String localName) {
        OptionFileReader reader = new OptionFileReader(getActivity(), externalName, localName, this);
        // The same fragment is passed along with both file names; InfoOptionFragment passes one
        // name for both.
        return reader.getOptionStructure();
    }

    @SuppressLint("MissingPermission")
    protected void filterOptionStructureObjects(OptionStructure options) {
        Backend backend = BackendManager.getActiveBackend();
        Iterator<OptionGroup> groupsIterator = options.getOptionGroups().iterator();
        while (groupsIterator.hasNext()) {
            OptionGroup group = groupsIterator.next();
            Iterator<BaseOptionItem> itemIterator = group.getItems().iterator();
            while (itemIterator.hasNext()) {
                BaseOptionItem item = itemIterator.next();

                if (!item.isRequiredLicenceActive(backend)) {
                    itemIterator.remove();
                    continue;
                }

                String requiredBackendKey = item.getRequiredBackend();
                if (requiredBackendKey != null && !backend.getKey().equals(requiredBackendKey)) {
                    // Don't show the OptionItem for the current Backend.
                    itemIterator.remove();
                }
            }

            if (group.getItems().isEmpty())
                groupsIterator.remove();
        }
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Navigation is hidden here; subclasses call super first and can then set their own
        // headline.
        getNavigationController().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The views are looked up before initFooter because it needs mFooterText; the progress bar
        // views are later driven by updateProgressBar during logout.
        final View rootView = inflater.inflate(R.layout.fragment_list_information, container, false);
        mInfaltionContainer = rootView.findViewById(R.id.eos_info_options_container);

        mFooterText = rootView.findViewById(R.id.tickeos_listview_footer);
        mProgressbarHorizontal = rootView.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = rootView.findViewById(R.id.progressbar_text);

        initFooter();

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        if (item instanceof BaseOptionItem) {
            ((BaseOptionItem) item).onAction(this);
        }
    }

    @Override
    public void loginUser() {
        final Backend activeBackend = BackendManager.getActiveBackend();

        // Only a backend with the connect feature and without native login takes the
        // server-loading path; backends with both features, or neither, open LoginFragment.
        if (!activeBackend.hasFeatureNativeLogin() && activeBackend.hasFeatureTickeosConnect()) {
            loadTConnectServerFromDB();

        } else {
            LoginFragment fragment = new LoginFragment();
            getEosFragmentManager().performFragmentTransaction(fragment, "LoginFragment");
        }
    }

    @Override
    public void logoutUser() {
        // Nothing happens unless the current auth type is registered. Otherwise touches stay
        // blocked and the progress text stays up until onUserLoggedOut clears them.
        if (MobileShopSession.isCurrentAuthTypeRegistered(getContext())) {
            WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_logout));

            MobileShopSession.logout(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, fingerprint confirmation is switched on and the purchase-confirmation
        // checkbox off; a cancelled result changes no prefs.
        if (requestCode == REQUEST_FINGERPRINT_PASSWORD) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, Boolean.TRUE);
                SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, Boolean.FALSE);
                MobileShopSession.revokePurchaseConfirmation(getContext(), true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that subclasses such as InfoOptionFragment receive onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Paired with addLoginEventListener in onResume, so login callbacks stop reaching this
        // fragment while it is paused.
        TickeosLibraryInternal.removeLoginEventListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up changes made elsewhere; the listener is added afterwards,
        // so this first rebuild comes before any callback.
        refreshListOnUiThread();
        TickeosLibraryInternal.addLoginEventListener(this);
    }

    /**
     * Implementation of {@link de.rendavia.mticket.TickeosLibraryLoginEventListener#onUserLoggedIn} method
     * Calls {@link #refreshListOnUiThread}
     */
    @Override
    public void onUserLoggedIn() {
        refreshListOnUiThread();
    }

    @Override
    public void onUserLoggedOut() {
        // The logout callback is posted to the UI thread because it touches views and window
        // flags.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reactivate the touch for the fragment
                updateProgressBar(false, "");
                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());

                // Refresh the UI
                refreshListOnUiThread();

                // The button's listener is empty, so the button only closes the dialog.
                CustomDialog.setDefaultButton(CustomInfoDialog.build(mActivity)
                                .setTitle(R.string.logout_success)
                                .setMessage(R.string.logout_msg),
                        R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Executes {@link #refreshList()} method on the UI thread
     */
    private void refreshListOnUiThread() {
        // Runs at once on the main thread instead of posting, so callers on that thread see the
        // rebuilt list right after the call.
        if (onMainUIThread()) {
            refreshList();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    private boolean onMainUIThread() {
        // The current thread is the UI thread exactly when it is the main looper's thread.
        Thread uiThread = Looper.getMainLooper().getThread();
        return uiThread == Thread.currentThread();
    }

    public void refreshList() {
        // Everything is cleared first, so each rebuild starts from an empty container; count
        // advances only for visible groups, so block i belongs to the i-th visible group.
        mInfaltionContainer.removeAllViews();

        int count = 0;
        for (final OptionGroup group : getOptionStructure().getOptionGroups()) {

            //check if group is visible for user
            if (group.isVisible(MobileShopSession.getAuthType(getContext()))) {
                inflateOptionGroup(mInfaltionContainer, group, count);
                count++;
            }
        }
    }

    /**
     * Replaces only the blocks of visible groups that contain an item equal to the given one. This
     * relies on the container still holding blocks in the order refreshList created them, since
     * count is the position among visible groups.
     */
    public void refreshListItemGroup(BaseOptionItem baseOptionItem) {
        int count = 0;
        for (final OptionGroup group : getOptionStructure().getOptionGroups()) {
            //check if group is visible for user
            if (group.isVisible(MobileShopSession.getAuthType(getContext()))) {
                for (BaseOptionItem item : group.getItems()) {
                    if (item.equals(baseOptionItem)) {
                        mInfaltionContainer.removeViewAt(count);
                        inflateOptionGroup(mInfaltionContainer, group, count);
                    }
                }
                count++;
            }
        }
    }

    public void requestPermissions(String[] permissions) {
        // Request code 0 is used, so the results arrive in onRequestPermissionsResult with code 0.
        requestPermissions(permissions, 0);
    }

    public void enableFingerprint() {
        PasswordConfirmationFragment fragment = new PasswordConfirmationFragment();
        // The target fragment and request code let the confirmation screen report back to
        // onActivityResult here.
        fragment.setTargetFragment(this, REQUEST_FINGERPRINT_PASSWORD);
        startFragment(fragment, null);
    }
}
