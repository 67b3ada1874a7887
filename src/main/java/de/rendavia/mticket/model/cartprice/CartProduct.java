/*
 * Models one product line of the shopping cart as client and server exchange it: an identifier, a
 * free-form JSON fields object that carries locations, zones, quantity, origin and validation
 * date, plus price, corrections, errors, similar-purchase flags and merchant params. Typed getters
 * and setters translate between BaseLocation objects or string lists and entries of that JSON
 * object through the shared Gson instance, so the JSON stays the only copy of those values.
 * Equality and hashing rest on the guid alone. A local timestamp set by setUpdatedInCartTime lets
 * shouldStayInCart decide how long the line is kept, and the whole state moves between components
 * as a Parcelable.
 */
package de.rendavia.mticket.model.cartprice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentification;
import de.rendavia.mticket.model.product.JsonProductIdentifierExternal;
import de.rendavia.mticket.model.product.JsonProductIdentifierTickeos;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.StandardProductIdentification;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartProduct implements StandardProductIdentification, ExternalProductIdentification,
        Parcelable {

    /**
     * Android rebuilds instances through this creator; it forwards to the protected parcel
     * constructor.
     */
    public static final Creator<CartProduct> CREATOR = new Creator<CartProduct>() {
        @Override
        public CartProduct createFromParcel(final Parcel in) {
            return new CartProduct(in);
        }

        @Override
        public CartProduct[] newArray(final int size) {
            return new CartProduct[size];
        }
    };
    public static final String TAG = "CartProduct";
    private ProductIdentifier identifier;
    private String ticket_matching_name;
    private List<String> categories;
    private String ticketName;

    private int product_id;
    /**
     * Starts as an empty object because the location, zone, quantity, origin and validation date
     * accessors all read or write it directly, so it must stay non-null for them to work.
     */
    private JsonObject fields = new JsonObject();
    private JsonObject personalization;
    private JsonObject subproducts;
    private List<ValidationError> errors;
    private BigDecimal price;
    private boolean similar_purchase;

    /**
     * Set when the user confirmed checking out although a similar purchase was found.
     */
    private boolean similar_purchase_confirmed;

    private String credit_amount;

    /**
     * Indicates if the product is purchasable anonymous
     * True = product purchasable anonymous
     * False = product not purchasable anonymous
     */
    private boolean purchaseableAnonymous;

    private String currency;

    /**
     * Local timestamp of the last cart update, not part of the server API.
     * -1 indicates that it was never set on this client.
     */
    private long lastUpdatedInCart = -1L;

    private String guid;
    private List<Correction> corrections;
    /**
     * Merchant key-value pairs; getProductPath, getProductRef and getProductService read the path,
     * ref and service keys, and each returns null when its key is missing.
     */
    private HashMap<String, String> params;

    /**
     * Creates empty categories and params so setNameAndCategory and updateParamsIfEmpty can work
     * on them without null checks; fields is already set by its declaration.
     */
    public CartProduct() {
        this.categories = new ArrayList<>();
        this.params = new HashMap<>();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CartProduct other = (CartProduct) obj;
        // Two cart products are equal when their guids match, two null guids included; every other
        // field is ignored, which keeps equals in step with hashCode. Example: two lines with the
        // same guid but different prices are equal.
        if (this.guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!this.guid.equals(other.guid)) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * This method collects and returns all locations that are part of this cart product. This
     * includes:
     * </p>
     * <ul>
     * <li>Starting location</li>
     * <li>Destination</li>
     * <li>All Via locations</li>
     * </ul>
     *
     * @return List containing all locations of this product
     */
    public List<BaseLocation> getAllLocations() {
        // The result lists the start first, then the destination, then the vias; each getter
        // parses the JSON anew on every call, so changing the returned objects does not change
        // fields.
        final List<BaseLocation> locations = new ArrayList<>();

        if (getStartLocation() != null) {
            locations.add(getStartLocation());
        }

        if (getDestinationLocation() != null) {
            locations.add(getDestinationLocation());
        }

        if ((getViaLocations() != null) && (getViaLocations().size() > 0)) {
            locations.addAll(getViaLocations());
        }

        return locations;
    }

    /**
     * @return ArrayList categories which a cart product belongs to
     */
    public List<String> getCategories() {
        return this.categories;
    }

    public List<Correction> getCorrections() {
        return this.corrections;
    }

    public String getCreditAmount() {
        return this.credit_amount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public BaseLocation getDestinationLocation() {
        // Gson returns null for an absent destination key, so callers must handle a null location.
        return GsonUtils.getGson().fromJson(this.fields.get("destination"), BaseLocation.class);
    }

    public List<ValidationError> getErrors() {
        return this.errors;
    }

    public JsonObject getFields() {
        return this.fields;
    }

    public String getGuid() {
        return this.guid;
    }

    public boolean getHasSimilarPurchaseConfirmed() {
        return this.similar_purchase_confirmed;
    }

    public long getLastUpdatedInCart() {
        return this.lastUpdatedInCart;
    }

    public String getOrigin() {
        // A missing key and an explicit JSON null both fall back to "direct"; any other value is
        // read as a string.
        if ((this.fields.get("origin") == null) || this.fields.get("origin").isJsonNull()) {
            return "direct";
        }
        return this.fields.get("origin").getAsString();
    }

    /**
     * @return a collection of key value pairs for a certain merchant product
     */
    public HashMap<String, String> getParams() {
        return this.params;
    }

    public JsonObject getPersonalization() {
        return this.personalization;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    public int getProductId() {
        return this.product_id;
    }

    /**
     * Before anything is returned and no product identifier exists yet we call the method
     * convertToTickeosProduct(CartProduct).
     * <p/>
     * This method specifically creates a Tickeos product identifier.
     */
    @Override
    public ProductIdentifier getProductIdentifier() {
        // When the identifier is missing, or is a Tickeos identifier with id 0, this product is
        // handed to ProductIdentifier.convertToTickeosProduct before the field is returned, so the
        // result is whatever that call leaves in the identifier.
        if (!hasValidProductIdentifier()) {
            ProductIdentifier.convertToTickeosProduct(this);
        }

        return this.identifier;
    }

    @Override
    public String getProductPath() {
        return this.params.get("path");
    }

    /**
     * @return the ref param used
     */
    @Override
    public String getProductRef() {
        return this.params.get("ref");
    }

    @Override
    public String getProductService() {
        return this.params.get("service");
    }

    public boolean getSimilarPurchase() {
        return this.similar_purchase;
    }

    public BaseLocation getStartLocation() {
        return GsonUtils.getGson().fromJson(this.fields.get("location"), BaseLocation.class);
    }

    public JsonObject getSubProducts() {
        return this.subproducts;
    }

    public String getTicketMatchingName() {
        return this.ticket_matching_name;
    }

    public String getTicketName() {
        return this.ticketName;
    }

    public List<BaseLocation> getViaLocations() {
        // The TypeToken keeps the generic element type so Gson builds BaseLocation objects rather
        // than maps; a missing via key yields null, not an empty list.
        final Type type = new TypeToken<ArrayList<BaseLocation>>() {
        }.getType();
        return GsonUtils.getGson().fromJson(this.fields.get("via"), type);
    }

    /**
     * Known special attribute of products json string. It corresponds to one or many fare
     * zones associated with the product.
     */
    public List<String> getZones() {
        final List<String> zones = new ArrayList<>();
        // Accepts two shapes. A primitive is split on commas, so "1,2,3" gives "1", "2" and "3"
        // with no trimming. An array adds only its primitive entries and skips nested objects or
        // arrays. Any other shape or a missing key gives an empty list.
        if (this.fields.get("zones") != null) {
            final JsonElement jsonElement = this.fields.get("zones");
            if (jsonElement.isJsonPrimitive()) {
                zones.addAll(Arrays.asList(jsonElement.getAsJsonPrimitive().getAsString().split(",")));
            } else if (jsonElement.isJsonArray()) {
                for (final JsonElement element : jsonElement.getAsJsonArray()) {
                    if (element.isJsonPrimitive()) {
                        zones.add(element.getAsString());
                    }
                }
            }
        }
        return zones;
    }

    public boolean hasCorrections() {
        return !ListUtils.isListEmpty(this.corrections);
    }

    public boolean hasCreditAmount() {
        return this.credit_amount != null;
    }

    public boolean hasErrors() {
        return !ListUtils.isListEmpty(this.errors);
    }

    public boolean hasValidProductIdentifier() {
        // Valid means present and not a Tickeos identifier with id 0, which counts the same as no
        // identifier, so getProductIdentifier converts again. Any other identifier type is valid
        // as soon as it is non-null.
        return (this.identifier != null)
                && !((this.identifier instanceof JsonProductIdentifierTickeos)
                && (((JsonProductIdentifierTickeos) this.identifier).getId() == 0));
    }

    public boolean hasValidationDate() {
        // Tests only that the key is present, so a key holding JSON null still counts as having a
        // validation date.
        return this.fields.get("validation_date") != null;
    }

    @Override
    public int hashCode() {
        // Hashes the guid alone to match equals; a null guid gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.guid == null) ? 0 : this.guid.hashCode());
        return result;
    }

    public boolean isAnonPurchaseable() {
        return this.purchaseableAnonymous;
    }

    @Override
    public boolean isExternalProduct() {
        // Goes through getProductIdentifier, so the call may run the Tickeos conversion first.
        return getProductIdentifier().getType().equals(JsonProductIdentifierExternal.TYPE_EXTERNAL);
    }

    public void setCorrections(final List<Correction> corrections) {
        this.corrections = corrections;
    }

    public void setCreditAmount(final String credit_amount) {
        this.credit_amount = credit_amount;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setDestinationLocation(final BaseLocation destination) {
        // Stored as a Gson tree under the destination key, which getDestinationLocation reads
        // back.
        this.fields.add("destination", GsonUtils.getGson().toJsonTree(destination));
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setFields(final JsonObject fields) {
        this.fields = fields;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public void setHasSimilarPurchaseConfirmed(final boolean similar_purchase_confirmed) {
        this.similar_purchase_confirmed = similar_purchase_confirmed;
    }

    public void setNameAndCategory(final Context context, final BaseProduct res) {
        // A null product leaves the name, the matching name and the categories as they were.
        if (res == null) {
            return;
        }
        this.ticketName = res.getTicketName();
        this.ticket_matching_name = res.getTicketMatchingName();

        // The category list is emptied and rebuilt on each call, so repeated calls never pile up
        // duplicates.
        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }
        this.categories.clear();

        // The category tree comes from shared preferences as JSON; the "{}" default still parses
        // into a response object when nothing was stored.
        final String responseJson = SharedPrefs.readString(context, MobileShopPrefKey.CATEGORIES_TREE, "{}");
        final ProductEndpointResponse endpointResponse =
                GsonUtils.getGson().fromJson(responseJson, ProductEndpointResponse.class);

        final List<Category> categories =
                CategoryTreeHelper.getCategoriesOfProduct(endpointResponse.getCategoryTree(),
                        res);

        // Only category names are kept, in the order CategoryTreeHelper returns the categories.
        for (final Category category : categories) {
            this.categories.add(category.getName());
        }

    }

    public void setOrigin(final String origin) {
        this.fields.addProperty("origin", origin);
    }

    /**
     * @param params a collection of key value pairs for a certain merchant product
     */
    public void setParams(final HashMap<String, String> params) {
        this.params = params;
    }

    public void setPersonalization(final JsonObject personalization) {
        this.personalization = personalization;
    }

    public void setPrice(final BigDecimal price) {
        this.price = price;
    }

    public void setProductIdentifier(final ProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setPurchaseableAnonymous(final boolean purchaseableAnonymous) {
        this.purchaseableAnonymous = purchaseableAnonymous;
    }

    public void setQuantity(final int quantity) {
        // Quantity lives only inside fields and has no getter here; addProperty overwrites any
        // earlier value.
        this.fields.addProperty("quantity", quantity);
    }

    public void setSimilarPurchase(final boolean similar_purchase) {
        this.similar_purchase = similar_purchase;
    }

    public void setStartLocation(final BaseLocation start) {
        this.fields.add("location", GsonUtils.getGson().toJsonTree(start));
    }

    public void setSubProducts(final JsonObject subproducts) {
        this.subproducts = subproducts;
    }

    public void setSubProducts(final Map<String, JsonObject> subproducts) {
        // Gson turns the map into a JSON tree with one member per map key, and the cast to
        // JsonObject relies on a Map becoming a JSON object.
        this.subproducts = (JsonObject) GsonUtils.getGson().toJsonTree(subproducts);
    }

    /**
     * Updates the {@link CartProduct#lastUpdatedInCart} field with current system time.
     */
    public void setUpdatedInCartTime() {
        // Call this when the line is added or changed, so shouldStayInCart measures from this
        // moment.
        this.lastUpdatedInCart = ServiceUtils.getCurrentTimestamp();
    }

    /**
     * Sets the validation date field.
     */
    public void setValidationDate(final Calendar calendar) {
        // %tF %tT formats the calendar as year-month-day, a space, then hours:minutes:seconds in
        // 24-hour form, the yyyy-MM-dd HH:mm:ss pattern.
        this.fields.addProperty("validation_date", String.format("%tF %tT", calendar, calendar));
    }

    public void setViaLocations(final List<BaseLocation> via) {
        this.fields.add("via", GsonUtils.getGson().toJsonTree(via));
    }

    /**
     * Sets the 'zones' value
     */
    public void setZones(final List<String> zones) {
        // Always stored as a JSON array, one of the two shapes getZones accepts.
        this.fields.add("zones", GsonUtils.getGson().toJsonTree(zones).getAsJsonArray());
    }

    /**
     * @return true while the cart product delete offset of the active backend has not passed
     * since the last cart update
     */
    public boolean shouldStayInCart() {
        // Example with a delete offset of 600000 and a last update at 1000000: at 1600000 the line
        // stays, at 1600001 it is dropped. A stored time more than 300000 past the current time
        // drops the line at once.
        final long currentTime = ServiceUtils.getCurrentTimestamp();

        // never updated in cart, or the timestamp lies more than five minutes in the future
        if ((this.lastUpdatedInCart == -1L) || (this.lastUpdatedInCart - 300000L > currentTime)) {
            return false;
        }

        // The offset comes from whichever backend is active, so different backends keep lines for
        // different spans.
        return currentTime <= (this.lastUpdatedInCart
                + BackendManager.getActiveBackend().getCartProductDeleteOffset());
    }

    @Override
    public String toString() {
        // The identifier appears as its serialized JSON string; ticket names, categories, product
        // id and lastUpdatedInCart are left out.
        final StringBuilder builder = new StringBuilder();
        builder.append("CartProduct{guid='");
        builder.append(this.guid);
        builder.append('\'');
        builder.append(", identifier= ");
        builder.append((this.identifier == null) ? "null" : this.identifier.getSerializedJsonString());
        builder.append(", fields=");
        builder.append(this.fields);
        builder.append(", personalization=");
        builder.append(this.personalization);
        builder.append(", subproducts=");
        builder.append(this.subproducts);
        builder.append(", errors=");
        builder.append(this.errors);
        builder.append(", corrections=");
        builder.append(this.corrections);
        builder.append(", similar_purchase=");
        builder.append(this.similar_purchase);
        builder.append(", similar_purchase_confirmed=");
        builder.append(this.similar_purchase_confirmed);
        builder.append(", price=");
        builder.append(this.price);
        builder.append(", credit_amount='");
        builder.append(this.credit_amount);
        builder.append('\'');
        builder.append(", purchaseableAnonymous=");
        builder.append(this.purchaseableAnonymous);
        builder.append(", currency=");
        builder.append(this.currency);
        builder.append(", params=");
        builder.append(this.params);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Checks if the params of the product are empty and sets the parameters if it's needed.
     */
    public void updateParamsIfEmpty(@NonNull final HashMap<String, String> params) {
        // Existing params win whenever any are set; the given map is stored by reference, so later
        // changes to it show up here.
        if (this.params.isEmpty()) {
            this.params = params;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the parcel constructor field for field.
        dest.writeString(this.guid);
        dest.writeParcelable(this.identifier, flags);
        dest.writeString(this.ticket_matching_name);
        GsonParcelUtils.writeToParcel(this.fields, dest);
        GsonParcelUtils.writeToParcel(this.personalization, dest);
        GsonParcelUtils.writeToParcel(this.subproducts, dest);
        // A presence byte tells the reader whether a list exists; readList only fills a list the
        // reader creates, so the byte keeps null and empty apart.
        if (this.errors == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.errors);
        }
        if (this.corrections == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.corrections);
        }
        // writeValue tags the value with its type, so a BigDecimal comes back as one and a null
        // price comes back as null.
        dest.writeValue(this.price);
        // Each boolean takes one byte, 1 for true, and is read back as true for any non-zero byte.
        dest.writeByte((byte) (this.similar_purchase ? 0x01 : 0x00));
        dest.writeByte((byte) (this.similar_purchase_confirmed ? 0x01 : 0x00));
        dest.writeString(this.credit_amount);
        dest.writeByte((byte) (this.purchaseableAnonymous ? 0x01 : 0x00));
        dest.writeString(this.currency);
        // The timestamp goes along so shouldStayInCart gives the same answer in the receiving
        // component.
        dest.writeLong(this.lastUpdatedInCart);
        dest.writeList(this.categories);
        dest.writeString(this.ticketName);
        dest.writeMap(this.params);
        dest.writeInt(this.product_id);
    }

    protected CartProduct(final Parcel in) {
        // Reads in exactly the order writeToParcel writes.
        this.guid = in.readString();
        this.identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        this.ticket_matching_name = in.readString();
        this.fields = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        this.personalization = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        this.subproducts = GsonUtils.asObjectOrNull(GsonParcelUtils.readFromParcel(in));
        if (in.readByte() == 0x01) {
            this.errors = new ArrayList<>();
            in.readList(this.errors, ValidationError.class.getClassLoader());
        } else {
            this.errors = null;
        }
        if (in.readByte() == 0x01) {
            this.corrections = new ArrayList<>();
            in.readList(this.corrections, Correction.class.getClassLoader());
        } else {
            this.corrections = null;
        }
        this.price = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.similar_purchase = (in.readByte() != 0x00);
        this.similar_purchase_confirmed = (in.readByte() != 0x00);
        this.credit_amount = in.readString();
        this.purchaseableAnonymous = (in.readByte() != 0x00);
        this.currency = in.readString();
        this.lastUpdatedInCart = in.readLong();
        this.categories = in.readArrayList(ArrayList.class.getClassLoader());
        this.ticketName = in.readString();
        // A fresh map is created here because readMap fills a map the caller supplies.
        this.params = new HashMap<>();
        in.readMap(params, HashMap.class.getClassLoader());
        this.product_id = in.readInt();
    }

}
