/*
 * Shows the payment methods a user can pick, grouped into categories and drawn as rows inside
 * layout block views, and routes a tap on a row to storing the method, editing its parameters or
 * going on to the ticket summary. In the purchase flow the categories come from the cart's price
 * response; when called standalone the fragment sends its own list request. Add, remove and
 * set-default responses, and results from PaymentParameterFragment, all pass a new payment list to
 * refreshPaymentList, which recategorizes it and rebuilds the rows. mCategories is the shared
 * state: it is saved with the instance state, and setting it to null forces a reload. Before a
 * request is sent, touches are blocked and a progress bar is shown; the response handlers and
 * cleanupRequest undo both.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentListContainer;
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse;
import de.rendavia.mticket.model.payment.PaymentMethodListResponse;
import de.rendavia.mticket.model.payment.PaymentMethodRemoveResponse;
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.modelutils.BlockUtils;
import de.rendavia.mticket.request.payment.PaymentMethodListRequest;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows are rebuilt from scratch when a logo drawable finishes loading or a resource download ends,
 * so logos that arrive late still appear.
 */
public class PaymentListFragment extends BasePaymentFragment implements AdapterView.OnItemClickListener, UrlDrawableCache.Listener 
{

    public static final String TAG = "PaymentListFragment";
	/**
	 * Passed through setTargetFragment to PaymentParameterFragment; onActivityResult handles only
	 * this code itself and hands any other code to super.
	 */
	private static final int REQUEST_PAYPARAMETER = 31;
	private LayoutInflater mInflater;

	private FeatureChecker mFeatureChecker;
	private View mEmptyView;
	private Payment mSelectedPayment;
	/**
	 * Menu item ids. Set default and remove also use their id as the menu order, while add uses
	 * Menu.NONE.
	 */
	private static final int KEY_MENU_ADD = 0;
	private static final int KEY_MENU_SET_DEFAULT = 1;
	private static final int KEY_MENU_REMOVE = 2;
	private TextView mProgressText;
	private ProgressBar mProgressBar;
	/**
	 * Null means the list is not loaded yet; an empty list means it was loaded and holds no
	 * payments.
	 */
	private ArrayList<PaymentCategory> mCategories = null;
	/**
	 * Bundle key under which mCategories is saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String KEY_CATEGORIES = PaymentListFragment.class.getName() + ".CATEGORIES";
	private LinearLayout mLinearLayoutPayments;
	// fallback layout block, used when the backend's layout block file cannot be resolved
	private static final String TICKEOS_LAYOUTBLOCK_FILENAME =  "tickeos_layoutblock_default";
	/**
	 * Matches the suffix insertHeadline appends to the backend's own layout block name, so the
	 * override and the default are looked up the same way.
	 */
	private static final String TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME =  TICKEOS_LAYOUTBLOCK_FILENAME + "_headline";
	
	
	public PaymentListFragment()
	{
	}
	
	public PaymentListFragment(boolean calledStandalone)
	{
		super(calledStandalone);
	}
	
	public boolean isAuthenticationRequired() {
		return true;
	}

	/**
	 * A null response returns false without calling super. If there are errors, only global errors
	 * that carry a message are joined, each followed by a newline, shown in a dialog and tracked,
	 * and false is returned. For example, global errors "A" and "B" plus one field error give the
	 * text "A\nB\n".
	 */
	@Override
	public boolean handlePaymentAddInfo(PaymentMethodAddRequestBody requestBody, PaymentMethodAddResponse response) 
	{
		if (response != null) 
		{
			if (response.hasErrors()) 
			{
				StringBuilder sb = new StringBuilder();
				for (ValidationError error : response.getErrors()) 
				{
					if (error.isGlobalError()) 
					{
						if (error.hasErrorMessage()) 
						{
							sb.append(error.getErrorMessage());
							sb.append("\n");
						}
					}
				}
				CustomErrorDialog.build(mActivity, sb.toString()).show();

				Tracking.getTracker().trackErrorEvent("global", sb.toString());
				return false;
			}
		} 
		else 
		{
			return false;
		}

		// Reached only when no errors were found; the result of super is what this method returns.
		boolean result = super.handlePaymentAddInfo(requestBody, response);

		// When the response carries browser data, the displayed list is left unchanged here.
		if (! response.hasBrowserData()) 
		{
			refreshPaymentList(response.getPaymentList());
		}

		return result;
	}

