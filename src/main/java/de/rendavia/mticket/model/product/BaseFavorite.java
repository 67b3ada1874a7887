/*
 * Models a saved favorite product. It holds product identifiers, an optional external-product
 * reference, and either a JSON string of field values or a TicketAction carrying the same data.
 * getCartProduct turns whichever source is present into a CartProduct, and the JSON string takes
 * precedence. The object moves between Android components as a Parcelable, so writeToParcel and
 * the Parcel constructor must keep one identical field order. A favorite_id of -1 marks an object
 * without a stored id.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.action.TicketAction;

public class BaseFavorite extends BaseModel implements StandardProductIdentification,
                                                       ExternalProductIdentification, Parcelable {

    public static final String TAG = "BaseFavorite";

    /**
     * Stays -1 until setFavoriteId assigns a stored id; an object built from a parcel takes
     * whatever id was written.
     */
    private int favorite_id = -1;
    private String backend_key;
    private String favorite_name;
    private ProductIdentifier mProductIdentifier;
    private String product_ref;
    private String product_path;
    private String product_service;
    private String favorite_field_values;
    private String favorite_field_summary;
    private TicketAction ticketAction; // If filled all favorite data can be found here.

    public BaseFavorite() {
    }

    /**
     * Get stored favorites id.
     * <b>If this value is '-1' this object was loaded from backend without being stored...</b>
     * @return Favorites id.
     */
    public int getFavoriteId() {
        return favorite_id;
    }

    /**
     * Get backend key of this favorite.
     * @return Backend key.
     */
    public String getBackendKey() {
        return backend_key;
    }

    /**
     * Get favorites given name if set, null otherwise.
     * @return String or null.
     */
    public String getFavoriteName() {
        return favorite_name;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return mProductIdentifier;
    }

    @Override
    public String getProductRef() {
        return product_ref;
    }

    @Override
    public String getProductPath() {
        return product_path;
    }

    @Override
    public String getProductService() {
        return product_service;
    }

    public String getFavoriteJsonFields() {
        return favorite_field_values;
    }

    public String getFavoriteJsonFieldSummary() {
        return favorite_field_summary;
    }

    public TicketAction getTicketAction() {
        return ticketAction;
    }

    public CartProduct getCartProduct() {
        // Tries the JSON field values first, deserialized with the shared Gson instance, then the
        // TicketAction's cart product, and otherwise returns an empty CartProduct. When JSON is
        // present the TicketAction is ignored even if it is set. The JSON branch builds a fresh
        // object on every call, so edits to the result do not flow back into
        // favorite_field_values.
        if (getFavoriteJsonFields() != null) {
            return GsonUtils.getGson().fromJson(getFavoriteJsonFields(), CartProduct.class);
        } else if (getTicketAction() != null) {
            return getTicketAction().getCartProduct();
        }

        return new CartProduct();
    }

    public void setFavoriteId(final int favoriteId) {
        favorite_id = favoriteId;
    }

    public void setBackendKey(final String backendKey) {
        backend_key = backendKey;
    }

    public void setFavoriteName(final String favoriteName) {
        favorite_name = favoriteName;
    }

    public void setProductIdentifier(final ProductIdentifier productIdentifier) {
        mProductIdentifier = productIdentifier;
    }

    public void setProductRef(final String productRef) {
        product_ref = productRef;
    }

    public void setProductPath(final String productPath) {
        product_path = productPath;
    }

    public void setProductService(final String productService) {
        product_service = productService;
    }

    public void setFavoriteJsonFields(final String favoriteJsonFields) {
        favorite_field_values = favoriteJsonFields;
    }

    public void setFavoriteJsonFieldSummary(final String favoriteJsonFieldSummary) {
        favorite_field_summary = favoriteJsonFieldSummary;
    }

    public void setTicketAction(final TicketAction ticketAction) {
        this.ticketAction = ticketAction;
    }

    /**
     * A favorite is external only when both product_ref and product_path are non-empty;
     * product_service is not checked. For example, ref "x" with a null path gives false.
     */
    public boolean isExternalProduct() {
        return product_ref != null && product_ref.length() > 0 && product_path != null
                && product_path.length() > 0;
    }

    @Override
    public String toString() {
        // BaseModel's own toString is appended after the closing brace.
        return "BaseFavorite{" + "favorite_id=" + favorite_id + ", backend_key='" + backend_key
                + '\'' + ", favorite_name='" + favorite_name + '\'' + ", mProductIdentifier="
                + mProductIdentifier + ", product_ref='" + product_ref + '\'' + ", product_path='"
                + product_path + '\'' + ", product_service='" + product_service + '\''
                + ", favorite_field_values='" + favorite_field_values + '\''
                + ", favorite_field_summary='" + favorite_field_summary + '\'' + ", ticketAction="
                + ticketAction + "} " + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Each value is written in a fixed order that the Parcel constructor reads back one for
        // one. Any new field must be added at the same position in both methods.
        dest.writeInt(favorite_id);
        dest.writeString(backend_key);
        dest.writeString(favorite_name);
        dest.writeParcelable(mProductIdentifier, flags);
        dest.writeString(product_ref);
        dest.writeString(product_path);
        dest.writeString(favorite_field_values);
        dest.writeString(favorite_field_summary);
        dest.writeParcelable(ticketAction, flags);
    }

    public static final Creator<BaseFavorite> CREATOR = new Creator<BaseFavorite>() {
        @Override
        public BaseFavorite createFromParcel(final Parcel source) {
            return new BaseFavorite(source);
        }

        @Override
        public BaseFavorite[] newArray(final int size) {
            return new BaseFavorite[size];
        }
    };

    public BaseFavorite(final Parcel in) {
        // Reads in the order writeToParcel wrote. The class loaders passed in let the nested
        // parcelable identifier and TicketAction be resolved.
        favorite_id = in.readInt();
        backend_key = in.readString();
        favorite_name = in.readString();
        mProductIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        product_ref = in.readString();
        product_path = in.readString();
        favorite_field_values = in.readString();
        favorite_field_summary = in.readString();
        ticketAction = in.readParcelable(TicketAction.class.getClassLoader());
    }
}
