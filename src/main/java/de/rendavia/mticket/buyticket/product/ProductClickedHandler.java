/*
 * Routes a tapped product to whatever its NextAction names. onProductClicked records a tracking
 * event, tags a Bundle with where the tap came from, and switches on the action string. Depending
 * on the action it opens ProductFragment, ExternalProductFragment or StorableProductFragment
 * through the activity's fragment manager, or hands the product to registered
 * ExternalProductReceivers. An unknown action shows an error dialog instead.
 */
package de.rendavia.mticket.buyticket.product;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.Iterator;

public class ProductClickedHandler {

    private final static String TAG = "ProductClickedHandler";

    private ProductClickedHandler() {}

    /**
     * Tree-node entry point, with no favorite or cart configuration, so the origin is always
     * "direct".
     */
    public static void onProductClicked(ProductTreeNode node, @NonNull TickeosActivity activity, String analyticsItemName) {
        onProductClicked(node.getBaseProduct(), null, null, activity, analyticsItemName);
    }

    public static void onProductClicked(BaseProduct product, BaseFavorite favorite, CartProduct prodConfig, @NonNull TickeosActivity activity, String analyticsItemName) {
        NextAction nextAction = product.getNextAction();

        String action = nextAction.getAction();
        Bundle bundle = new Bundle();

        ProductIdentifier productIdentifier = product.getProductIdentifier();

        // Tracking fires only for a name with at least one printable non-space character; for
        // example, "  " is not tracked.
        if (analyticsItemName != null && TextUtils.isGraphic(analyticsItemName)) {
            Tracking.getTracker().trackListItemEvent(analyticsItemName, null);
        }

        // A favorite takes precedence over a configuration: when both are non-null the origin is
        // "favourite". In this method prodConfig is used only to pick the origin.
        String sNextActionOrigin;
        if(favorite != null){
            sNextActionOrigin = "favourite";
        }
        else if(prodConfig != null){
            sNextActionOrigin = "personal_topseller";
        }
        else {
            sNextActionOrigin = "direct";
        }

        bundle.putString("origin", sNextActionOrigin);

        // Exact, case-sensitive match on the action string; any other value, including different
        // casing, falls to the error dialog.
        switch (action) {
            case "PRODUCT_TICKEOS":
                handleProductInternal(activity, bundle, productIdentifier, favorite);
                break;
            case "PRODUCT_EXTERNAL":
                handleProductExternal(activity, nextAction, bundle, productIdentifier, favorite);
                break;
            case "PRODUCT_EXTERNAL_HAFAS":
                handleProductExternalHafas(activity, nextAction);
                break;
            case "PRODUCT_STORAGE":
                handleProductStorage(activity, bundle, product);
                break;
            default:
                CustomErrorDialog.build(activity, R.string.unkown_next_action).show();
                break;
        }
    }

    private static void handleProductStorage(TickeosActivity activity, Bundle bundle, BaseProduct product) {
        bundle.putParcelable(StorableProductFragment.ARG_PRODUCT, product);
        Fragment fragment = new StorableProductFragment();
        fragment.setArguments(bundle);

        activity.getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    /**
     * ProductFragment receives either the favorite id or the serialized product identifier, never
     * both; the favorite wins when present.
     */
    private static void handleProductInternal(TickeosActivity activity, Bundle bundle, ProductIdentifier productIdentifier,BaseFavorite favorite) {
        if (favorite != null) {
            bundle.putLong(ProductFragment.ARG_FAVOURITE_ID, favorite.getFavoriteId());
        } else {
            bundle.putString(ProductFragment.ARG_PRODUCT_IDENTIFIER, productIdentifier.getSerializedJsonString());
        }

        Fragment fragment = new ProductFragment();
        fragment.setArguments(bundle);

        activity.getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    private static void handleProductExternal(@NonNull TickeosActivity activity, NextAction nextAction, Bundle bundle, ProductIdentifier productIdentifier, BaseFavorite favorite) {
        // The external identifier is built from the ref, path and service in the next action's
        // params and serialized with Gson. The product identifier is always added, and the
        // favorite only when present.
        ExternalProductIdentifier externalProductIdentifier = new ExternalProductIdentifier(nextAction.getParams().getRef(), nextAction.getParams().getPath(), nextAction.getParams().getService());
        bundle.putString(ProductFragment.ARG_PRODUCT_IDENTIFIER, productIdentifier.getSerializedJsonString());
        bundle.putString(ExternalProductFragment.ARG_EXTERNAL_IDENTIFIER, GsonUtils.getGson().toJson(externalProductIdentifier));
        if (favorite != null) {
            bundle.putParcelable(ExternalProductFragment.ARG_FAVORITE, favorite);
        }

        Fragment fragment = new ExternalProductFragment();
        fragment.setArguments(bundle);

        activity.getEosFragmentManager().performFragmentTransaction(fragment, "ExternalProductFragment");
    }

    private static void handleProductExternalHafas(@NonNull TickeosActivity activity,  NextAction nextAction) {
        // Requires the active backend's filter-string feature. Without it the user sees an error
        // dialog and the reason is logged.
        if (BackendManager.getActiveBackend().hasFeatureFilterStrings()) {
            // Having no registered receiver is treated as an integration error. The method
            // declares no checked exception, so this exception is unchecked and propagates out of
            // onProductClicked.
            if (TickeosLibraryInternal.getExternalProductReceiverSet().isEmpty()) {
                throw new FilterStringException("Integrating app did not register ExternalProductReceiver. Use TickeosLibrary.addExternalProductReceiver(ExternalProductReceiver externalProductReceiver).");
            } else {
                // A non-empty path is required; without one an error dialog is shown instead of
                // asking the receivers.
                if (nextAction.getParams() != null && nextAction.getParams().getPath() != null && !nextAction.getParams().getPath().isEmpty()) {
                    boolean isProductSelected = false;
                    Iterator<ExternalProductReceiver> iterator = TickeosLibraryInternal.getExternalProductReceiverSet().iterator();
                    // Receivers are asked in the set's iteration order until one returns true, and
                    // later receivers are not called. If none accepts, an exception is thrown.
                    while (iterator.hasNext() && !isProductSelected) {
                        isProductSelected = iterator.next().onProductSelected(activity, nextAction.getParams().getPath(), nextAction.getParams().getService());
                    }
                    if (!isProductSelected) {
                        throw new FilterStringException("Integrating app did not handle filter string as expected. OnProductSelected = true is expected.");
                    }
                } else {
                    CustomErrorDialog.build(activity, activity.getString(R.string.unkown_next_action)).show();
                    LogCat.e(TAG, "No filter string configured for this Product.");
                }
            }
        } else {
            CustomErrorDialog.build(activity, activity.getString(R.string.unkown_next_action)).show();
            LogCat.e(TAG, "Licence for filter strings is missing.");
        }
    }

}
