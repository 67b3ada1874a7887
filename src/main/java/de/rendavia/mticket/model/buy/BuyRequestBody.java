/*
 * Collects the body of a buy request: cart products keyed by GUID, vouchers, a transaction key, a
 * total price and three string maps (payment, customer consent, customer). The three maps are
 * filled from layout field values, and each field's request block picks its map. The no-arg
 * constructor creates every collection, so later calls can add without null checks. The Cart
 * constructor then copies products and vouchers from the cart. The object crosses Android
 * component boundaries as a Parcelable, and writeToParcel and the Parcel constructor keep the same
 * field order.
 */
package de.rendavia.mticket.model.buy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.cartprice.Voucher;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyRequestBody implements Parcelable {
    public static final String TAG = BuyRequestBody.class.getSimpleName();

    public static final Parcelable.Creator<BuyRequestBody> CREATOR = new Parcelable.Creator<BuyRequestBody>() {
        @Override
        public BuyRequestBody createFromParcel(Parcel in) {
            return new BuyRequestBody(in);
        }

        @Override
        public BuyRequestBody[] newArray(int size) {
            return new BuyRequestBody[size];
        }
    };

    private String transaction_key;
    private BigDecimal total_price;
    /**
     * Products are keyed by CartProduct GUID, so adding a product whose GUID is already present
     * replaces the stored one.
     */
    private Map<String, CartProduct> products;
    private Map<String, String> payment_method;
    private Map<String, String> customer_consent;
    private Map<String, String> customer;
    private List<Voucher> vouchers;
    /**
     * Wall-clock milliseconds stamped by setBuyRequestStarted; it stays at the long default of 0
     * until that is called.
     */
    private long mBuyStarted;

    //constructor
    public BuyRequestBody() {
        products = new HashMap<>();
        payment_method = new HashMap<>();
        customer_consent = new HashMap<>();
        customer = new HashMap<>();
        vouchers = new ArrayList<>();
    }

    public BuyRequestBody(Cart cart) {
        // this() must run first so the maps and voucher list exist before fillWithCart writes into
        // them.
        this();
        fillWithCart(cart);
    }

    //public methods
    public void addLayoutFieldsAndValues(List<BaseLayoutField> fields, List<String> values) {
        // Fields and values are paired by index, so the value at position i belongs to field i; a
        // field name repeated within one block keeps the last value given.
        if ((fields == null) || (values == null)) {
            throw new IllegalArgumentException("fields or values are null");
        }
        else if (fields.size() != values.size()) {
            throw new IllegalArgumentException("fields (size="+fields.size()+") and values (size="+values.size()+") have a different size");
        }
        BaseLayoutField field;
        for (int i = 0; i < fields.size(); i++) {
            field = fields.get(i);
            // The literal is compared first, so a field with a null request block does not throw
            // and falls through to the warning branch, where it is skipped.
            if ("payment_method".equals(field.getRequestBlock())) {
                payment_method.put(field.getName(), values.get(i));
            }
            else if ("customer_consent".equals(field.getRequestBlock())) {
                customer_consent.put(field.getName(), values.get(i));
            }
            else if ("customer".equals(field.getRequestBlock())) {
                customer.put(field.getName(), values.get(i));
            } else{
                LogCat.w(TAG, "addLayoutFieldsAndValues: field name="+field.getName()+ " request_block"+field.getRequestBlock()+" could not be added");
            }
        }
    }

    public void addProduct(CartProduct product) {
        // A product with a GUID already in the map overwrites the earlier entry instead of adding
        // a second one.
        products.put(product.getGuid(), product);
    }

    /**
     * Checks every {@link CartProduct} on {@link CartProduct#shouldStayInCart()}.
     *
     * @return The number of CartProducts which are asking to be removed.
     */
    public int checkAndRemoveForgottenProducts() {
        // Removing through the iterator of the values view deletes the entries from the map
        // itself, without a ConcurrentModificationException.
        Iterator<CartProduct> iterator = products.values().iterator();
        int removed = 0;

        while (iterator.hasNext()) {
            CartProduct cartProduct = iterator.next();
            if (!cartProduct.shouldStayInCart()) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    public void deleteProduct(int id) {
        // The map is keyed by GUID strings, so the products with this product id are looked up.
        Iterator<CartProduct> iterator = products.values().iterator();
        // Every product with a matching id is removed, not only the first one found.
        while (iterator.hasNext()) {
            if (iterator.next().getProductId() == id) {
                iterator.remove();
            }
        }
    }

    public void fillWithCart(Cart cart) {
        // A null cart leaves the body unchanged.
        if (cart != null) {
            // setProducts clears the current products first; setVouchers stores the cart's own
            // voucher list, so later changes to one list show in the other.
            setProducts(cart.getProducts());
            setVouchers(cart.getVouchers());
        }
    }

    /**
     * @param initialTime Time in milliseconds when first base location is obtained
     * @return Returns a list of {@link BaseLocation}s for all {@link CartProduct}.
     */
    public List<BaseLocation> getBaseLocations(long initialTime) {
        // getProductList copies the map values in HashMap iteration order, so the order of the
        // resulting locations follows no set rule.
        Collection<CartProduct> cartProducts = getProductList();
        List<BaseLocation> result = new ArrayList<>();
        for (CartProduct product : cartProducts) {
            for (BaseLocation location : product.getAllLocations()) {
                if (location != null) {
                    // Each non-null location gets a time one millisecond earlier than the previous
                    // one: with initialTime 1000 and three locations, the times are 1000, 999 and
                    // 998. setTime is called on the objects that getAllLocations returns.
                    location.setTime(initialTime);
                    result.add(location);
                    initialTime--;
                }
            }
        }
        return result;
    }

    public long getBuyRequestStartedTime() {
        return mBuyStarted;
    }

    public Map<String, String> getCustomerConsentFields() {
        return customer_consent;
    }

    public Map<String, String> getCustomerFields() {
        return customer;
    }

    public Uri getPaymentDoneUri() {

        // Returns null when no done_url payment field has been set.
        final String sDoneUri = payment_method.get("done_url");
        if (sDoneUri != null) {
            return Uri.parse(sDoneUri);
        }

        return null;
    }

    public Map<String, String> getPaymentFields() {
        return payment_method;
    }

    public CartProduct getProduct(int productPosition) {
        // The map is keyed by GUID strings: an int key never matches one, so this returns null.
        return products.get(productPosition);
    }

    public List<CartProduct> getProductList() {
        // Returns a copy of the values, so callers can change the list without touching the map.
        return new ArrayList<>(products.values());
    }

    public Map<String, CartProduct> getProducts() {
        // Returns the live map, so changes made through it go straight into this body.
        return products;
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    public boolean hasCustomerConsentFields() {
        return customer_consent.size() > 0;
    }


    public List<Voucher> getVouchers() {
        return vouchers;
    }

    public boolean hasCustomerFields() {
        return customer.size() > 0;
    }

    public boolean hasVouchers() {
        return !ListUtils.isListEmpty(vouchers);
    }

    public Boolean hasPaymentFields() {
        return payment_method.size() > 0;
    }
    public boolean hasTransactionKey() {
        // isGraphic rejects keys made only of whitespace, so a key of "  " counts as having no
        // key.
        return (transaction_key != null) && TextUtils.isGraphic(transaction_key);
    }

    public void setBuyRequestStarted() {
        mBuyStarted = System.currentTimeMillis();
    }

    public void setCustomerConsentFields(Map<String, String> fields) {
        // putAll merges into the existing map: keys already present are overwritten and other keys
        // are kept, while a null argument leaves the map as it is.
        if (fields != null) {
            customer_consent.putAll(fields);
        }
    }

    public void setCustomerFields(Map<String, String> fields) {
        if (fields != null) {
            customer.putAll(fields);
        }
    }

    public void setPaymentFields(Map<String, String> fields) {
        if (fields != null) {
            payment_method.putAll(fields);
        }
    }

    public void setPaymentStringValue(String key, String value) {
        if (payment_method == null) {
            payment_method = new HashMap<>();
        }
        payment_method.put(key, value);
    }

    public void setProducts(List<CartProduct> cartProducts) {
        // Replaces all products with the given list, which must not be null; two products with the
        // same GUID leave only the later one.
        products.clear();
        for (CartProduct cartProduct : cartProducts) {
            products.put(cartProduct.getGuid(), cartProduct);
        }
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        total_price = totalPrice;
    }

    public void setTransactionKey(String transactionKey) {
        transaction_key = transactionKey;
    }

    public void setVouchers(List<Voucher> vouchers) {
        // Stores the given list itself, not a copy.
        this.vouchers = vouchers;
    }

    //public methods (android)
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        destination.writeString(transaction_key);
        // BigDecimal goes through Java serialization because Parcel has no decimal type of its
        // own.
        destination.writeSerializable(total_price);
        destination.writeMap(products);
        destination.writeMap(payment_method);
        destination.writeMap(customer_consent);
        destination.writeMap(customer);
        destination.writeList(vouchers);
    }

    //parcel constructor
    public BuyRequestBody(Parcel in) {
        // Reads fields in the order writeToParcel wrote them; each map is created fresh before
        // readMap fills it.
        transaction_key = in.readString();
        total_price = (BigDecimal) in.readSerializable();
        products = new HashMap<>();
        // The CartProduct class loader lets readMap rebuild the parcelled product values.
        in.readMap(products, CartProduct.class.getClassLoader());
        payment_method = new HashMap<>();
        in.readMap(payment_method, String.class.getClassLoader());
        customer_consent = new HashMap<>();
        in.readMap(customer_consent, String.class.getClassLoader());
        customer = new HashMap<>();
        in.readMap(customer, String.class.getClassLoader());
        vouchers = new ArrayList<>();
        in.readList(vouchers, Voucher.class.getClassLoader());
    }
}