	/**
	 * Called by the handler built in executePaymentMethodListRequest. A null response is ignored,
	 * so the previous categories stay on screen.
	 */
	public void handlePaymentList(PaymentMethodListResponse paymentMethodListResponse) {
		if (paymentMethodListResponse != null) {
						
			refreshPaymentList(paymentMethodListResponse.getPaymentList());

		}
	}

	@Override
	public void handlePaymentRemoveInfo(PaymentMethodRemoveResponse paymentMethodRemoveResponse) 
	{
		// Undoes the touch block and progress text that onContextItemSelected set before sending
		// the remove request.
		updateProgressBar(false, "");
		WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
		super.handlePaymentRemoveInfo(paymentMethodRemoveResponse);
		if (paymentMethodRemoveResponse != null)
		{
			refreshPaymentList(paymentMethodRemoveResponse.getPaymentList());
		}
	}

	@Override
	public void handlePaymentSetDefaultInfo(PaymentMethodSetDefaultResponse response) 
	{
		// Undoes the touch block and progress text set before the set-default request.
		updateProgressBar(false, "");
		WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
		super.handlePaymentSetDefaultInfo(response);
		if (response != null)
		{
			refreshPaymentList(response.getPaymentList());
		}
	}

	@Override
	protected void cleanupRequest()
	{
		// Resets every progress indicator and re-enables touches, whatever request was running.
		updateProgressBar(false, "");
		WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
		hideBigProgressBar();
	}

