/*
 * Runs the login screen: it builds one of two layouts, depending on whether the active backend
 * puts the login button at the bottom, and wires the buttons, the password keyboard action and an
 * optional list of servers to this fragment. A login goes from onClick through onClickLogin and
 * onLogin, where the input is checked and the views are disabled, to executeLoginRequest, whose
 * callbacks call onPostLogin and then onLoginSuccessfull, onWrongAuth or an error dialog.
 * mViewEnabled and mAllowNameChange together decide which inputs are enabled. The setters for the
 * server list and anonymous purchase must run before onCreateView, because only that method reads
 * those flags.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.fragment.web.interaction.RegistrationDoneUrlParser;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.HapticFeedbackHandler;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.model.password.PasswordForgotResponse;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.storage.StorageRepositoryImpl;
import de.rendavia.mticket.peer.tconnect.TConnectServerPeer;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.request.password.PasswordForgotRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

/**
 * Base Fragment used for Login <br/>
 * <br/>
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} differentiates between the backend having the login button
 * at the bottom or not. Depending on the result, a different Layout will be inflated.<br/>
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} also triggers the creation of the TConnectServerListAdapter.
 */
public abstract class BaseLoginFragment extends BaseCartFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, TConnectServerListAdapter.OnTConnectServerClickListener {
    /**
     * Request codes passed to setTargetFragment. onActivityResult handles only
     * REQUEST_REGISTRATION itself and hands every other code, including REQUEST_TCONNECT, to the
     * superclass.
     */
    public static final int REQUEST_REGISTRATION = 30;
    public static final int REQUEST_TCONNECT = 31;
    public static final int REQUEST_FIRST_SUB = 32;
    /**
     * Id of the custom keyboard action shown on the password field. onEditorAction treats it the
     * same as IME_ACTION_DONE.
     */
    protected static final int IME_ACTION_ID_CUSTOM = 101;
    /**
     * A view with this id is sent by onClick down the same login path as R.id.btn_login.
     */
    protected static final int BUTTON_ID_PAYPAL = 4321;
    public static final String TAG = "BaseLoginFragment";

    /**
     * Bundle keys prefixed with the class name. onSaveInstanceState writes them, trimmed, only
     * while the fragment is visible, and restoreTextViewInstanceState reads them back.
     */
    private static final String KEY_USERNAME = BaseLoginFragment.class.getName() + ".username";
    private static final String KEY_PASSWORD = BaseLoginFragment.class.getName() + ".password";
    /**
     * Looked up under R.id.button_container in both layout variants. findViewById leaves it null
     * if the inflated layout has no such view.
     */
    protected FrameLayout mButtonContainer;
    /**
     * Tickeos username input field.
     */
    protected EditText mEditTextUsername;
    /**
     * Tickeos password input field.
     */
    protected EditText mEditTextPassword;
    /**
     * Password input field TextInputLayout.
     */
    protected TextInputLayout mTextInputLayoutPassword;
    /**
     * Tickeos Checkbox to enable or disable the stay logged in feature.
     */
    protected CheckBox mCheckboxStayLoggedIn;
    /**
     * Tickeos login button. Clicking it tries to log the user in.
     */
    protected View mButtonLogin;
    /**
     * Tickeos forgot password button. Clicking it allows the user to reset his password.
     */
    protected TextView mButtonPasswordForgot;
    /**
     * Tickeos register button. Clicking it redirects the user to the registration fragment.
     */
    protected TextView mButtonRegister;
    /**
     * Shown only when mBuyAnonEnabled is set. A click runs onPreLogin and then
     * doAnonymousPurchase.
     */
    protected Button mButtonBuyAnon;
    /**
     * Looked up only when the backend has no forgot-password feature, so that the remaining row
     * can be centred.
     */
    protected LinearLayout mLinearLayoutRegisterPassword;
    /**
     * Exists only in the top-button layout and stays null in the bottom layout, which is why
     * setViewEnabled checks it for null.
     */
    private RecyclerView mTConnectRecyclerView;
    /**
     * Created once in onCreateView while null and reused when the view is recreated. onDetach
     * destroys it and sets it to null, so the next view creation queries the servers again.
     */
    private TConnectServerListAdapter mTConnectAdapter;
    /**
     * Last state given to setViewEnabled, starting as true. onViewCreated applies it again so that
     * a recreated view keeps, for example, its disabled state during a running login.
     */
    private boolean mViewEnabled = true;
    /**
     * The username field is enabled only when both this flag and mViewEnabled are true.
     */
    private boolean mAllowNameChange = true;
    /**
     * Copied onto every login request through setAutoLogout on the request.
     */
    private boolean mDoAutoLogout;
    private LinearLayout mLoginHeader;
    /**
     * Read only in onCreateView while the adapter is null, so a change takes effect only before
     * the first view creation or after onDetach.
     */
    private boolean mTConnectEnabled = false;
    private boolean mBuyAnonEnabled = false;
    /**
     * Optional tracking event names. When null, onClickLogin and onClick fall back to the default
     * string resources.
     */
    protected String mTrackLoginButton = null;
    protected String mTrackForgotPasswordButton = null;

