package de.rendavia.mticket.peer.ticket;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * @desc This class provides methods to calculate the calculation of the Personal Top Seller
 */
public final class PersonalTopSellerCalculationHelper {

    public static final PersonalTopSellerCalculationHelper INSTANCE = new PersonalTopSellerCalculationHelper();

    private PersonalTopSellerCalculationHelper() {
    }

    /**
     * Start the calculation of the Personal Top Seller and save the result in the database of the
     * App.
     *
     * @param context Application context to retrieve the database connection
     */
    public static final void calculatePersonalTopSeller(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<BaseTicketMeta> ticketList = new TicketMetaPeer(DatabaseProvider.getInstance(
                context)).getAllTicketsSortByPurchaseDateTime();
        final PersonalTopSellerPeer personalTopSellerPeer = new PersonalTopSellerPeer(
                DatabaseProvider.getInstance(context));
        final ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(context));

        // With no cached tree the default "{}" is parsed, and a null category tree then fails the
        // check below.
        String cachedCategoryTree = SharedPrefs.readString(
                context, MobileShopPrefKey.CATEGORIES_TREE, "{}");
        final ProductEndpointResponse productEndpointResponse = GsonUtils.getGson().fromJson(
                cachedCategoryTree, ProductEndpointResponse.class);
        final List<TreeNode> categoryTree = productEndpointResponse.getCategoryTree();