	/**
	 * Makes the payments container visible but leaves the empty view alone, so the empty view
	 * keeps the state refreshPaymentList gave it.
	 */
	public void hideBigProgressBar()
	{
		mProgressBar.setVisibility(View.GONE);
		mProgressText.setVisibility(View.GONE);
		mLinearLayoutPayments.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides both the list and the empty view while loading, so only the spinner and its message
	 * show.
	 */
	public void showBigProgressBar(int messageResId)
	{
		mLinearLayoutPayments.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressText.setText(messageResId);
		mProgressText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results are handled only when they are RESULT_OK and carry one of the three payment
		// actions; anything else from this request code is dropped.
		if (requestCode == REQUEST_PAYPARAMETER)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String action = data.getAction();
				if (action != null && (action.equals(PaymentParameterFragment.ACTION_PAYMENT_ADDED) || action.equals(PaymentParameterFragment.ACTION_PAYMENT_REMOVED) || action.equals(PaymentParameterFragment.ACTION_PAYMENT_SET_DEFAULT)))
				{
					PaymentListContainer container = data.getParcelableExtra(PaymentParameterFragment.EXTRA_PAYMENT_LIST);
					boolean lookForOneStoredPayment = false;
					// If the result carries a list, that list is used directly. Otherwise
					// mCategories is cleared and reloaded now if the fragment is resumed. If it is
					// not resumed, mCategories stays null, and a standalone onStart requests the
					// list again.
					if (container != null && container.getPaymentList() != null)
					{
						refreshPaymentList(container.getPaymentList());
						if (action.equals(PaymentParameterFragment.ACTION_PAYMENT_ADDED))
						{
							lookForOneStoredPayment = true;
						}
					} 
					else 
					{
						mCategories = null;
						if (isResumed()) 
						{
							executePaymentMethodListRequest();
						}
					}
					
					// After an add, stored payments in the returned list are counted. For example,
					// a list with stored A and unstored B and C gives storedPayments 1, so in the
					// purchase flow the summary opens with A. Two stored payments leave the user
					// on the list.
					Payment onlyStoredPayment = null;
					int storedPayments = 0;
					if (lookForOneStoredPayment && container != null)
					{
						for (Payment payment : container.getPaymentList())
						{
							if (payment.isStored())
							{
								onlyStoredPayment = payment;
								storedPayments++;
							}
						}
					}
					if (storedPayments == 1 && !isCalledStandalone())
					{
						// exactly one stored payment: continue with the summary
						showSummaryFragment(onlyStoredPayment);
					}
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Context context) 
	{
		// Registered before super.onAttach; onDetach removes it after super.onDetach.
		TickeosLibraryInternal.addResourceDownloadListener(this);
		super.onAttach(context);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The payment comes from mSelectedPayment, recorded when onCreateContextMenu built the
		// menu for the long-pressed row.
		Payment payment = mSelectedPayment;
		switch (item.getItemId()) 
		{
		case KEY_MENU_ADD:
			addPayment(payment);
			return true;
		case KEY_MENU_REMOVE:
			// Remove and set default block touches and show progress until their response handler
			// or cleanupRequest clears them.
			WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
			updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_remove));
			executePaymentRemoveRequest(payment);
			return true;
		case KEY_MENU_SET_DEFAULT:
			WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
			updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_setdefault));
			executePaymentSetAsDefaultRequest(payment);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// v is a row made by setOptionValues, which tags it with its Payment; any other tag adds
		// no items.
		LinearLayout item = (LinearLayout) v;
		Object obj = item.getTag();
		if (obj instanceof Payment) 
		{
			Payment payment = (Payment) obj;
			mSelectedPayment = payment;
			// Add is offered only for a payment that can be stored standalone and is not stored
			// yet. Set default needs the backend feature and a stored, settable payment that is
			// not already the default. Remove needs a stored, deletable payment. A payment that
			// meets none of these gets an empty menu.
			if (payment.isStorableStandalone() && ! payment.isStored()) 
			{
				menu.add(Menu.NONE, KEY_MENU_ADD, Menu.NONE, R.string.context_menu_add);
			}
			if (BackendManager.getActiveBackend().hasFeatureDefaultPaymentMethodSettable() && payment.isDefaultSettable() && payment.isStored() && !payment.isCustomerDefault())
			{
				menu.add(Menu.NONE, KEY_MENU_SET_DEFAULT, KEY_MENU_SET_DEFAULT, R.string.menu_set_default);
			}
			if (payment.isStored() && payment.isDeletable()) 
			{
				menu.add(Menu.NONE, KEY_MENU_REMOVE, KEY_MENU_REMOVE, R.string.menu_remove);  
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		LogCat.v(TAG, "onCreateView savedInstanceState=" + savedInstanceState);
		// Restored categories take precedence; the cart price response is used only when nothing
		// was restored.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORIES))
		{
			LogCat.v(TAG, "onActivityCreated restoring categories");
			mCategories = savedInstanceState.getParcelableArrayList(KEY_CATEGORIES);
		}
		
		CartContext cartContext = getCartContextProvider().getCartContext();
		CartPriceResponse cartPriceResponse = cartContext.getCartPriceResponse();
		// In the purchase flow the categories are derived from the cart's price response.
		// Standalone, they stay null so that onStart requests them.
		if (mCategories == null && !isCalledStandalone() && cartPriceResponse != null)
		{
			mCategories = categorizePayments(cartPriceResponse.getPaymentMethods());
		}
		
		mInflater = inflater;
		mFeatureChecker = new FeatureChecker(getContext());
		View rootView = inflater.inflate(R.layout.fragment_paymentlist, container, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.tickeos_progressbar_big_bar);
		mProgressText = (TextView) rootView.findViewById(R.id.tickeos_progressbar_big_text);
		mEmptyView = rootView.findViewById(R.id.tickeos_paymentlist_empty);
		mLinearLayoutPayments = (LinearLayout) rootView.findViewById(R.id.tickeos_payments);
		
		// These fields are inherited from the base class and are bound here to this layout.
		mProgressbarHorizontal = (RelativeLayout) rootView.findViewById(R.id.progressbar_horizontal);
		mProgressbarText = (TextView) rootView.findViewById(R.id.progressbar_text);
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		TickeosLibraryInternal.removeResourceDownloadListener(this);
	}

	/**
	 * Any loaded drawable, whatever its url, triggers a full rebuild of all rows.
	 */
	@Override
	public void onDrawableLoaded(String url, Drawable drawable) 
	{
		refreshList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Clicks that arrive through an AdapterView check only feature availability, while the row
		// click listener in setOptionValues also requires isSelectable.
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof Payment))
		{
			LogCat.e(TAG, "selectPayment: non-payment item clicked: item=" + item);
			return;
		}
		Payment payment = (Payment) item;
		
