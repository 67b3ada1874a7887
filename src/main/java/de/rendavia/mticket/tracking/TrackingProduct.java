/*
 * Turns cart products into flat tracking records with string fields. getTrackingProductArray maps
 * a list one to one through getTrackingProduct. That method builds a composite identifier from the
 * product and its subproducts, formats the price, and renders the start location as name plus id.
 * TrackingCart uses the resulting list as its items, so each product of a purchase becomes one
 * record.
 */
package de.rendavia.mticket.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackingProduct {

    private String identifier;
    private String origin;
    private String name;
    private List<String> categories;
    private String delivery_method;
    private String price;
    private String currency;
    /**
     * Empty rather than null when the cart product has no start location, and toString leaves it
     * out in that case.
     */
    private String startLocation;

    private TrackingProduct(final String identifier, final String origin, final String name, final List<String> categories, final String delivery_method, final String price, final String currency, final String startLocation) {
        this.identifier = identifier;
        this.origin = origin;
        this.name = name;
        this.categories = categories;
        this.delivery_method = delivery_method;
        this.price = price;
        this.currency = currency;
        this.startLocation = startLocation;

    }

    /**
     * Joins the main product's ticket matching name with one segment per subproduct, each preceded
     * by an underscore. For main name "A" with two subproducts, one resolving to "B" and one not
     * found, the result is "A_B_unknown_subproduct".
     */
    private static String buildTrackingProductIdentifier(@NonNull final CartProduct product, @NonNull final Context context) {
        // Appends the SubProduct's ticket_matching_name to the main product's name and returns a long String this way.
        final StringBuilder result = new StringBuilder();
        result.append(product.getTicketMatchingName()); //Appends the main product name
        final com.google.gson.JsonObject subProducts = product.getSubProducts();
        if (subProducts != null) {
            // Segments follow the entry order of the JSON object.
            for (Map.Entry<String, JsonElement> subProductE : subProducts.entrySet()) {
                // Each entry's JSON value is deserialized into a CartProduct. An entry that yields
                // null adds nothing, not even the underscore.
                CartProduct subProduct = GsonUtils.getGson().fromJson(subProductE.getValue(), CartProduct.class);
                if (subProduct != null) {
                    // The segment name comes from the product looked up by identifier through
                    // ProductPeer, not from the JSON entry itself.
                    BaseProduct p = ProductPeer.getProductByIdentifier(context, subProduct.getProductIdentifier());
                    result.append("_");
                    if (p != null) {
                        result.append(p.getTicketMatchingName());
                    } else {
                        result.append("unknown_subproduct");
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Create a tracking product representation of a bought product to fill an array with
     *
     * @param product The product to encode in form of a TrackingProduct
     * @return The TrackingProduct
     */
    public static TrackingProduct getTrackingProduct(@NonNull final CartProduct product, @NonNull final Context context) {
        final String identifier = buildTrackingProductIdentifier(product, context);

        String price;
        if (product.getPrice() != null) {
            // Uses the same '.' and 2 arguments that TrackingCart uses for the total, so item and
            // cart prices share one format. A product without a price gets null, not an empty
            // string.
            price = FormatUtils.formatPrice(product.getPrice(), '.', 2);
        } else {
            price = null;
        }

        // Start location
        String startLocation = "";
        if (product.getStartLocation() != null) {
            // For example, complete name "Main Station" with id 42 becomes "Main Station (42)".
            startLocation = product.getStartLocation().getCompleteName() + " (" + product.getStartLocation().getId() + ")";
        }

        // Delivery method is always the constant "mobile". Origin, ticket name, categories and
        // currency are passed through from the cart product.
        return new TrackingProduct(identifier, product.getOrigin(), product.getTicketName(), product.getCategories(), "mobile", price, product.getCurrency(), startLocation);
    }

    /**
     * Creates a Array of Tracking ready products
     *
     * @param cartProductList the CartProductsList to convert
     * @return the Array of TrackingProducts
     */
    static List<TrackingProduct> getTrackingProductArray(List<CartProduct> cartProductList, final Context context) {
        // Keeps the input order with one record per cart product, and an empty list gives an empty
        // list.
        final List<TrackingProduct> trackingProductList = new ArrayList<>();
        for (CartProduct cartProduct : cartProductList) {
            trackingProductList.add(getTrackingProduct(cartProduct, context));
        }
        return trackingProductList;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeliveryMethod() {
        return delivery_method;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // The start location part is appended only when it is non-empty.
        return "TrackingProduct{" +
                "identifier='" + identifier + '\'' +
                ", orgin='" + origin + '\'' +
                ", name='" + name + '\'' +
                ", categories='" + categories + '\'' +
                ", delivery_method='" + delivery_method + '\'' +
                ", price=" + price +
                ", currency='" + currency + '\'' +
                ("".equals(startLocation) ? "" : ", startLocation=' " + startLocation + '\'') +
                '}';
    }
}
