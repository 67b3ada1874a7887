/*
 * Summary row for a voucher in the cart. When the row is changeable, a long click asks for
 * confirmation and then removes the voucher, identified by the field model's name, from the cart
 * request body. The cart comes from the hosting fragment, which must be a BaseCartFragment.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

public class ViewTypeSummaryItemVoucher extends ViewTypeSummaryItem {
    private static final String TAG = "ViewTypeSummaryItemVoucher";

    public ViewTypeSummaryItemVoucher(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public boolean onLongClick(View v) {
        if (isChangable()) {
            // Unlike the product row, the request body is fetched before the dialog opens and
            // captured by the listener, and there is neither a backend feature check nor tracking.
            final CartPriceRequestBody requestBody = getCartContextProvider().getCartContext()
                    .getCartPriceRequestBody();

            new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_cart_remove_voucher_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_cart_remove_voucher))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestBody.getCart().removeVoucher(getVoucherCode());
                            // Reports the change through the field view after the voucher has left
                            // the cart.
                            getFieldView().onValueChanged();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();

            return true;
        }

        return false;
    }

    private CartContextProvider getCartContextProvider() {
        return ((BaseCartFragment) getFieldView().getBlock().getFragment()).getCartContextProvider();
    }

    private String getVoucherCode()
    {
        // The model name is the voucher code handed to removeVoucher.
        return getFieldView().getModel().getName();
    }
}
