package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;

import java.util.Map;

/**
 * This identifies for TICKeos backends products directly and not from a known product which
 * was provided by the TICKeos backend beforehand.
 */
public abstract class ProductIdentifier implements Parcelable {

    private static final String TAG = "ProductIdentifier";

    /**
     * JSON key of the product type
     */
    public static final String TYPE = "type";
    /**
     * JSON key of the service name
     */
    public static final String SERVICE = "service";
    /**
     * The product ID from the TICKeos backend
     */
    public static final String ID = "id";

    private String type;
    private String service;

    /**
     * Constructor
     *
     * @param type    the product type
     * @param service the service name
     */
    protected ProductIdentifier(String type, String service) {
        this.type = type;
        this.service = service;
    }

    public abstract String getSerializedJsonString();

    public abstract boolean isExternalProduct();

    /**
     * Convert a CartProduct and its sub products to use a JsonProductIdentifierTickeos as product identifier.
     *
     * @return the modified cartProduct which uses the JsonProductIdentifierTickeos as product identifier
     */
    public static CartProduct convertToTickeosProduct(CartProduct cartProduct) {

        // Change productIdentifier
        int productId = cartProduct.getProductId();
        // Replaces the identifier in place; the passed object is mutated and returned.
        cartProduct.setProductIdentifier(new JsonProductIdentifierTickeos(productId));

        // Change subProducts
        JsonObject subProducts = cartProduct.getSubProducts();
        if (subProducts != null) {

            //  type : "TICKeos",
            //  service : "tickeos",
            //  id : 123456

            for (Map.Entry<String, JsonElement> subProduct : subProducts.entrySet()) {

                // Each sub-product is round-tripped through Gson so its identifier can be
                // replaced; null entries are left as they are.
                CartProduct cp = GsonUtils.getGson().fromJson(subProduct.getValue(), CartProduct.class);
                if (cp == null) {
                    continue;
                }
                cp.setProductIdentifier(new JsonProductIdentifierTickeos(cp.getProductId()));

                JsonElement modifiedSubProduct = GsonUtils.getGson().toJsonTree(cp, CartProduct.class);
                // Writes the modified tree back into the same JsonObject while iterating, which
                // replaces values without adding keys.
                subProduct.setValue(modifiedSubProduct);
            }
        }

        cartProduct.setSubProducts(subProducts);

        return cartProduct;
    }

    public ProductIdentifier() {
    }

    public String getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so subclasses that compare ids must also check their own type to stay
        // symmetric.
        if (!(o instanceof ProductIdentifier)) {
            return false;
        }

        ProductIdentifier that = (ProductIdentifier) o;

        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        return service != null ? service.equals(that.service) : that.service == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getSerializedJsonString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses call this first and then append their id, so this order is part of their
        // Parcel layout.
        dest.writeString(this.type);
        dest.writeString(this.service);
    }

    protected ProductIdentifier(Parcel in) {
        this.type = in.readString();
        this.service = in.readString();
    }
}
