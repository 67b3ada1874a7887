/*
 * Login screen shown before checkout that holds the cart price request body passed in at
 * construction. After the user logs in or picks anonymous purchase, it sends a cart price request
 * with the matching auth type. A successful response, together with the request body, goes back as
 * an Intent result, and the fragment pops itself off the back stack. Error statuses first go to
 * the product-not-found helper, and only unhandled ones show an error dialog and are tracked. At
 * most one request runs at a time: starting a new one or stopping the fragment cancels the current
 * one.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.helper.ProductNotFoundHelper;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.cartprice.CartPriceRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.helper.ErrorListener;
import de.rendavia.ticketkauf.helper.AuthenticationErrorListener;
import de.tickeos.mobile.android.R;

/**
 * For logging in before the checkout is carried out
 *
 */
public class PurchaseLoginFragment extends BaseLoginFragment implements AuthenticationErrorListener, ErrorListener
{
  /**
   * Argument key for the request body, read back in onCreate. It has the same string value as
   * RES_REQUEST_BODY, but that one is only used as an extra in the result Intent, so the two never
   * share a bundle.
   */
  private static final String ARG_REQUEST_BODY = PurchaseLoginFragment.class.getName() + ".REQUEST_BODY";

  public static final String RES_CART_PRICE_RESPONSE = PurchaseLoginFragment.class.getName() + ".CART_PRICE_RESPONSE";

  public static final String RES_REQUEST_BODY = PurchaseLoginFragment.class.getName() + ".REQUEST_BODY";

  /**
   * Request in flight, or null once its cleanup has run.
   */
  private RequestHandler<?> mCurrentRequest;

  private CartPriceRequestBody mCartPriceRequestBody;

  /**
   * Auth type of the most recent cart price request, either CartPriceRequest.AUTH_LOGIN or
   * AUTH_ANON in this class.
   */
  private int mAuthType;

  private ProductNotFoundHelper mProductNotFoundHelper;

  private boolean mRememberLogin;

  public PurchaseLoginFragment()
  {
    // Empty constructor required for fragment subclasses
  }

  /**
   * Storing the body in the fragment arguments lets it survive the fragment being recreated,
   * unlike a plain field.
   */
  public PurchaseLoginFragment(CartPriceRequestBody requestBody)
  {
    this();

    initArguments().putParcelable(ARG_REQUEST_BODY, requestBody);
  }

  /**
   * Sends the priced cart and the request body it was priced for back to the caller as RESULT_OK,
   * then closes this login screen.
   */
  private void deliverCartPriceResponse(CartPriceResponse response)
  {
    Intent i = new Intent();
    i.putExtra(RES_CART_PRICE_RESPONSE, response);
    i.putExtra(RES_REQUEST_BODY, mCartPriceRequestBody);
    deliverResult(Activity.RESULT_OK, i);

    getEosFragmentManager().popBackStack();
  }

  /**
   * Locks the view and shows progress until the handler's doCleanup runs, and hands a response to
   * deliverCartPriceResponse.
   */
  private void doCartPriceRequest(final int authType)
  {
    setViewEnabled(false);
    updateProgressBar(true, "");

    mAuthType = authType;

    // Cancelling the previous request means a double tap (login, then anonymous) delivers only the
    // newest response.
    if (mCurrentRequest != null)
      mCurrentRequest.cancel();
    CartPriceRequest request = CartPriceRequest.getInstance(mActivity, mCartPriceRequestBody, authType);
    mCurrentRequest = new RequestHandler<CartPriceResponse>(this, this)
    {

      @Override
      protected void doCleanup()
      {
        updateProgressBar(false, "");
        setViewEnabled(true);

        // The identity check keeps a cancelled older handler, cleaning up late, from nulling out
        // the reference to a newer request.
        if (mCurrentRequest == this)
          mCurrentRequest = null;
        super.doCleanup();
      }

      @Override
      protected void handleResponse(CartPriceResponse response)
      {
        deliverCartPriceResponse(response);
      }
    }
        .execute(request);
  }

  /**
   * Anonymous purchase is offered only when all three hold: the backend has the feature, the
   * anonymous type is not "none", and the cart allows it.
   */
  private boolean isAnonPurchasable()
  {
    if (!BackendManager.getActiveBackend().hasFeatureAnonymousPurchase())
      return false;
    if ("none".equals(ServiceUtils.getAnonymousType(mActivity)))
      return false;
    if (!this.mCartPriceRequestBody.getCart().isAnonPurchaseable())
      return false;
    return true;
  }

  @Override
  protected void doAnonymousPurchase()
  {
    // The session and the cart are both flagged before the request is built, so the body sent with
    // AUTH_ANON already carries the confirmation.
    MobileShopSession.setAnonymous(getActivity(), true);
    mCartPriceRequestBody.getCart().setAnonymousConfirmed(true);
    doCartPriceRequest(CartPriceRequest.AUTH_ANON);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTConnectEnabled(true);

    mCartPriceRequestBody = getArguments().getParcelable(ARG_REQUEST_BODY);
    mProductNotFoundHelper = new ProductNotFoundHelper(getActivity(), getEosFragmentManager(), getCartContextProvider());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    setBuyAnonEnabled(isAnonPurchasable());

    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Since we do not use the login button of the BaseLoginFragment in PurchaseLoginFragment,
    // but our own layout, we have to get rid of the old button and inflate the new layout here.
    mButtonContainer.removeAllViews();

    // With attachToRoot true, inflate returns mButtonContainer itself, so findViewById searches
    // the freshly added button layout.
    View inflated = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
    mButtonLogin = inflated.findViewById(R.id.btn_login);
    mButtonLogin.setClickable(true);
    mButtonLogin.setOnClickListener(this);

    return view;
  }

  /**
   * Only statuses the product-not-found helper does not handle reach the generic dialog and the
   * "global" error tracking.
   */
  @Override
  public void onErrorOccurred(HttpResponseStatus responseStatus)
  {
    if (!mProductNotFoundHelper.handleResponseStatus(responseStatus))
    {
      CustomErrorDialog.build(getActivity(), responseStatus).show();
      Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), responseStatus, null).toString());
    }
  }

  @Override
  protected void onLoginSuccessfull(boolean rememberLogin)
  {
    this.mRememberLogin = rememberLogin;

    // After a successful login the cart is priced again with AUTH_LOGIN; anonymous purchase uses
    // AUTH_ANON.
    doCartPriceRequest(CartPriceRequest.AUTH_LOGIN);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    getNavigationController().setHeadline(R.string.headline_login);
  }

  @Override
  public void onStop()
  {
    // An in-flight cart price request is cancelled when the screen stops. A new one starts only
    // with another login or anonymous choice.
    if (mCurrentRequest != null)
      mCurrentRequest.cancel();
    super.onStop();
  }

  @Override
  public void onUserAuthentificationWrong()
  {
    // A wrong-credentials callback is turned into an UNAUTHORIZED status for the base class's
    // wrong-auth handling.
    onWrongAuth(new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED));
  }

  @Override
  public boolean isAuthenticationRequired()
  {
    // False, because this screen is where the user logs in or chooses anonymous purchase.
    return false;
  }

}
