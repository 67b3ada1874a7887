/*
 * Screen for changing the customer's login credentials, with form fields defined by the server. On
 * each start it requests the field layout, then builds views from the returned layout blocks and
 * wraps them in a GeneralFieldHandler. The first user edit enables the save button and sets
 * userMustSave. Saving validates locally, writes the field values into a JSON body and posts it.
 * The save listener then shows a success dialog that leaves the screen, marks server field errors
 * inline, or shows an error dialog, and logs out a registered user when the server's next action
 * is LOGOUT. While userMustSave is set, pressing back opens a dialog offering to save or leave.
 */
package de.rendavia.mticket.fragment.password;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomDialog;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.password.CustomerLoginCredentialsFieldsResponse;
import de.rendavia.mticket.model.password.CustomerLoginCredentialsSaveResponse;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.password.CustomerLoginCredentialsFieldsRequest;
import de.rendavia.mticket.request.password.CustomerLoginCredentialsSaveRequest;
import de.rendavia.mticket.session.LogoutTask;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.util.List;

public class CustomerLoginCredentialsFragment extends BaseFragment implements View.OnClickListener, LayoutFieldView.OnFieldValueChangedListener, TickeosActivity.OnBackPressedListener
{

  /**
   * Log tag for this screen's LogCat messages.
   */
  public static final String TAG = "CustomerLoginCredentialsFragment";

  // view
  private ProgressBar mProgressBar;

  private TextView mProgressText;

  private LinearLayout mInflationArea;

  // var
  /** Editor for fields */
  private LayoutBlockManager mLayoutBlockManager;

  /**
   * Null until the first successful fields response has been inflated, and executeSaveRequest does
   * nothing while it is null.
   */
  private FieldHandler mFieldHandler;

  /** True while the layout fields are being built */
  private boolean layoutFieldsInitializing;

