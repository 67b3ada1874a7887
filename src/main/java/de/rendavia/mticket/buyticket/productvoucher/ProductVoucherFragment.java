/*
 * Lets the user type or scan a voucher code, prices a copy of the global cart with that voucher
 * added, and on success makes that copy the global cart before sending the user to a product or
 * summary screen. executeCartPriceRequest sets mVoucherCode and mTempRequestBody, and
 * handleCartPriceResponse then reads both to decide whether to commit the copy. A scanned QR link
 * comes back through SharedPrefs: onActivityResult stores the URI, onStart reads it into the edit
 * text, and onStop deletes it. Scanning first goes through a camera permission check, and the
 * scanner returns its result through the target-fragment request code.
 */
package de.rendavia.mticket.buyticket.productvoucher;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.barcodescanner.BarcodeScannerFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.cartprice.Voucher;
import de.rendavia.mticket.model.cartprice.VoucherProduct;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.cartprice.CartPriceRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.buttons.ThemeButton;
import de.rendavia.ticketkauf.helper.ErrorListener;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProductVoucherFragment extends BaseCartFragment implements View.OnClickListener, ErrorListener {

    public static final String TAG = "ProductVoucherFragment";

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so the two
     * values must stay equal.
     */
    private static final int CAMERA_PERMISSION_REQ_CODE = 250;
    /**
     * Set as the scanner fragment's target request code; onActivityResult uses it to tell scan
     * results apart from results meant for the base class.
     */
    private static int REQUEST_BARCODE_SCANNER = 30;

    /**
     * Inflated only while null, so a view recreated from the back stack reuses the same hierarchy,
     * including text already typed.
     */
    private View mRootView;
    private TextView mEditText;
    private ThemeButton mBtnProceed;
    /**
     * Handler of the latest cart price request; each new request replaces it, and doCleanup
     * compares against it so that only the newest request resets the progress UI.
     */
    private RequestHandler<CartPriceResponse> mCartRequest;
    /**
     * Request body with the voucher added; it becomes the global cart body only when the response
     * has no errors.
     */
    private CartPriceRequestBody mTempRequestBody;
    /**
     * Code last submitted or read from a scanned link, later matched against the vouchers in the
     * response.
     */
    private String mVoucherCode;
    private List<TreeNode> mCategoryTree;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_voucher, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On later calls the cached view is returned unchanged, so listeners and the feature-based
        // visibility below are set once per fragment instance.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_product_voucher, container, false);

            mBtnProceed = mRootView.findViewById(R.id.button_product_voucher_button_proceed);
            TextView mVoucherWithQR = mRootView.findViewById(R.id.text_product_voucher_with_qr);
            TextView mVoucherWithoutQR = mRootView.findViewById(R.id.text_product_voucher_without_qr);
            TextView scanVoucherView = mRootView.findViewById(R.id.tickeos_scan_credit_card);

            mEditText = mRootView.findViewById(R.id.tickeos_product_voucher_edittext);
            mEditText.setSingleLine();
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Pressing Done on the keyboard runs the same path as tapping proceed; returning true
            // consumes the action, while any other action returns false and gets the TextView's
            // default handling.
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (mBtnProceed != null) {
                            mBtnProceed.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });
            mBtnProceed.setOnClickListener(this);
            scanVoucherView.setOnClickListener(this);


            // The backend feature flag picks one of two instruction texts and shows or hides the
            // scan view; with it hidden, the scan branch in onClick cannot be reached.
            if (BackendManager.getActiveBackend().hasFeatureProductVoucherQRCodeScan()) {
                mVoucherWithQR.setVisibility(View.VISIBLE);
                mVoucherWithoutQR.setVisibility(View.GONE);
                scanVoucherView.setVisibility(View.VISIBLE);
            } else {
                mVoucherWithQR.setVisibility(View.GONE);
                mVoucherWithoutQR.setVisibility(View.VISIBLE);
                scanVoucherView.setVisibility(View.GONE);
            }

            // Inherited fields that updateProgressBar drives while a request runs.
            mProgressbarHorizontal = mRootView.findViewById(R.id.progressbar_horizontal);
            mProgressbarText = mRootView.findViewById(R.id.progressbar_text);

        }
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view is torn down so it does not stay open over the next
        // screen.
        EosViewUtils.hideKeyboard(getActivity());

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Clearing focus first commits any pending input state before the voucher text is read
        // below.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        if (view.getId() == R.id.button_product_voucher_button_proceed) {
            // Surrounding whitespace is trimmed; an empty field is still sent as an empty voucher
            // code.
            executeCartPriceRequest(mEditText.getText().toString().trim() /* VoucherCode */, view.getContext());
        } else if (view.getId() == R.id.tickeos_scan_credit_card) {
            checkCameraPermissionBeforeBarcodeScan();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkCameraPermissionBeforeBarcodeScan() {
        int status = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (status == PackageManager.PERMISSION_GRANTED) {
            startBarcodeScannerFragment();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ_CODE);
        }
    }


    /**
     * The global body is never changed here. The voucher goes onto a separate body, and the
     * response handler decides whether that body replaces the global one.
     */
    private void executeCartPriceRequest(String voucherCode, @NonNull Context context) {

        this.mVoucherCode = voucherCode;

        CartPriceRequestBody body = getGlobalCartContext().getCartPriceRequestBody();
        // The voucher is added to the object returned by ParcelUtils.copy, not to the global body;
        // a null result aborts with an exception before any UI is blocked.
        mTempRequestBody = ParcelUtils.copy(Parcel.obtain(), body, CartPriceRequestBody.class.getClassLoader());
        if (mTempRequestBody == null) {
            throw new IllegalStateException("body == null");
        }

        // Touch input stays blocked until doCleanup, onErrorOccurred or handleCartPriceResponse
        // clears the flag.
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_cart_udpate));

        mTempRequestBody.getCart().addVoucher(new Voucher(voucherCode));

        // The request takes the authentication state as an auth type, AUTH_REQUIRED for registered
        // and authenticated, otherwise AUTH_OPTIONAL.
        int authType = MobileShopSession.isRegisteredAndAuthenticated(context) ? CartPriceRequest.AUTH_REQUIRED : CartPriceRequest.AUTH_OPTIONAL;

        CartPriceRequest request = CartPriceRequest.getInstance(getActivity(), mTempRequestBody, authType);

        // The handler is stored before execute runs, so the identity check in doCleanup can match
        // it.
        mCartRequest = new RequestHandler<CartPriceResponse>(this) {

            @Override
            protected void doCleanup() {
                // Cleanup from an older request that a newer one replaced does nothing here, so it
                // cannot hide the progress bar of the request still running.
                if (mCartRequest == this) {
                    mCartRequest = null;
                    updateProgressBar(false, "");
                    WindowFlagManagerUtil.clearWindowFlagsNotTouchable(ProductVoucherFragment.this.getActivity());
                }
                super.doCleanup();
            }

            @Override
            protected void handleResponse(CartPriceResponse response) {
                handleCartPriceResponse(response);
            }
        }.execute(request);
    }

    @Override
    public void onErrorOccurred(HttpResponseStatus status) {
        // disable the progress dialog
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
        super.onError(status);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Android delivers empty result arrays when the permission prompt is cancelled; a denial
        // just leaves the screen as it is.
        if (requestCode == CAMERA_PERMISSION_REQ_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScannerFragment();
            }
        }
    }

    private void startBarcodeScannerFragment() {
        LogCat.v(TAG, "startBarcodeScannerFragment requestCode= " + REQUEST_BARCODE_SCANNER);
        final Fragment fragment = new BarcodeScannerFragment();
        // The scanner reports back through onActivityResult with this request code.
        fragment.setTargetFragment(this, REQUEST_BARCODE_SCANNER);
        startFragment(fragment, BarcodeScannerFragment.TAG);
    }

    /**
     * Errors in the cart summary leave the global cart untouched. Otherwise the priced copy is
     * committed and the voucher is checked.
     */
    private void handleCartPriceResponse(CartPriceResponse cartResponse) {
        // update the view, disable the progress dialog
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());

        if (cartResponse.getCart().getSummary().getErrors() != null && !cartResponse.getCart().getSummary().getErrors().isEmpty()) {
            LogCat.e(TAG, "handleCartPriceResponse cartResponse.getCart().getSummary().getErrors() != null");
            List<ValidationError> validationErrors = cartResponse.getCart().getSummary().getErrors();
            String errorMessage = getString(R.string.text_product_voucher_dialog_error_message);
            // One error shows the server's own message; with two or more errors the generic
            // voucher message is shown instead.
            if (validationErrors.size() == 1) {
                errorMessage = validationErrors.get(0).getErrorMessage();
            }
            final String errorTitle = getString(R.string.text_product_voucher_dialog_error_title);
            showErrorDialog(errorTitle, errorMessage);
        } else {
            // From here the temporary body, the response and the current auth type become the
            // global cart state, even if the voucher lookup below fails.
            getGlobalCartContext().setCartPriceRequestBody(mTempRequestBody);
            getGlobalCartContext().setCartPriceResponse(cartResponse, getContext());
            getGlobalCartContext().setAuthType(MobileShopSession.getAuthType(getContext()));

            // if only one payment is available, set it
            if (cartResponse.getPaymentMethods().size() == 1) {
                getGlobalCartContext().setPayment(cartResponse.getPaymentMethods().get(0));
            }

            // check if we found one valid voucher code in the response and check it
            Voucher foundVoucher = findVoucherByCode(cartResponse.getCart().getVouchers(), mVoucherCode);
            if (foundVoucher != null) {
                checkAndRedeemVoucher(foundVoucher);
            } else {
                String errorMessage = getString(R.string.text_product_voucher_dialog_error_message);
                final String errorTitle = getString(R.string.text_product_voucher_dialog_error_title);
                showErrorDialog(errorTitle, errorMessage);
            }
        }
    }

    /**
     * Returns the first voucher whose code equals voucherCode, or null for a null or empty list, a
     * null code or no match.
     */
    private Voucher findVoucherByCode(List<Voucher> vouchers, String voucherCode) {
        if (null != vouchers && !vouchers.isEmpty() && null != voucherCode) {
            for (Voucher cartVoucher : vouchers) {
                if (voucherCode.equals(cartVoucher.getCode())) {
                    return cartVoucher;
                }
            }
        }
        // no match for voucherCode found
        return null;
    }

    /**
     * Routing depends on the voucher's products. With none, a dialog pops the back stack.
     * Otherwise they are filtered by local database presence: zero left shows an error, one goes
     * to the summary if it is already in the cart and to its product screen if not, and more than
     * one goes to the summary if any is in the cart, else to a chooser.
     */
    private void checkAndRedeemVoucher(Voucher voucher) {
        List<VoucherProduct> products = voucher.getProducts();
        if (products.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.text_no_product_voucher_dialog_title));
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.text_no_product_voucher_dialog_message));
            // Dismissing also pops the back stack, so this dialog leaves the voucher screen.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // set focus to edit text field again
                    mEditText.requestFocus();
                    // and return to the previous screen
                    mActivity.getEosFragmentManager().popBackStack();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            // get all voucher products and check if available in db and store them temporary in a List

            final List<VoucherProduct> availableProducts = new ArrayList<>(products.size());
            for (VoucherProduct product : products) {
                if (checkProductIsAvailable(product)) {
                    availableProducts.add(product);
                }
            }

            // When nothing is available, the size checks below both fail, so only the error dialog
            // appears.
            if (availableProducts.isEmpty()) {
                // products could not be found within the database
                String errorMessage = getString(R.string.text_product_voucher_product_not_found_error_message);
                final String errorTitle = getString(R.string.text_product_voucher_dialog_error_title);
                showErrorDialog(errorTitle, errorMessage);
            }

            if (availableProducts.size() == 1) {
                // if only one product is available, just jump to product
                VoucherProduct singleProduct = availableProducts.get(0);
                if (isProductAlreadyInCart(singleProduct)) {
                    jumpToSummaryFragment();
                } else {
                    jumpToProductFragment(singleProduct.getProductIdentifier());
                }

            } else if (availableProducts.size() > 1) {
                // if more than one ticket is offered within the voucher determine
                // - if one of the tickets is already included in the cart
                // - if user has to select the product he gets the ticket for

                // check if one of the products is already included into the cart
                for (VoucherProduct availableVoucherProduct : products) {
                    if (isProductAlreadyInCart(availableVoucherProduct)) {
                        jumpToSummaryFragment();
                        return;
                    }
                }

                List<String> productNames = getNamesOfVoucherProducts(availableProducts);

                // let the user choose one of the product names
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_list_item_1, productNames);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(getString(R.string.text_product_voucher_dialog_choose_product_title));
                builder.setCancelable(true);
                builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jumpToProductFragment(availableProducts.get(which).getProductIdentifier());
                        dialog.dismiss();
                        mEditText.requestFocus();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Compares ProductIdentifier values with equals against the products of the cart request body
     * held by the cart context provider.
     */
    private boolean isProductAlreadyInCart(VoucherProduct voucherproduct) {
        for (CartProduct product : getCartContextProvider().getCartContext().getCartPriceRequestBody().getCart().getProducts()) {
            if (product.getProductIdentifier().equals(voucherproduct.getProductIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each lookup's result is used without a null check; callers pass only products that
     * checkProductIsAvailable already found.
     */
    private List<String> getNamesOfVoucherProducts(List<VoucherProduct> products) {
        final List<String> productNames = new ArrayList<>();
        final ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(getContext()));

        for (VoucherProduct product : products) {
            // get ticketname of product from database and put it into List of product names
            productNames.add(productPeer.getProductByIdentifier(product.getProductIdentifier()).getTicketName());
        }

        return productNames;
    }

    /**
     * A product counts as available when the local product database returns a row for its
     * identifier; a new peer is built on each call.
     */
    private boolean checkProductIsAvailable(VoucherProduct product) {
        final ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(getContext()));
        return (productPeer.getProductByIdentifier(product.getProductIdentifier()) != null);
    }

    /**
     * The voucher screen is popped before the product fragment is pushed, so going back from the
     * product skips the voucher screen.
     */
    private void jumpToProductFragment(ProductIdentifier productId) {
        BaseFragment fragment = new ProductFragment(productId, null);
        fragment.initArguments().putString("origin", "direct");
        mActivity.getEosFragmentManager().popBackStack();
        mActivity.getEosFragmentManager().performFragmentTransaction(fragment, true, "ProductFragment");
    }

    private void jumpToSummaryFragment() {
        showSummaryFragment();
    }

    @Override
    protected void setupNavigation() {
        // The navigation bar is hidden, and only the headline is set on it.
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.headline_product_voucher);

    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Every error dialog shown through here is also tracked as a global error event carrying the
     * displayed message.
     */
    private void showErrorDialog(String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Tracking.getTracker().trackErrorEvent("global", errorMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The scan result is only saved here; onStart, which runs once this fragment is visible
        // again, reads and applies it.
        if (requestCode == REQUEST_BARCODE_SCANNER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing result extra in a successful result is not handled before Uri.parse.
                Uri uri = Uri.parse(data.getStringExtra(BarcodeScannerFragment.KEY_SCAN_RESULT));
                SharedPrefs.saveString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, uri.toString());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Fills the field from a stored scan but does not submit it; the user still confirms with
     * proceed or Done.
     */
    @Override
    public void onStart() {
        super.onStart();
        // check if vouchercode was scanned by the QR scanner and stored into permanentstorage
        String voucherUriString = SharedPrefs.readString(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI, null);
        if (voucherUriString != null) {
            handleVoucherUri(Uri.parse(voucherUriString));
        }
    }

    private void handleVoucherUri(Uri dataUri) {
        // Only links whose host matches the active backend's host yield a voucher code; any other
        // scanned content shows an error dialog.
        if (UriHelper.isBackendMatchingUriHost(dataUri, BackendManager.getActiveBackend().getHost())) {
            mVoucherCode = UriHelper.getVoucherCodeID(dataUri);
            mEditText.setText(mVoucherCode);

        } else {

            // A null listener on the positive button just dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext())
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.tickeos_barcode_contains_no_voucher))
                    .setPositiveButton(R.string.dialog_set, null)
                    .setCancelable(true);
            builder.create().show();
            Tracking.getTracker().trackErrorEvent("global", this.getString(R.string.tickeos_barcode_contains_no_voucher));
        }
    }

    @Override
    public void onStop() {
        // clean up permanently stored data!
        SharedPrefs.removeValue(getContext(), MobileShopPrefKey.VOUCHER_LINK_URI);
        this.mCategoryTree = null;
        super.onStop();
    }

}