		// AVAILABLE means all needed features are available
		if (mFeatureChecker.isAvailable(payment.getNeededFeatures()) == FeatureChecker.AVAILABLE)
		{
			Tracking.getTracker().trackListItemEvent(
				getString(R.string.tickeos_tracking_payment_list_listitem_payment),
				payment.getId()
			);
			selectPayment(payment);
		}
	}

	@Override
	public void onResourceDownloadFinished(boolean success) 
	{
		super.onResourceDownloadFinished(success);
		
		refreshList();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The rows are rebuilt on every resume, and the FeatureChecker cache is cleared after that
		// rebuild.
		refreshList();
		mFeatureChecker.clearCache();
		Tracking.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_payment_list));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// mCategories may be null here. The key is still stored, so on restore containsKey is true
		// and a null list comes back, which lets onCreateView derive the list from the cart again.
		savedInstanceState.putParcelableArrayList(KEY_CATEGORIES, mCategories);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with the removal in onStop, so drawable callbacks arrive only while the fragment
		// is started.
		UrlDrawableCache.getDefault().addListener(this);
		
		// Only a standalone fragment with no categories fetches the list. In every other case the
		// categories already exist or come from the cart, so the list is just shown.
		if (isCalledStandalone() && mCategories == null)
		{
			// without a CartContext, we have to get the response on our own
			executePaymentMethodListRequest();
		}
		else
		{
			hideBigProgressBar();
		}
	}

	@Override
	public void onStop() 
	{
		UrlDrawableCache.getDefault().removeListener(this);
		super.onStop();
	}

	@Override
	protected void setupNavigation() 
	{
		getNavigationController().setHeadline(getActivity().getString(R.string.headline_payment_list));
		getNavigationController().hide();
	}
	
	/**
	 * Shows both progress indicators, then sends the list request. Its handler is bound to this
	 * fragment and passes the response to handlePaymentList.
	 */
	private void executePaymentMethodListRequest()
	{
		updateProgressBar(true, "");
		showBigProgressBar(R.string.progress_paymentlist_load);
		
		PaymentMethodListRequest request = new PaymentMethodListRequest(mActivity);
        RequestHandlerExtension<PaymentMethodListResponse> requestHandler = new RequestHandlerExtension<PaymentMethodListResponse>(this) {
            @Override
            protected void handleResponse(PaymentMethodListResponse response) {
                handlePaymentList(response);
            }
        };
        executeAsCurrentRequest(requestHandler, request);
	}

	/**
	 * Inflates one row per payment into container. Each row is tagged with its Payment, registered
	 * for the context menu, filled, greyed out when unusable and given a click listener. An empty
	 * list adds no rows.
	 */
	private void setOptionValues(LayoutInflater inflater, ViewGroup container, List<Payment> payments, PaymentListFragment that) 
	{
		int index = 0;
		for (Payment payment : payments) 
		{
			LinearLayout optionview = (LinearLayout) inflater.inflate(R.layout.fragment_paymentlist_row, container, false);
			optionview.setTag(payment);
			container.addView(optionview);
			that.registerForContextMenu(optionview);

			PaymentLogoView paymentLogoView = (PaymentLogoView) optionview.findViewById(R.id.tickeos_payment_logo);
			TextView paymentName = (TextView) optionview.findViewById(R.id.tickeos_payment_name);
			TextView hintText = (TextView) optionview.findViewById(R.id.tickeos_payment_hint);
			TextView feeHintText = (TextView) optionview.findViewById(R.id.tickeos_payment_fee_hint);
			TextView isDefaultTextView = (TextView) optionview.findViewById(R.id.tickeos_payment_isdefault);
			TextView featureDescTextView = (TextView) optionview.findViewById(R.id.tickeos_payment_feature_desc);

			// When no logo drawable is available yet, a generic logo is shown; a later drawable
			// load rebuilds the row with the real logo.
			Drawable paymentImage = getPaymentLogoDrawable(payment);
			if (paymentImage != null)
			{
				paymentLogoView.setPaymentLogo(paymentImage);
			}
			else
			{
				paymentLogoView.setPaymentLogo(R.drawable.payment_logo_unknown);
			}
			paymentLogoView.setDefault(payment.isCustomerDefault());
									
			paymentName.setText(payment.getName());
			
			if (payment.hasHintText()){
				hintText.setText(payment.getHintText());
				hintText.setVisibility(View.VISIBLE);
			}else{
				hintText.setVisibility(View.GONE);
			}
			
			if (payment.hasFee() && payment.getFee().hasHintText())
			{
				feeHintText.setText(payment.getFee().getHintText());
				feeHintText.setVisibility(View.VISIBLE);
			}
			else
			{
				feeHintText.setVisibility(View.GONE);
			}
			
			if (payment.isCustomerDefault()){
				isDefaultTextView.setVisibility(View.VISIBLE);
			}else{
				isDefaultTextView.setVisibility(View.GONE);
			}
			
			// AVAILABLE means all needed features are available
			int featureStatus = mFeatureChecker.isAvailable(payment.getNeededFeatures());
			if (featureStatus == FeatureChecker.AVAILABLE) {
				featureDescTextView.setVisibility(View.GONE);
			}else{
				featureDescTextView.setVisibility(View.VISIBLE);
			}
			
			if (featureStatus != FeatureChecker.AVAILABLE || ! payment.isSelectable()) {
				paymentName.setTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description));
				// The alpha runs from 0 to 255, so 70 leaves the logo faint.
				paymentLogoView.setPaymentLogoColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_description), 70);
				featureDescTextView.setText(mFeatureChecker.getMessage());
			} else {
				paymentName.setTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_payment));
				paymentLogoView.removePaymentLogoColor();
			}
			
			//set on Click Listener
			optionview.setOnClickListener((view) -> {
			// Availability is checked again at click time instead of reusing featureStatus from
			// when the row was built.
			if (mFeatureChecker.isAvailable(payment.getNeededFeatures()) == FeatureChecker.AVAILABLE && payment.isSelectable()) {
				Tracking.getTracker().trackListItemEvent(
					that.getString(R.string.tickeos_tracking_payment_list_listitem_payment),
					payment.getId()
				);
				selectPayment(payment);
			}

		});
			// index counts the rows added so far. With 3 payments it reaches 3 on the last row,
			// whose divider is then hidden.
			if (++index == payments.size()) {
			// last payment of category, so hide the divider view
			optionview.findViewById(R.id.tickeos_divider).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Standalone: a stored payment opens its parameters, a storable one is added, and any other is
	 * only logged. In the purchase flow: a stored payment, or one that cannot be stored
	 * standalone, goes straight to the summary, and any other is added first.
	 */
	private void selectPayment(Payment payment) 
	{
		if (isCalledStandalone()) 
		{
			if (payment.isStored()) 
			{
				showPaymentParameterFragment(payment);
			} 
			else if (payment.isStorableStandalone())
			{
				addPayment(payment);
			}
			else
			{
				LogCat.e(TAG, "selectPayment: no action for payment " + payment);
			}
		} 
		else if (payment.isStored() || !payment.isStorableStandalone()) 
		{
			showSummaryFragment(payment);
		} 
		else 
		{
			addPayment(payment);
		}
	}

	/**
	 * Returns the inflation area inside the layout block view of the active backend.
	 * The backend may provide its own layout block file; if it cannot be resolved,
	 * TICKEOS_LAYOUTBLOCK_FILENAME is used instead.
	 */
	
	private ViewGroup getInflationAreaInsideLayoutBlockView(ViewGroup parent, CharSequence headlineText, boolean addBackground){
		// The backend's layout block file is picked with or without a background; if its id
		// resolves to 0, the default block is used instead.
		String layoutBlockFile = "";
		if (addBackground)
			layoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile();
		else layoutBlockFile =  BackendManager.getActiveBackend().getLayoutBlockFileNoBackground();
		int layoutResource = ResourceUtils.getIdentifier(getResources(), layoutBlockFile, "layout");
		if (layoutResource == 0)// not found in override, take default.
			layoutResource = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, "layout");
		
		// The parent is searched for a child whose id equals the layout resource id. If none is
		// found, a new block is inflated and appended. refreshList removes all children first, so
		// each category gets its own block.
		ViewGroup layoutBlockView = (ViewGroup) parent.findViewById(layoutResource);
		if (layoutBlockView == null) // new
		{
			layoutBlockView = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutResource,null, false);
			parent.addView(layoutBlockView);
			
		}
		 ViewGroup inflationAreaView = (ViewGroup) layoutBlockView.findViewById(R.id.tickeos_layoutblock_inflation_area);
		 ViewGroup headLineView =  (ViewGroup) layoutBlockView.findViewById(R.id.tickeos_layoutblock_headLine);
		 // A null headline text leaves the headline area empty.
		 if (headlineText != null)
				insertHeadline(headLineView, headlineText);
		 return inflationAreaView;	
	}
	
	
	
	/**
	 * Uses the backend's background layout block name no matter which variant the block used, and
	 * falls back to the default headline layout. An existing headline is reused; a new one is
	 * inserted at index 0 so it sits above the rows.
	 */
	private void insertHeadline(ViewGroup layoutBlockView, CharSequence headlineText){
		String layoutBlockFile = BackendManager.getActiveBackend().getLayoutBlockFile();
		int layoutResource = ResourceUtils.getIdentifier(getResources(), layoutBlockFile + "_headline", "layout");
		if (layoutResource == 0)// not found in override, take default.
			layoutResource = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");// tickeos_layoutblock_default_headline
		AppCompatTextView headline = (AppCompatTextView) layoutBlockView.findViewById(layoutResource);
		if (headline == null) // new
		{
			headline = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(layoutResource,null, false);
			layoutBlockView.addView(headline, 0);
		}
		headline.setText(headlineText);
	}
	
	private void refreshPaymentList(List<Payment> payments) 
	{
		// A null list is ignored. After the rebuild, an empty result shows the empty view, since
		// refreshList has hidden the container.
		if (payments != null) 
		{
			mCategories = categorizePayments(payments);

			refreshList();
			if(mCategories == null || mCategories.isEmpty())
			{
				mEmptyView.setVisibility(View.VISIBLE);
			}
			
			CartContext cartContext = getCartContextProvider().getCartContext();
			// The new list is written back to the cart only if the cart already holds payment
			// methods.
			if (cartContext != null && cartContext.hasPaymentMethods())
			{
				cartContext.setPaymentMethods(payments);
			}
		}
	}

	public void refreshList() 
	{
		// Does nothing before onCreateView has bound the container. Each call removes every row
		// and layout block and builds them again.
		if(mLinearLayoutPayments != null) 
		{
			mLinearLayoutPayments.removeAllViews();
			if (mCategories != null && mCategories.size() > 0) 
			{
				mEmptyView.setVisibility(View.GONE);
				for (PaymentCategory paymentCategory : mCategories) 
				{
					// inflate each category into its layout block view
					ViewGroup layoutBlockInflation = getInflationAreaInsideLayoutBlockView(mLinearLayoutPayments, paymentCategory.getCategorieName(), true);
					setOptionValues(mInflater, layoutBlockInflation, paymentCategory.getPayments(), this);
				}
			}
			else
			{
				// This branch only hides the container; making it visible again is left to
				// hideBigProgressBar.
				mLinearLayoutPayments.setVisibility(View.GONE);
			}
		}
	}

	private void addPayment(Payment payment) 
	{
		// Already stored payments are not added twice.
		if (payment.isStored()) 
		{
			return;
		}

		// Payments with visible input fields go to the parameter form. All others are sent
		// straight away with only their hidden fields filled in, and the response comes back
		// through handlePaymentAddInfo.
		if (payment.hasLayoutBlocks() && BlockUtils.containsVisibleFields(payment.getLayoutBlocks()))
		{
			showPaymentParameterFragment(payment);
		}
		else
		{
			HashMap<String, String> params = new HashMap<>(3);
			PaymentUtil.fillHiddenFields(mActivity, payment, params);

			WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
			updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_add));
			executePaymentAddRequest(new PaymentMethodAddRequestBody(payment.getId(), params));
		}
	}

	/**
	 * The form reports its result back through onActivityResult with REQUEST_PAYPARAMETER.
	 */
	private void showPaymentParameterFragment(Payment payment)
	{
		PaymentParameterFragment paymentParameterFragment = new PaymentParameterFragment(payment, isCalledStandalone());
		paymentParameterFragment.setTargetFragment(this, REQUEST_PAYPARAMETER);

		getEosFragmentManager().performFragmentTransaction(paymentParameterFragment, "PaymentParameterFragment");
	}

	private void showSummaryFragment(Payment payment)
	{
		// If a SummaryFragment is already on the back stack, it gets the payment and the stack is
		// popped back to it. Otherwise the payment goes into the cart context and a new
		// SummaryFragment is pushed.
		SummaryFragment summaryFragment = (SummaryFragment) getEosFragmentManager().getFragment("SummaryFragment");
		if (summaryFragment != null)
		{
			summaryFragment.setPayment(payment);
			
			// go back to the existing SummaryFragment
			getEosFragmentManager().popBackStack("SummaryFragment");
		}
		else
		{
			getCartContextProvider().getCartContext().setPayment(payment);
			getEosFragmentManager().performFragmentTransaction(new SummaryFragment(), "SummaryFragment");
		}
	}

	private ArrayList<PaymentCategory> categorizePayments(List<Payment> payments) 
	{
		ArrayList<PaymentCategory> categories;

		// A null or empty list shows and tracks the no-payment-methods error and returns an empty
		// list rather than null. The creator is told whether the fragment is in the purchase flow.
		if (payments != null && payments.size() > 0) 
		{
			categories = PaymentCategorieCreator.categorizePayments(mActivity, !isCalledStandalone(), payments);
		}
		else
		{
			CustomErrorDialog.build(mActivity, R.string.error_no_payment_methods).show();
			Tracking.getTracker().trackErrorEvent("global", getString(R.string.error_no_payment_methods));

			categories = new ArrayList<>();
		}
		
		return categories;
	}
}
