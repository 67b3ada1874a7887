/*
 * Rebuilds shop product descriptions from the unexpired tickets in the local database. Both public
 * entry points load the tickets, skip any without a rebuy cart product, and copy price, currency,
 * zones and locations via fillBaseData. The full variant also looks up the ticket's product and
 * maps its sub products by layout role into tariff and comfort level identifiers, skipping tickets
 * whose product is unknown; the simple variant instead tags each entry with the identifier of a
 * matching stored product preset. No state is kept between calls: each call opens new peers on the
 * shared DatabaseProvider instance.
 */
package de.rendavia.mticket.productdata;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductPreset;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.product.ProductPresetPeer;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Class to search for fitting {@link TICKeosMobileShopProductData} for tickets.
 *
 */
public class ProductDataReverseSearcher {

    /**
     * Layout field roles that fillSubProducts recognises; both tariff roles feed the same tariff
     * level identifier, and sub products with any other role are ignored.
     */
    private static final String ROLE_COMFORT_LEVEL = "comfortLevel";
    private static final String ROLE_TARIFF_LEVEL = "tariffLevel";
    private static final String ROLE_TARIFF_GROUP = "tarifgruppe";

    /**
     * Every ticket is reported as a single item.
     */
    private static final int QUANTITY_DEFAULT = 1;

    private ProductDataReverseSearcher() {
        // private constructor to prevent instantiation
    }

    /**
     * Price and currency come from the ticket meta, zones and locations from its cart product.
     * Missing locations are left unset so their getters return null; via locations are copied into
     * a new list of ShopLocation wrappers.
     */
    private static void fillBaseData(@NonNull BaseProductData productData, @NonNull final CartProduct cp, @NonNull final BaseTicketMeta meta) {
        productData.setTMSPrice(meta.getPrice());
        productData.setTMSCurrency(meta.getCurrency());
        productData.setTMSTariffZoneIdentifiers(cp.getZones());
        productData.setTMSQuantity(QUANTITY_DEFAULT);

        if (cp.getStartLocation() != null) {
            productData.setTMSStartLocation(new ShopLocation(cp.getStartLocation()));
        }
        if (cp.getViaLocations() != null) {
            List<TICKeosMobileShopLocation> viaLocations = new ArrayList<>();
            for (BaseLocation location : cp.getViaLocations()) {
                viaLocations.add(new ShopLocation(location));
            }
            productData.setTMSViaLocations(viaLocations);
        }
        if (cp.getDestinationLocation() != null) {
            productData.setTMSDestinationLocation(new ShopLocation(cp.getDestinationLocation()));
        }
    }

    /**
     * Each sub product entry's JSON value is parsed as a CartProduct only to read its product
     * identifier, which is then looked up in the product table; the entry key names the layout
     * field that gives the role.
     */
    private static void fillSubProducts(@NonNull final ProductData productData, @NonNull final CartProduct cp, @NonNull final ProductPeer productPeer, @NonNull final BaseProduct product) {
        if (cp.getSubProducts() == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entrySet : cp.getSubProducts().entrySet()) {
            final BaseProduct subProduct = productPeer.getProductByIdentifier(GsonUtils.getGson().fromJson(entrySet.getValue(), CartProduct.class).getProductIdentifier());

            //find subproduct role
            BaseLayoutField subProductRole = null;
            // The loop does not break, so if several fields share the key the last one wins.
            for (BaseLayoutField subProductItem : product.getSubProductFields()) {
                if (subProductItem.getName().equals(entrySet.getKey())) {
                    subProductRole = subProductItem;
                }
            }

            // Entries whose field or product can't be found are skipped; if two entries carry the
            // same role, the later one in map order overwrites the identifier.
            if (subProductRole != null && subProduct != null) {
                // filter subproducts
                if (ROLE_TARIFF_LEVEL.equals(subProductRole.getRole()) || ROLE_TARIFF_GROUP.equals(subProductRole.getRole())) {
                    productData.setTMSTariffLevelIdentifier(subProduct.getTicketMatchingName());
                } else if (ROLE_COMFORT_LEVEL.equals(subProductRole.getRole())) {
                    productData.setTMSComfortLevelIdentifier(subProduct.getTicketMatchingName());
                }
            }
        }
    }

    /**
     * Scans every stored preset and returns the identifier of the first one with the same product
     * identifier whose sub products all appear in the cart product with matching product
     * identifiers. Presets or cart products without sub products never match, and "" is returned
     * when nothing fits. The presets are queried again on every call, i.e. once per ticket.
     */
    private static String getProductPresetIdentifierByCartProduct(final Context context, final CartProduct cp) {
        final SQLitePeer<ProductPreset> peer = new ProductPresetPeer(DatabaseProvider.getInstance(context));
        final Type presetSubproductType = new TypeToken<Map<String, CartProduct>>() {
        }.getType();

        final List<ProductPreset> presets = peer.queryAll();
        for (ProductPreset preset : presets) {
            final CartProduct productPreset = preset.getCartProduct();
            if (productPreset.getProductIdentifier().equals(cp.getProductIdentifier())) {
                final Map<String, CartProduct> presetSubproductMap = GsonUtils.getGson().fromJson(productPreset.getSubProducts(), presetSubproductType);
                if (presetSubproductMap != null && cp.getSubProducts() != null && isSubproductMatch(cp, presetSubproductMap)) {
                    return preset.getIdentifier();
                }
            }
        }
        return "";
    }