    /**
     * Blocks touches and shows a progress text before the asynchronous task starts. The listener
     * undoes both before it looks at the result, so the window becomes touchable again even for a
     * null result. A dialog appears only when the response carries a message; otherwise the case
     * is only logged.
     */
    private void executeForgotPasswordRequest(String text) {
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_password_reset));
        PasswordForgotRequest request = new PasswordForgotRequest(mActivity, text);
        de.rendavia.ticketkauf.service.HttpRequestTask<PasswordForgotResponse> task = new de.rendavia.ticketkauf.service.HttpRequestTask<>(
                new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<PasswordForgotResponse>() {
            @Override
            public void onAuthRequired() {
            }

            // onAuthRequired above is empty, so that callback causes no reaction here.
            @Override
            public void onRequestResult(RequestResult<PasswordForgotResponse> result) {
                updateProgressBar(false, "");
                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
                if (result == null) {
                    LogCat.e(TAG, "Password reset response is null");
                } else if (result.getData() == null || !result.getData().hasMessage()) {
                    LogCat.e(TAG, "Password reset response has no message");
                } else {
                    showForgotPasswordMessageDialog(result.getData().getMessage());
                }
            }
        });
        executeRequest(task, request);
    }

    /**
     * Passes the single request to the task's execute as a one-element array.
     */
    private static void executeRequest(de.rendavia.ticketkauf.service.HttpRequestTask<PasswordForgotResponse> task,
            PasswordForgotRequest request) {
        task.execute(new BaseHttpRequest[]{request});
    }

    /**
     * Checks both fields without stopping early, so an empty username and an empty password both
     * show their errors at once. Callers pass trimmed text, so input made only of spaces arrives
     * here as empty. Example: username "bob" and password "" returns false and marks only the
     * password field.
     */
    private boolean isUsernameAndPasswordValid(String username, String password) {
        boolean isValid = true;

        if (username == null || username.length() == 0) {
            isValid = false;
            mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));

        }
        if (password == null || password.length() == 0) {
            isValid = false;
            // The password toggle on the password layout is switched off while the EditText error is
            // set; the text watcher switches it back on at the next edit.
            mTextInputLayoutPassword.setPasswordVisibilityToggleEnabled(false);
            mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
        }

        return isValid;
    }

    /**
     * Sets only values that are present in the bundle and moves the cursor to the end. The posted
     * runnable in onCreateView runs this after setUserName, so a saved username replaces the
     * session username.
     */
    private void restoreTextViewInstanceState(Bundle savedInstanceState) {
        String usernameText = savedInstanceState.getString(KEY_USERNAME);
        String passwordText = savedInstanceState.getString(KEY_PASSWORD);
        if (usernameText != null) {
            mEditTextUsername.setText(usernameText);
            mEditTextUsername.setSelection(usernameText.length());
        }

        if (passwordText != null) {
            mEditTextPassword.setText(passwordText);
            mEditTextPassword.setSelection(passwordText.length());
        }
    }

    /**
     * Uses the stored session username and falls back to an empty field when the session throws
     * NoUsernameException.
     */
    private void setUserName() {
        try {
            mEditTextUsername.setText(MobileShopSession.getUsername(mActivity));
        } catch (NoUsernameException e) {
            mEditTextUsername.setText("");
        }
    }

    /**
     * The positive button has no listener, so pressing it only dismisses the dialog.
     */
    private void showForgotPasswordMessageDialog(final String message) {
        new AlertDialog.Builder(mActivity).setMessage(message).setPositiveButton(R.string.dialog_set, null).show();
    }

    /**
     * Chooses between two registration routes. A backend using a webview opens the registration
     * URL, with a done URL built from that URL and the configured done path. Otherwise
     * CustomerDataFragment opens with this fragment as its target and REQUEST_REGISTRATION, so its
     * result comes back through onActivityResult.
     */
    private void showRegisterFragment() {
        if (BackendManager.getActiveBackend().usesWebviewRegistration()) {
            String headlineStr = getString(R.string.headline_register);
            getEosFragmentManager().performFragmentTransaction(new BrowserInteractionFragment(BackendManager.getActiveBackend().getWebviewRegistrationUrl(),
                    RegistrationDoneUrlParser.getDoneURLWithPath(BackendManager.getActiveBackend().getWebviewRegistrationUrl(),
                            BackendManager.getActiveBackend().getWebviewRegistrationDoneUrl()), "", headlineStr,
                    false, false, getString(R.string.tickeos_tracking_view_browser_register)), "BrowserInteractionFragment");
        } else {
            Fragment mFragment = new CustomerDataFragment();
            mFragment.setTargetFragment(this, REQUEST_REGISTRATION);
            getEosFragmentManager().performFragmentTransaction(mFragment, "CustomerDataFragment");
        }
    }

    /**
     * Tracks the sign-up click and hides the keyboard using the clicked view's window token before
     * leaving the screen.
     */
    private void showRegistrationFragment(View v) {
        Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_sign_up));
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        showRegisterFragment();
    }

    /**
     * Every outcome calls onPostLogin first, which enables the views again and hides the progress,
     * and then runs its own follow-up. onActivityResult also calls this directly after a
     * registration, so that path skips the validation, the disabling and the checkbox saving done
     * in onLogin.
     */
    protected void executeLoginRequest(String username, String password, final boolean rememberLogin) {
        final LoginRequestBody credentials = new LoginRequestBody(username, password);
        final TickeosPostRequest loginRequest = LoginRequest.create(getContext(), credentials);
        loginRequest.setAutoLogout(mDoAutoLogout);
        // Wrong credentials give haptic error feedback and an HTTP 401 status built here, which is
        // passed to onWrongAuth.
        de.rendavia.ticketkauf.helper.AuthenticationErrorListener authCallback = new de.rendavia.ticketkauf.helper.AuthenticationErrorListener() {
            @Override
            public void onUserAuthentificationWrong() {
                LogCat.w(TAG, "onUserAuthentificationWrong");
                HapticFeedbackHandler.performErrorFeedback(getView());
                onPostLogin();
                onWrongAuth(new HttpResponseStatus(HttpURLConnection.HTTP_UNAUTHORIZED));
            }
        };
        RequestResultErrorCallback errorCallback = new RequestResultErrorCallback() {
            @Override
            public void onError(HttpResponseStatus status) {
                LogCat.w(TAG, "onErrorOccured status=" + status);
                // A 403 status still stores the username in the session before the error dialog.
                // The dialog and the error tracking happen only while the fragment is resumed.
                if (status.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    MobileShopSession.updateUsername(getContext(), username);
                }
                onPostLogin();
                if (isResumed()) {
                    CustomErrorDialog.build(getActivity(), status).show();
                    Tracking.getTracker().trackErrorEvent("global",
                            CustomErrorDialog.getMessage(getActivity(), status, null).toString());
                }
            }
        };
        // On success the session is logged in with the username, the returned authorizations and
        // the remember flag, before onLoginSuccessfull is told.
        RequestHandler<LoginResponse> loginHandler = new RequestHandler<LoginResponse>(authCallback, errorCallback) {
            @Override
            protected void handleResponse(LoginResponse response) {
                LogCat.v(TAG, "handleLoginResponse response=" + response);
                MobileShopSession.login(getContext(), username, response.getAuthorizations(), rememberLogin);

                // Backends with this feature also have the purchase confirmation flag set in the
                // session.
                if (BackendManager.getActiveBackend().hasFeatureSkipPurchaseConfirmation()) {
                    MobileShopSession.setPurchaseConfirmation(getActivity(), true);
                }
                onPostLogin();
                onLoginSuccessfull(rememberLogin);
            }
        };
        loginHandler.execute(loginRequest);
    }

    /**
     * Hides the tickeos register button and centers the password forgotten button.
     */
    protected void hideRegisterButtons() {
        // The forgot-password button is centred only when a register button exists to be hidden.
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.GONE);
            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Moves focus to the login button so the password field gives it up, then hides the keyboard
     * through the password field's window token. HIDE_NOT_ALWAYS leaves a keyboard open that the
     * user opened explicitly.
     */
    protected void hideVirtualKeyboard() {
        // Hide the software keyboard if it has been opened.
        mButtonLogin.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If this fragment is not in front, defer activity results until it gets in front again
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        // A registration counts only with RESULT_OK and when both extras contain at least one
        // printable, non-space character, as TextUtils.isGraphic checks. Example: password "  "
        // fails, so no login starts. The login then always uses remember set to true.
        switch (requestCode) {
            case REQUEST_REGISTRATION:
                if (resultCode == Activity.RESULT_OK) {
                    String username = data.getStringExtra(CustomerDataFragment.ARG_USERNAME);
                    String password = data.getStringExtra(CustomerDataFragment.ARG_PASSWORD);

                    // We have been called from the register fragment. Lets log the user in.
                    if (username != null && TextUtils.isGraphic(username) && password != null && TextUtils.isGraphic(password)) {
                        executeLoginRequest(username, password, true);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sends each click on to its handler by view id; ids that are not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        LogCat.w(TAG, "onClick");
        switch (v.getId()) {
            case R.id.btn_login:
            case BUTTON_ID_PAYPAL:
                onClickLogin();
                break;
            case R.id.btn_forgot_password:
                if (mTrackForgotPasswordButton != null) {
                    Tracking.getTracker().trackButtonEvent(mTrackForgotPasswordButton);
                } else {
                    Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_forgot_password));
                }
                // The native dialog is prefilled with the trimmed text of the username field.
                if (BackendManager.getActiveBackend().usesWebviewForgotPassword()) {
                    onForgotPasswordWebview();
                } else {
                    onForgotPasswordNative(mEditTextUsername.getText().toString().trim());
                }
                break;
            case R.id.btn_register:
                showRegistrationFragment(v);
                break;
            case R.id.btn_buy_unregistered:
                // onPreLogin disables the views and shows the progress. In this class they come
                // back only through onPostLogin or setViewEnabled.
                onPreLogin();
                doAnonymousPurchase();
                break;
            default:
                break;
        }
    }

    /**
     * Called from onClick right after onPreLogin has disabled the views and shown the progress.
     */
    protected abstract void doAnonymousPurchase();

    /**
     * Trims both fields, including the password. Example: " secret " is sent as "secret".
     */
    protected void onClickLogin() {
        if (mTrackLoginButton != null) {
            Tracking.getTracker().trackButtonEvent(mTrackLoginButton);
        } else {
            Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_login_button_login));
        }
        onLogin(mEditTextUsername.getText().toString().trim(), mEditTextPassword.getText().toString().trim(), mCheckboxStayLoggedIn.isChecked());
    }

    /**
     * Without the bottom-button feature, the top layout is inflated and its header gets the
     * username, password and main parts in that order, with the server list below. With the
     * feature, a single layout holds everything and loginMain is that root. The field lookups that
     * follow then run against loginMain in either case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The servers are queried only when this fragment enabled the feature and the backend
        // supports it. Otherwise the list is empty, the item count is 0, and the server-related
        // views below are hidden.
        if (mTConnectAdapter == null) {
            List<TConnectServer> mTConnectServers = Collections.emptyList();
            if (mTConnectEnabled && BackendManager.getActiveBackend().hasFeatureTickeosConnect()) {
                TConnectServerPeer peer = new TConnectServerPeer(getContext());
                mTConnectServers = peer.queryAll(null, true, null);
            }
            mTConnectAdapter = new TConnectServerListAdapter(mTConnectServers, BaseLoginFragment.this);
        }
        ViewGroup v;
        ViewGroup loginUsername;
        ViewGroup loginPassword;
        ViewGroup loginMain;
        if (!BackendManager.getActiveBackend().hasFeatureLoginButtonAtBottom()) {
            v = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login, container, false);
            mLoginHeader = v.findViewById(R.id.login_header);
            mTConnectRecyclerView = v.findViewById(R.id.tconnect);

            loginUsername = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_username, mLoginHeader, false);
            loginPassword = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_password, mLoginHeader, false);
            loginMain = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_main, mLoginHeader, false);
            mLoginHeader.addView(loginUsername);
            mLoginHeader.addView(loginPassword);
            mLoginHeader.addView(loginMain);
            mTConnectRecyclerView.setAdapter(mTConnectAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mTConnectRecyclerView.setLayoutManager(mLayoutManager);
            mEditTextUsername = loginUsername.findViewById(R.id.tv_username);
            mEditTextPassword = loginPassword.findViewById(R.id.tv_password);
            mTextInputLayoutPassword = loginPassword.findViewById(R.id.til_password);
            mButtonContainer = v.findViewById(R.id.button_container);
        } else {
            v = (ViewGroup) inflater.inflate(R.layout.tickeos_fragment_login_main_bottom, container, false);
            loginMain = v;
            mEditTextUsername = loginMain.findViewById(R.id.tv_username);
            mEditTextPassword = loginMain.findViewById(R.id.tv_password);
            mTextInputLayoutPassword = loginMain.findViewById(R.id.til_password);
            mCheckboxStayLoggedIn = v.findViewById(R.id.chk_stay_logged_in);
            mButtonPasswordForgot = v.findViewById(R.id.btn_forgot_password);
            mButtonRegister = v.findViewById(R.id.btn_register);
            mButtonBuyAnon = v.findViewById(R.id.btn_buy_unregistered);
            mButtonContainer = v.findViewById(R.id.button_container);
        }
        // These run in both branches and overwrite the bottom-branch lookups with the same ids
        // from the same root. In the top layout they search only the main part.
        mCheckboxStayLoggedIn = loginMain.findViewById(R.id.chk_stay_logged_in);
        mButtonPasswordForgot = loginMain.findViewById(R.id.btn_forgot_password);
        mButtonRegister = loginMain.findViewById(R.id.btn_register);
        mButtonBuyAnon = loginMain.findViewById(R.id.btn_buy_unregistered);

        // Looked up from the root view v, not from loginMain.
        mProgressbarHorizontal = v.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = v.findViewById(R.id.progressbar_text);
        TextView tconnecthint = loginMain.findViewById(R.id.tv_tconnect_hint);
        View tconnectDevider = loginMain.findViewById(R.id.tv_tconnect_first_devider);
        TextView loginhint = loginMain.findViewById(R.id.tv_login_hint);
        View sep = loginMain.findViewById(R.id.sep_alternatives);
        // The server hint and the divider appear only with at least one server. The separator
        // appears when there are servers or anonymous purchase is enabled. The login hint appears
        // only when it has text and there are no servers. Example: 0 servers with anonymous
        // purchase on gives a visible separator and hidden server views.
        if (tconnecthint != null) {
            tconnecthint.setVisibility(mTConnectAdapter.getItemCount() < 1 ? View.GONE : View.VISIBLE);
        }

        if (tconnectDevider != null) {
            tconnectDevider.setVisibility(mTConnectAdapter.getItemCount() < 1 ? View.GONE : View.VISIBLE);
        }

        if (sep != null) {
            sep.setVisibility(mTConnectAdapter.getItemCount() < 1 && !mBuyAnonEnabled ? View.GONE : View.VISIBLE);
        }
        if (loginhint != null) {
            loginhint.setVisibility((loginhint.getText().length() > 0 && mTConnectAdapter.getItemCount() < 1) ? View.VISIBLE : View.GONE);
        }

        // Setup soft keyboard action "done" click
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_login), IME_ACTION_ID_CUSTOM);
        // Routes the password keyboard actions to onEditorAction.
        mEditTextPassword.setOnEditorActionListener(this);

        // Clears the error on every edit and turns the visibility toggle back on, undoing what
        // isUsernameAndPasswordValid set.
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                /** Remove password error if there is any **/
                mEditTextPassword.setError(null);
                mTextInputLayoutPassword.setPasswordVisibilityToggleEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        // The forgot-password button gets a listener only when the backend has the feature;
        // otherwise it is hidden and the row that held it is centred.
        if (mButtonPasswordForgot != null) {
            if (BackendManager.getActiveBackend().hasFeatureForgotPassword()) {
                mButtonPasswordForgot.setOnClickListener(this);
            } else {
                mButtonPasswordForgot.setVisibility(View.GONE);
                mLinearLayoutRegisterPassword = loginMain.findViewById(R.id.linear_layout_register_password);
                if (mLinearLayoutRegisterPassword != null) {
                    mLinearLayoutRegisterPassword.setGravity(Gravity.CENTER);
                }
            }
        }

        // Without the registration feature, the register button is hidden through
        // hideRegisterButtons instead of getting a listener.
        if (mButtonRegister != null) {
            if (BackendManager.getActiveBackend().hasFeatureRegistration()) {
                mButtonRegister.setOnClickListener(this);
            } else {
                hideRegisterButtons();
            }
        }

        // The listener is set even while the button is hidden; mBuyAnonEnabled controls only the
        // visibility.
        if (mButtonBuyAnon != null) {
            mButtonBuyAnon.setOnClickListener(this);
            mButtonBuyAnon.setVisibility(mBuyAnonEnabled ? View.VISIBLE : View.GONE);
        }
        if (mCheckboxStayLoggedIn != null) {
            // Saved checkbox state, with true as the default when nothing has been stored yet.
            boolean checked = SharedPrefs.readBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true);
            /** If the backend doesn't have 'checkbox stay logged in' feature hide it, and check it for the user **/
            if (!BackendManager.getActiveBackend().hasFeatureStayLoggedIn()) {
                mCheckboxStayLoggedIn.setVisibility(View.GONE);
                checked = true;
            }
            mCheckboxStayLoggedIn.setChecked(checked);
        }
        /** If the backend doesn't have native login feature hide the login views **/
        if (!BackendManager.getActiveBackend().hasFeatureNativeLogin()) {
            if (mEditTextUsername != null) {
                mEditTextUsername.setVisibility(View.GONE);
            }
            if (mEditTextPassword != null) {
                mEditTextPassword.setVisibility(View.GONE);
            }
            if (mCheckboxStayLoggedIn != null) {
                mCheckboxStayLoggedIn.setVisibility(View.GONE);
            }
            // mButtonLogin is not assigned in this class, so it may still be null here.
            if (mButtonLogin != null) {
                mButtonLogin.setVisibility(View.GONE);
            }
            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setVisibility(View.GONE);
            }
            if (mButtonRegister != null) {
                mButtonRegister.setVisibility(View.GONE);
            }
            if (sep != null) {
                sep.setVisibility(View.GONE);
            }
        }


        // Posted to the current thread's message loop, so it runs after onCreateView has returned.
        // The session username is set first, then any saved text replaces it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setUserName();
                if (savedInstanceState != null) {
                    restoreTextViewInstanceState(savedInstanceState);
                }
            }
        });

        return v;
    }

    /**
     * Releases the adapter and sets it to null, so the next onCreateView builds a new one and
     * reads the servers again.
     */
    @Override
    public void onDetach() {
        if (mTConnectAdapter != null) {
            mTConnectAdapter.destroy();
            mTConnectAdapter = null;
        }
        super.onDetach();
    }

    /**
     * Reacts to the custom action, Done, or an Enter key press. A login starts only while the
     * login button is enabled, which setViewEnabled(false) prevents during a running request.
     * Those events are consumed even when nothing starts.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == IME_ACTION_ID_CUSTOM || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (mButtonLogin.isEnabled()) {
                // Goes through onClick with the login button, so the id switch there decides what
                // runs.
                onClick(mButtonLogin);
            }
            return true;
        }
        return false;
    }

    /**
     * Prefills the dialog only with a non-empty username and puts the cursor at its end.
     */
    protected void onForgotPasswordNative(String username) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        final EditText edtUsername = view.findViewById(R.id.forgotpassword_username);

        /** If username editText is not null, username text is not null and not empty **/
        if (edtUsername != null && username != null && username.length() >= 1) {
            /** Set username text and set the cursor to the end **/
            edtUsername.setText(username);
            edtUsername.setSelection(username.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_password_reset_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_set, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        // The positive button's listener is replaced after show(), so the dialog stays open on
        // empty input instead of closing. The dialog text is not trimmed, so " " passes the length
        // check.
        final AlertDialog dialog = builder.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtUsername != null) {
                    String username = edtUsername.getText().toString();
                    if (username.length() > 0) {
                        dialog.dismiss();
                        executeForgotPasswordRequest(username);
                    } else {
                        edtUsername.setError(getString(R.string.field_required));
                    }
                }
            }
        });
        // Focuses the username field and places the cursor at its end.
        EosViewUtils.setKeyboardFocusAndCursorToEnd(edtUsername);
    }

    /**
     * Opens the backend's forgot-password page with its done URL. No target fragment is set, so no
     * result comes back to this fragment.
     */
    protected void onForgotPasswordWebview() {
        String forgotPasswordURL = BackendManager.getActiveBackend().getWebviewForgotPasswordUrl();
        String forgotPasswordDoneURL = BackendManager.getActiveBackend().getWebviewForgotPasswordDoneUrl();
        String headline = getString(R.string.login_btn_forgot_password_underline);
        BrowserInteractionFragment frag = new BrowserInteractionFragment(forgotPasswordURL, forgotPasswordDoneURL,
                null, headline, false);
        getEosFragmentManager().performFragmentTransaction(frag, "BrowserInteractionFragment");
    }


    /**
     * Invalid input only marks the fields and leaves the views enabled. Valid input disables the
     * views, shows the progress and stores the checkbox state before the request, so the state is
     * kept even if the login fails.
     */
    protected void onLogin(final String username, final String password, final boolean rememberLogin) {
        if (isUsernameAndPasswordValid(username, password)) {
            setViewEnabled(false);
            updateProgressBar(true, "");

            saveCheckboxState(rememberLogin);
            hideVirtualKeyboard();

            executeLoginRequest(username, password, rememberLogin);
        }
    }

    /**
     * Called after {@link #executeLoginRequest(String, String, boolean)} has logged the user in successfully.
     */
    protected abstract void onLoginSuccessfull(boolean rememberLogin);

    /**
     * Runs after every login outcome. When the fragment has no context, it does nothing at all and
     * the views stay disabled. Otherwise it removes the last ticket sync time, enables the views,
     * hides the progress, enables the navigation button and starts a storage sync.
     */
    protected void onPostLogin() {
        if (getContext() != null) {
            SharedPrefs.removeValue(getContext(), MobileShopPrefKey.LAST_TICKET_SYNC);
            setViewEnabled(true);
            updateProgressBar(false, "");
            getNavigationController().setButtonEnabled(true);
            new StorageRepositoryImpl().syncStorage(getContext());
        }
    }

    /**
     * Same disabling and progress as onLogin, without checking input or sending a request.
     */
    protected void onPreLogin() {
        setViewEnabled(false);
        updateProgressBar(true, "");
    }

    @Override
    public void onResume() {
        // The superclass runs first, then results that onActivityResult deferred while the
        // fragment was not resumed are replayed, for example a registration that finished while it
        // was in the background.
        super.onResume();

        replayDeferredActivityResults();
        Tracking.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_login));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Text is saved only while visible; the posted runnable in onCreateView restores it.
        if (isVisible()) {
            outState.putString(KEY_USERNAME, mEditTextUsername.getText().toString().trim());
            outState.putString(KEY_PASSWORD, mEditTextPassword.getText().toString().trim());
        }
    }

    @Override
    public void onTConnectServerClick(TConnectServer server) {
        // Opens the browser fragment for the clicked server.
        startTConnectFragment(server);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sync view enabling/disabling for when view is recreated (i.e. configuration changes)
        setViewEnabled(mViewEnabled);
    }

    /**
     * Logs out a registered, authenticated session before showing the error. The dialog and the
     * tracking require the fragment to be resumed and attached.
     */
    protected void onWrongAuth(HttpResponseStatus status) {
        if (MobileShopSession.isRegisteredAndAuthenticated(mActivity)) {
            MobileShopSession.logout(mActivity);
        }

        if (isResumed() && getActivity() != null) {
            CustomErrorDialog.build(getActivity(), status).show();
            Tracking.getTracker().trackErrorEvent("global",
                    CustomErrorDialog.getMessage(getActivity(), status, null).toString());

        }
    }

    /**
     * Stored under the same key that onCreateView reads to set the checkbox.
     */
    protected void saveCheckboxState(boolean checked) {
        SharedPrefs.saveBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_LOGIN, checked);
    }

    /**
     * Takes effect at once when the views exist, combined with the current enabled state.
     */
    public void setAllowNameChange(boolean allowNameChange) {
        mAllowNameChange = allowNameChange;
        if (mEditTextUsername != null) {
            mEditTextUsername.setEnabled(mViewEnabled && allowNameChange);
        }
    }

    /**
     * Sets whether the login request performs an automatic logout.
     */
    protected void setAutoLogout(boolean autoLogout) {
        mDoAutoLogout = autoLogout;
    }

    /**
     * Read only in onCreateView, so it applies to the next view that is created.
     */
    public void setBuyAnonEnabled(boolean buyAnonEnabled) {
        mBuyAnonEnabled = buyAnonEnabled;
    }

    /**
     * Must be called before the adapter is created in onCreateView to have an effect.
     */
    protected void setTConnectEnabled(final boolean enabled) {
        mTConnectEnabled = enabled;
    }

    public void setTrackForgotPasswordButton(String trackForgotPasswordButton) {
        mTrackForgotPasswordButton = trackForgotPasswordButton;
    }

    public void setTrackLoginButton(String trackLoginButton) {
        mTrackLoginButton = trackLoginButton;
    }

    /**
     * The state is stored even before any view exists. Only the username field is checked for
     * null; once it exists, the other fields except the login button and the server list are used
     * directly.
     */
    protected void setViewEnabled(boolean enabled) {
        mViewEnabled = enabled;

        if (mEditTextUsername != null) {
            mEditTextUsername.setEnabled(enabled && mAllowNameChange);
            mEditTextPassword.setEnabled(enabled);
            mCheckboxStayLoggedIn.setEnabled(enabled);
            if (mButtonLogin != null) {
                mButtonLogin.setEnabled(enabled);
            }
            mButtonRegister.setEnabled(enabled);
            mButtonPasswordForgot.setEnabled(enabled);
            mButtonBuyAnon.setEnabled(enabled);
            if (mTConnectRecyclerView != null) {
                mTConnectRecyclerView.setEnabled(enabled);
            }
        }
    }

    /**
     * Clears the headline, hides the progress and hides the navigation on the login screen.
     */
    @Override
    protected void setupNavigation() {
        LogCat.w(TAG, "setupNavigation");
        getNavigationController().setHeadline("");
        updateProgressBar(false, "");
        getNavigationController().hide();
    }

    /**
     * The browser fragment gets this fragment as its target with REQUEST_TCONNECT, and
     * onActivityResult passes that code to the superclass.
     */
    protected void startTConnectFragment(TConnectServer server) {
        String headline = getString(R.string.headline_login);
        Fragment fragment = new TConnectBrowserFragment(server, headline);
        fragment.setTargetFragment(this, REQUEST_TCONNECT);

        startFragment(fragment, null);
    }
}