  /**
   * Set by the first user edit and cleared nowhere in this class. It keeps save enabled after a
   * fields reload and makes back press ask before leaving.
   */
  private boolean userMustSave;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu is called for this fragment at all.
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Drops the info menu item while this screen is shown.
    menu.removeItem(R.id.tickeos_main_menu_info);
  }

  @Override
  public boolean isAuthenticationRequired()
  {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_passwordchange, container, false);

    mProgressBar = (ProgressBar) view.findViewById(R.id.tickeos_progressbar_big_bar);
    mProgressText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);
    mInflationArea = (LinearLayout) view.findViewById(R.id.tickeos_passwordchange_inflation_area);
    mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
    mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

    // Blocks are added to and cleared from mInflationArea through this manager.
    mLayoutBlockManager = new LayoutBlockManager(this, mInflationArea, false);

    return view;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Fields are fetched on every start, and inflateLayoutBlocks clears the old blocks, so
    // returning to the screen rebuilds the form.
    executeFieldsRequest();
    // Registers this fragment so onBackPressed below can intercept back while there are unsaved
    // edits.
    mActivity.setLocalOnBackPressedListener(this);
  }

  // navigation
  @Override
  protected void setupNavigation()
  {
    getNavigationController().show();
    getNavigationController().setHeadline(R.string.headline_passwordchange);

    getNavigationController().updateButton(getString(R.string.button_save), this);
    // Save stays disabled until onFieldValueChanged sees a user edit.
    getNavigationController().setButtonEnabled(false);
    getNavigationController().setBottomNavigationHint("");
  }

  // buttons
  @Override
  public void onClick(View v)
  {
    // hide keyboard
    View currentFocus = getActivity().getCurrentFocus();
    if (currentFocus != null)
      currentFocus.clearFocus();

    // save password
    executeSaveRequest();
  }

  /**
   * Executes the request asynchronously and reports the result to the given listener.
   */
  private <T> HttpRequestTask<T> executeRequest(BaseHttpRequest<T> request, HttpRequestTask.RequestListener<T> responseListener)
  {
    HttpRequestTask<T> requestTask = new HttpRequestTask<T>(responseListener);
    requestTask.execute(request);
    return requestTask;
  }

  /**
   * The big progress view hides the inflation area until mPasswordChangeFieldsListener receives
   * the result.
   */
  private void executeFieldsRequest()
  {
    getNavigationController().setButtonEnabled(false);
    updateProgressBar(true, "");
    getNavigationController().setBottomNavigationHint("");

    showBigProgressBar(R.string.progress_passwordchange_fields);

    CustomerLoginCredentialsFieldsRequest request = new CustomerLoginCredentialsFieldsRequest(mActivity);
    executeRequest(request, mPasswordChangeFieldsListener);
  }

  private void executeSaveRequest()
  {
    // hasLocalErrors is checked before anything is disabled, so a validation failure leaves the
    // save button and window usable.
    if (mFieldHandler == null || mFieldHandler.hasLocalErrors(true))
      return;

    getNavigationController().setButtonEnabled(false);
    // Touch input stays blocked while saving. The save listener clears this flag in its branches
    // that run while the fragment is visible.
    WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
    updateProgressBar(true, getString(R.string.dialog_progress_wait_passwordchange_save));
    getNavigationController().setBottomNavigationHint("");

    // create json data from fields
    JsonObject changeRequestData = new JsonObject();
    // Field values become the JSON body of the save request, and the result goes to
    // mPasswordChangeSaveListener.
    mFieldHandler.putFieldValues(changeRequestData, false, false);
    LogCat.v(TAG, "executeSaveRequest()");

    CustomerLoginCredentialsSaveRequest request = new CustomerLoginCredentialsSaveRequest(mActivity, changeRequestData);
    executeRequest(request, mPasswordChangeSaveListener);
  }

  // inflation
  private void inflateLayoutBlocks(List<BaseLayoutBlock> layoutBlocks)
  {
    // While this flag is true, onFieldValueChanged ignores callbacks, so filling the fields is not
    // taken for a user edit.
    layoutFieldsInitializing = true;

    // Clearing happens before the null check, so an invalid response leaves the form area empty.
    mLayoutBlockManager.clear();

    if (layoutBlocks == null)
    {
      LogCat.e(TAG, "Server returning invalid response");
      return;
    }

    mLayoutBlockManager.addBlocks(layoutBlocks);

    // This fragment is passed as the value-change listener, which routes edits to
    // onFieldValueChanged.
    mFieldHandler = new GeneralFieldHandler(mActivity, mLayoutBlockManager.getBlocks(), null, this);

    layoutFieldsInitializing = false;
  }

  // layout field listeners
  @Override
  public void onFieldValueChanged(LayoutFieldView layoutField)
  {
    // Only edits made after inflation count. They enable save and show the hint that the data must
    // be saved.
    if (!layoutFieldsInitializing)
    {
      userMustSave = true;
      getNavigationController().setButtonEnabled(true);
      getNavigationController().setBottomNavigationHint(getString(R.string.customer_data_hint_text));
    }
  }

  /**
   * Handles the field layout response from executeFieldsRequest.
   */
  private final HttpRequestTask.RequestListener<CustomerLoginCredentialsFieldsResponse> mPasswordChangeFieldsListener = new HttpRequestTask.RequestListener<CustomerLoginCredentialsFieldsResponse>()
  {

    @Override
    public void onAuthRequired()
    {
    }

    @Override
    public void onRequestResult(RequestResult<CustomerLoginCredentialsFieldsResponse> result)
    {
      // A result arriving while the fragment is not visible is dropped without touching the views.
      if (!isVisible())
        return;

      hideBigProgressBar();
      updateProgressBar(false, "");
      getNavigationController().setButtonEnabled(true); // back
      
      // executeFieldsRequest cleared the hint, so after a reload with earlier edits, the save
      // state and hint are restored here.
      if (userMustSave) {
        getNavigationController().setButtonEnabled(true);
        getNavigationController().setBottomNavigationHint(getString(R.string.customer_data_hint_text));
      }
      
      // A missing response is only logged, and the form area stays empty.
      if (result.getResponse() == null)
      {
        LogCat.e(TAG, "onRequestResult: reponse object is null");
      }
      else
      {
        HttpResponseStatus status = result.getResponse().getHttpResponseStatus();
        // Only an OK status builds the form. Any other status shows an error dialog and is tracked
        // as a "global" error.
        if (status.getStatusCode() == HttpResponseStatus.OK)
        {
          inflateLayoutBlocks(result.getData().getLayoutBlocks());
        }
        else
        {
          CustomErrorDialog.build(mActivity, status).show();
          Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), status, null).toString());
        }
      }
    }

  };

  /** Listener for our password change save result. */
  private final HttpRequestTask.RequestListener<CustomerLoginCredentialsSaveResponse> mPasswordChangeSaveListener = new HttpRequestTask.RequestListener<CustomerLoginCredentialsSaveResponse>()
  {
    /** called on wrong authentication */
    @Override
    public void onAuthRequired()
    {
      // Only logged; the save flow does not handle auth here.
      LogCat.w(TAG, "onAuthRequired");
    }

    /** Logs out the user if a registered user is logged in */
    private void logoutUser()
    {
      // Only a registered login is logged out. The logout runs on the thread pool executor, so it
      // does not queue behind other serial AsyncTasks.
      if (MobileShopSession.isCurrentAuthTypeRegistered(mActivity))
      {
        // Perform logout of registered user.
        new LogoutTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }

    /** Receive the response of the save request */
    @Override
    public void onRequestResult(RequestResult<CustomerLoginCredentialsSaveResponse> result)
    {
      // Order of steps: restore the UI, report the outcome, then handle a server-requested logout,
      // which can run even when the fragment is not visible.
      CustomerLoginCredentialsSaveResponse response;
      boolean dialogShown = false;

      // No response at all: the listener logs and returns.
      if (result.getResponse() == null)
      {
        LogCat.e(TAG, "onRequestResult: password change reponse is null");
        return;
      }

      HttpResponseStatus status = result.getResponse().getHttpResponseStatus();

      // Without parsed data, the UI is restored only if visible, but the error dialog is shown
      // either way.
      if (result.getData() == null)
      {
        if (isVisible())
        {
          hideBigProgressBar();
          updateProgressBar(false, "");
          WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
          getNavigationController().setButtonEnabled(true);
        }
        CustomErrorDialog.build(mActivity, status).show();
        Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), status, null).toString());
        return;
      }
      else
      {
        response = result.getData();
      }

      // -- parse result -> refresh field view / show error dialog
      if (isVisible())
      {
        // Undoes everything executeSaveRequest set before the outcome is shown.
        hideBigProgressBar();
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
        getNavigationController().setButtonEnabled(true);

        // Success needs both an OK status and no field errors. For example, OK with errors falls
        // through to the error branch below.
        if (status.getStatusCode() == HttpResponseStatus.OK && !response.hasErrors())
        {
          String msg = getString(R.string.passwordchange_saved_successful_msg);
          // A message from the server replaces the default success text.
          if (response.hasMessage())
            msg = response.getMessage();

          if (response.hasUsername())
          {
            // A username returned by the server is written into the session.
            MobileShopSession.updateUsername(mActivity, response.getUsername());
          }

          AlertDialog.Builder alert = CustomInfoDialog.build(mActivity);
          alert.setMessage(msg);
          alert.setTitle(null);
          alert.setOnDismissListener(new DialogInterface.OnDismissListener()
          {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
              // The null check covers the fragment being detached by the time the dialog closes.
              if (getFragmentManager() != null)
              {
                getFragmentManager().popBackStack(); // back to panel
              }
            }
          });
          CustomDialog.setDefaultButton(alert, R.string.dialog_set, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              if (getFragmentManager() != null)
              {
                getFragmentManager().popBackStack(); // back to panel
              }
            }
          }).show();

          // Tells the logout step below that leaving the screen is left to this dialog.
          dialogShown = true;
        }
        else
        {
          // Server-side field errors are shown inline when a form exists. Otherwise, including OK
          // status with errors but no field handler, the generic error dialog is shown.
          if (mFieldHandler != null && response.hasErrors())
          {
            // Show (server side) input errors in their corresponding fields.
            mFieldHandler.setErrors(response.getErrors());
          }
          else
          {
            CustomErrorDialog.build(mActivity, status).show();
            Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), status, null).toString());
          }
        }
      }

      // -- logout requested by backend -> logout and go back to panel
      if (response.getNextAction() != null && "LOGOUT".equalsIgnoreCase(response.getNextAction().getAction()))
      {
        // The action name is compared ignoring case, and the check runs even when the fragment is
        // not visible.
        LogCat.w(TAG, "Logout requested by server!");

        logoutUser();

        // finish fragment when dialog is not shown, otherwise it will be finished after dismissing the dialog (see:
        // onDismiss)
        if (!dialogShown && getFragmentManager() != null)
        {
          getFragmentManager().popBackStack(); // back to panel
        }
      }
    }
  };

  /**
   * Swaps the form for a full-size spinner with the given message.
   */
  public void showBigProgressBar(int messageResId)
  {
    mInflationArea.setVisibility(View.GONE);
    mProgressBar.setVisibility(View.VISIBLE);

    mProgressText.setText(messageResId);
    mProgressText.setVisibility(View.VISIBLE);
  }

  /**
   * Reverse of showBigProgressBar, showing the form again.
   */
  public void hideBigProgressBar()
  {
    mProgressBar.setVisibility(View.GONE);
    mProgressText.setVisibility(View.GONE);

    mInflationArea.setVisibility(View.VISIBLE);
  }

  /**
   * Returning true consumes the back press. Without edits it returns false and back proceeds
   * normally.
   */
  @Override
  public boolean onBackPressed()
  {
    // if user must save -> inform that user always must save
    if (isVisible() && userMustSave)
    {
      // Asks whether to save before leaving.
      AlertDialog.Builder alert = CustomInfoDialog.build(mActivity).setMessage(getString(R.string.customer_data_save_dialog_text)).setTitle(null);

      // set buttons
      alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.dismiss();
          View currentFocus = getActivity().getCurrentFocus();
          if (currentFocus != null)
          {
            currentFocus.clearFocus();
          }
          // Runs the same save path as the navigation button, including local validation.
          executeSaveRequest();

        }
      });
      // Leaves the screen without saving.
      alert.setNegativeButton(R.string.customer_data_save_dialog_button_dismiss, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          // close dialog, go back to panel
          getFragmentManager().popBackStack();
        }
      });
      alert.setNeutralButton("", null);
      alert.show();

      return true;
    }
    
    return false;
  }

}
