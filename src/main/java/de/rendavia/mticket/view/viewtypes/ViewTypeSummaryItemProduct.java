/*
 * Summary row for a cart product that adds two actions to the price display. A long click asks for
 * confirmation and then removes the product from the cart request body, and a click opens the
 * product screen for this entry. The field model's name serves as the cart guid for both actions.
 * The cart is reached through the hosting fragment, which must be a BaseCartFragment, and both
 * actions depend on features of the active backend.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonElement;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeSummaryItemProduct extends ViewTypeSummaryItem
{
    private static final String TAG = "ViewTypeSummaryItemProduct";
    private static final String KEY_PRODUCT_IDENTIFIER = "identifier";

    public ViewTypeSummaryItemProduct(LayoutFieldView fieldView)
    {
        super(fieldView);
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The dialog is offered only when the backend supports a shopping cart and the row is
        // changeable; otherwise false passes the long click on.
        if (BackendManager.getActiveBackend().hasFeatureShoppingCart() && isChangable())
        {
            new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_cart_remove_product_title)
                    .setMessage(getContext().getString(R.string.dialog_cart_remove_product, getModel().getLabel()))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The request body is fetched when the user confirms, not when the
                            // dialog opens, so it is the cart as it stands at that moment.
                            final CartPriceRequestBody requestBody = getCartContextProvider()
                                    .getCartContext()
                                    .getCartPriceRequestBody();
                            final CartProduct product = requestBody.getCart().getProduct(getGuid());
                            // Tracking needs the product details, so it runs before the removal
                            // and is skipped when no product has this guid; removeProduct is
                            // called in both cases.
                            if (product != null)
                            {
                                Tracking.getTracker().trackCartEvent(
                                        getContext().getString(R.string.tickeos_tracking_remove_product_from_cart),
                                        TrackingProduct.getTrackingProduct(product, getContext()));
                            }
                            requestBody.getCart().removeProduct(getGuid());
                            // Reports the change through the field view after the cart has been
                            // modified.
                            getFieldView().onValueChanged();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();

            // Returning true consumes the long click, so no ordinary click follows it.
            return true;
        }

        return false;
    }

    @Override
    protected void onViewClick(ViewHolder holder)
    {
        // The identifier is parsed on every click, even when the backend does not allow updating
        // cart products and nothing is opened.
        final JsonElement contentElem = getModel().getContent().get(KEY_PRODUCT_IDENTIFIER);
        final ProductIdentifier identifier = GsonUtils.getGson().fromJson(contentElem, ProductIdentifier.class);
        if (BackendManager.getActiveBackend().hasFeatureCanUpdateCartProducts())
        {
            startFragment(new ProductFragment(identifier, getGuid()), "ProductFragment");
        }
    }

    private String getGuid()
    {
        // The model name serves as the cart product guid for lookup, tracking, removal and the
        // product screen.
        return getModel().getName();
    }

    private CartContextProvider getCartContextProvider()
    {
        // Precondition: the block's fragment must be a BaseCartFragment, or the cast throws
        // ClassCastException.
        return ((BaseCartFragment) getFieldView().getBlock().getFragment()).getCartContextProvider();
    }
}