    private static List<BaseTicketMeta> getUnexpiredTickets(final Context context) {
        final TicketMetaPeer ticketPeer = new TicketMetaPeer(DatabaseProvider.getInstance(context));

        return ticketPeer.getUnexpiredTickets();
    }

    /**
     * Gets all (unexpired) tickets and returns the {@link ProductData} found for them.
     * <p>
     * Provides no guarantee to find any {@link ProductData} for any ticket, so any ticket might have no associated {@link ProductData}.
     *
     * @param context
     * @return a Collection of the {@link ProductData} of all unexpired tickets
     */
    @NonNull
    public static Collection<TICKeosMobileShopProductData> getValidPurchasesWithProductData(@NonNull final Context context) {
        final List<BaseTicketMeta> ticketMetaCollection = getUnexpiredTickets(context);

        // Sized for every ticket, though skipped tickets leave the result shorter.
        final ArrayList<TICKeosMobileShopProductData> productDataCollection = new ArrayList<>(ticketMetaCollection.size());
        final ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(context));
        for (BaseTicketMeta ticketMeta : ticketMetaCollection) {
            final ProductData productData = new ProductData();

            // Tickets without a cart product (neither parameters nor a rebuy action's) cannot be
            // described and are left out.
            final CartProduct cp = ticketMeta.getRebuyCartProduct();
            if (cp == null) {
                continue;
            }
            // A ticket whose product is not in the product table is left out.
            final BaseProduct product = productPeer.getProductByIdentifier(cp.getProductIdentifier());
            if (product == null) {
                continue;
            }

            // The three steps write disjoint fields, so their order does not affect the result.
            productData.setTMSProductIdentifier(product.getTicketMatchingName());
            fillBaseData(productData, cp, ticketMeta);
            fillSubProducts(productData, cp, productPeer, product);

            productDataCollection.add(productData);
        }

        return productDataCollection;
    }

    /**
     * Gets all (unexpired) tickets and returns the {@link SimpleProductData} found for them.
     * <p>
     * Provides no guarantee to find any {@link SimpleProductData} for any ticket, so any ticket might have no associated {@link SimpleProductData}.
     *
     * @param context
     * @return a Collection of the {@link SimpleProductData} of all unexpired tickets
     */
    @NonNull
    public static Collection<TICKeosMobileShopSimpleProductData> getValidPurchasesWithSimpleProductData(@NonNull final Context context) {
        // Unlike the full variant, no product lookup is done, so tickets are kept even when their
        // product is unknown.
        final List<BaseTicketMeta> ticketMetaCollection = getUnexpiredTickets(context);

        final ArrayList<TICKeosMobileShopSimpleProductData> productDataCollection = new ArrayList<>(ticketMetaCollection.size());
        for (BaseTicketMeta ticketMeta : ticketMetaCollection) {
            final SimpleProductData productData = new SimpleProductData();

            final CartProduct cp = ticketMeta.getRebuyCartProduct();
            if (cp == null) {
                continue;
            }

            fillBaseData(productData, cp, ticketMeta);

            // An empty string, not null, marks a ticket with no matching preset.
            productData.setTMSIdentifier(getProductPresetIdentifierByCartProduct(context, cp));

            productDataCollection.add(productData);
        }

        return productDataCollection;
    }

    /**
     * Despite the parameter name, the caller passes the ticket's cart product. True only when
     * every key of the preset map exists in the cart's sub products and both sides have equal
     * product identifiers; extra cart keys are ignored. Example: preset {a: X} against cart {a: X,
     * b: Y} gives true, preset {a: X, b: Y} against cart {a: X} gives false.
     */
    private static boolean isSubproductMatch(final CartProduct productPreset, final Map<String, CartProduct> presetSubproductMap) {
        // an empty map never matches
        boolean subproductsMatch = false;
        final JsonObject jobject = productPreset.getSubProducts();
        for (Map.Entry<String, CartProduct> entrySet : presetSubproductMap.entrySet()) {
            if (!jobject.has(entrySet.getKey())) { //present does not has this key
                subproductsMatch = false;
                break;
            }
            try {
                // A value that is not a JSON object makes getAsJsonObject throw
                // IllegalStateException, which counts as no match.
                final JsonObject jobj = jobject.get(entrySet.getKey()).getAsJsonObject();
                final CartProduct subproductByCartCartProduct = GsonUtils.getGson().fromJson(jobj, CartProduct.class);
                final de.rendavia.mticket.model.product.ProductIdentifier productIdentifierOfCartSubproduct = subproductByCartCartProduct.getProductIdentifier();
                if (!productIdentifierOfCartSubproduct.equals(entrySet.getValue().getProductIdentifier())) {
                    subproductsMatch = false;
                    break;
                }
                // Only reached after a key matched; any mismatch breaks out with false, so true
                // means all keys matched.
                subproductsMatch = true;
            } catch (IllegalStateException | JsonSyntaxException e) {
                subproductsMatch = false;
                break;
            }
        }
        return subproductsMatch;
    }
}
