package de.rendavia.mticket.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.CartProduct;

import java.util.List;

public class TrackingCart {

    private String price;
    private String currency;
    private boolean contains_voucher;
    private String payment_method;
    private List<TrackingProduct> items;

    private TrackingCart(final String price, @NonNull final String currency, final boolean contains_voucher, final String payment_method, final List<TrackingProduct> items) {
        this.price = price;
        this.currency = currency;
        this.contains_voucher = contains_voucher;
        this.payment_method = payment_method;
        this.items = items;
    }

    /**
     * Creates a TrackingCart object from a BuyRequestBody
     *
     * @param buyRequestBody the cart to track, in form of a HTTP request body
     * @param context        the context used for fetching additional products.
     * @return the tracking cart representation.
     */
    public static TrackingCart getTrackingCartFromCart(@NonNull BuyRequestBody buyRequestBody, @NonNull Context context) {
        String currency;
        String price;
        final List<CartProduct> product_list = buyRequestBody.getProductList();
        // The cart currency is taken from the first product only; mixed currencies are not
        // reconciled.
        if (!product_list.isEmpty()) {
            currency = product_list.get(0).getCurrency();
        } else {
            currency = "EUR"; // Default value if no product is in the cart.
        }
        if (buyRequestBody.getTotalPrice() != null) {
            // Formats with '.' as separator and 2 decimals, for example a total of 12.5 gives
            // "12.50".
            price = FormatUtils.formatPrice(buyRequestBody.getTotalPrice(), '.', 2);
        } else {
            // A missing total stays null rather than becoming "0.00".
            price = null;
        }
        // The payment method is the "id" entry of the payment fields, or null when that entry is
        // missing.
        return new TrackingCart(price, currency, buyRequestBody.hasVouchers(), buyRequestBody.getPaymentFields().get("id"), TrackingProduct.getTrackingProductArray(buyRequestBody.getProductList(), context));
    }

    public boolean containsVoucher() {
        return contains_voucher;
    }

    public String getCurrency() {
        return currency;
    }

    public List<TrackingProduct> getItems() {
        return items;
    }

    public String getPaymentMethod() {
        return payment_method;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "TrackingCart{" +
                "price=" + price +
                ", currency='" + currency + '\'' +
                ", contains_voucher=" + contains_voucher +
                ", payment_method='" + payment_method + '\'' +
                ", items=" + items +
                '}';
    }
}