        Intrinsics.checkNotNullExpressionValue(ticketList, "ticketList");
        Intrinsics.checkNotNullExpressionValue(categoryTree, "categoryTree");
        // The list is filtered in place and also returned, so ticketList holds only eligible
        // tickets afterwards.
        ticketList = INSTANCE.sanitizeTicketList(ticketList,
                productPeer,
                categoryTree);
        final String backendKey = BackendManager.getActiveBackend().getKey();
        Intrinsics.checkNotNullExpressionValue(backendKey, "getActiveBackend().key");
        // Weights depend on ticket order, so the list must stay sorted by purchase time as
        // returned by the ticket peer.
        List<BasePersonalTopSeller> newPersonalTopSellerList = INSTANCE.calculateNewTopSellerList(
                ticketList, backendKey);
        INSTANCE.refreshPersonalTopSellerInDatabase(personalTopSellerPeer, newPersonalTopSellerList, context);
    }

    /**
     * Deletes all old Personal Top Sellers from the database and saves the new calculated the list.
     * Afterwards it fires a {@link PersonalTopSellerPeer} update event so that the user gets the newly
     * calculated Personal Top Sellers when accessing the display.
     *
     * @param personalTopSellerPeer Database access object
     * @param newPersonalTopSellerWeight Calculated list of Personal Top Sellers to be stored in
     *                                   database
     * @param context Application Context
     */
    private final void refreshPersonalTopSellerInDatabase(
            PersonalTopSellerPeer personalTopSellerPeer,
            List<? extends BasePersonalTopSeller> newPersonalTopSellerWeight,
            Context context
    ) {
        // Old rows are deleted before saving so that only the fresh result remains; listeners are
        // notified only after both steps.
        personalTopSellerPeer.deleteAll();
        personalTopSellerPeer.save(
                (List<BasePersonalTopSeller>) newPersonalTopSellerWeight);
        PersonalTopSellerPeer.notifyChanges(context);
    }

    /**
     * Removes all not eligable ticket metas from the provided list.
     *
     * @param ticketMetaList list to be sanitized.
     * @return the sanitized list of BaseTicketMeta objects that are eligable for the Personal Top
     * Seller feature
     */
    private final List<BaseTicketMeta> sanitizeTicketList(final List<BaseTicketMeta> ticketMetaList,
            final ProductPeer productPeer,
            final List<TreeNode> categoryTree
    ) {
        // Tickets without a top-seller next action are dropped first; calculateNewTopSellerList
        // later dereferences that action without a check.
        CollectionsKt.removeAll(ticketMetaList, ticketMeta -> {
            Intrinsics.checkNotNullParameter(ticketMeta, "it");
            return ticketMeta.getTopSellerNextAction() == null;
        });

        List<ProductIdentifier> productIds = new ArrayList<>(ticketMetaList.size());

        for (BaseTicketMeta ticketMeta : ticketMetaList) {
            productIds.add(ticketMeta.getProductIdentifier());
        }
        final List<BaseProduct> productList = productPeer.getProductsFromProductIds(productIds);
        final long timestamp = ServiceUtils.getCurrentTimestamp();
        Intrinsics.checkNotNullExpressionValue(productList, "productList");
        // A product stays only if it is saleable, present in the category tree and inside its sale
        // window; a missing from or to date leaves that side open.
        CollectionsKt.removeAll(productList, baseProduct -> (
                baseProduct == null
                        || baseProduct.isUnsaleable()
                        // sale date from has to be before the current date (timestamp)
                        // and sale date to has to be after the current date (timestamp)
                        || !CategoryTreeHelper.hasProduct(categoryTree,
                                baseProduct.getProductIdentifier())
                        || (baseProduct.getSaleDateFrom() != null
                        && baseProduct.getSaleDateFrom().getTime() > timestamp)
                        || (baseProduct.getSaleDateTo() != null
                        && baseProduct.getSaleDateTo().getTime() < timestamp)));

        // Keeps a ticket only if its product survived the filter above; the identifier list is
        // rebuilt for every ticket.
        CollectionsKt.removeAll(ticketMetaList, baseTicketMeta -> {
            Intrinsics.checkNotNullParameter(baseTicketMeta, "baseTicketMeta");
            Intrinsics.checkNotNullExpressionValue(productList, "productList");
            List<ProductIdentifier> productIdentifiers = new ArrayList<>(productList.size());
            for (BaseProduct baseProduct : productList) {
                productIdentifiers.add(baseProduct.getProductIdentifier());
            }
            return !productIdentifiers.contains(baseTicketMeta.getProductIdentifier());
        });
        return ticketMetaList;
    }

    /**
     * Takes a list of tickets and and calculates a list of Personal Top Sellers based on the
     * Members current tickets descending by purchase time.
     *
     * @param ticketList list of BaseTicketMeta objects sorted descending by purchase time
     * @return list of calculated BasePersonalTopSellers
     */
    @VisibleForTesting
    public final List<BasePersonalTopSeller> calculateNewTopSellerList(
            List<? extends BaseTicketMeta> ticketList, String backendKey) {
        Intrinsics.checkNotNullParameter(ticketList, "ticketList");
        Intrinsics.checkNotNullParameter(backendKey, "backendKey");
        // Create the hashmap. Key is the hash of the positioned ticket meta objects
        Map<String, BasePersonalTopSeller> personalTopSellerMap = new HashMap<>();
        // The first ticket weighs 1/2, the next 1/3, then 1/4 and so on, so newer purchases count
        // more.
        int exponent = 2;
        BigDecimal one = new BigDecimal("1");
        for (BaseTicketMeta ticketMeta : ticketList) {
            String hash = ticketMeta.getTopSellerNextAction().getHash();
            // Ten decimal places, half-up rounding: 1/3 becomes 0.3333333333.
            BigDecimal currentWeight = one.divide(new BigDecimal(exponent), 10,
                    BigDecimal.ROUND_HALF_UP);
            BasePersonalTopSeller newTopSeller = new BasePersonalTopSeller(ticketMeta, backendKey, hash);

            // Tickets sharing a hash are summed; for example hashes A, B, A give A = 1/2 + 1/4 =
            // 0.75 and B = 1/3. The entry keeps the newest ticket's data, being built from the
            // first one met in list order, with the later weights added in.
            if (personalTopSellerMap.containsKey(hash)) {
                BasePersonalTopSeller oldTopSeller = personalTopSellerMap.get(hash);
                BigDecimal oldValue;
                BigDecimal newValue = null;
                if (oldTopSeller != null) {
                    oldValue = oldTopSeller.getPersonalTopSellerWeight();
                    // If the stored weight is null the merged weight stays null.
                    if (oldValue != null) {
                        newValue = oldValue.add(currentWeight);
                    }
                }
                newTopSeller.setPersonalTopSellerWeight(newValue);
                // Removed and re-added so the map holds the newly built top seller object carrying
                // the summed weight.
                personalTopSellerMap.remove(hash);
            } else {
                newTopSeller.setPersonalTopSellerWeight(currentWeight);
            }

            exponent++;
            personalTopSellerMap.put(hash, newTopSeller);
        }
        List<BasePersonalTopSeller> newPersonalTopSellerList = new ArrayList<>(
                personalTopSellerMap.size());
        // HashMap iteration order is unspecified, so the returned list has no defined order.
        for (Map.Entry<String, BasePersonalTopSeller> mapEntry : personalTopSellerMap.entrySet()) {
            newPersonalTopSellerList.add(mapEntry.getValue());
        }
        return newPersonalTopSellerList;
    }

}
