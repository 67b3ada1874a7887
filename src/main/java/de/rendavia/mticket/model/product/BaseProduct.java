/*
 * Holds one ticket product as a mutable model that can be handed between Android components as a
 * Parcelable. Layout blocks are bound lazily: the first getLayoutBlocks call stamps the product
 * identifier onto every block, and the sub-product, validation-date and zone lookups all read
 * blocks through that getter, so they always see bound blocks. The sale-date check,
 * external-product detection and the external identifier are built from the identifier, the
 * process_change_relation map, external_id and next_action. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BaseProduct extends BaseModel implements StandardProductIdentification, PresentableProduct, Parcelable {

    /**
     * Pattern is day.month.year hour:minute:second on a 24-hour clock, formatted with the device's
     * default locale; formatDate is its only user here.
     */
    private static final transient SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()); //NON-NLS

    /**
     * Android calls this to rebuild instances from a Parcel through the protected constructor and
     * to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<BaseProduct> CREATOR = new Parcelable.Creator<>() {
        @Override
        public BaseProduct createFromParcel(Parcel source) {
            return new BaseProduct(source);
        }

        @Override
        public BaseProduct[] newArray(int size) {
            return new BaseProduct[size];
        }
    };
    private boolean anonymous;
    /**
     * Upper bound for isProductInSaleDateRange; null means the range has no upper end.
     */
    private Date sale_date_to;
    /**
     * Lower bound for isProductInSaleDateRange; null means the range has no lower end.
     */
    private Date sale_date_from;
    private String vu_name;
    private String vu_role;
    private int sort_order;
    private String ticket_description_html;
    private String ticket_description;
    private String ticket_matching_name;
    private String ticket_name;
    private ProductIdentifier identifier;
    private int semester_type = 0;
    private boolean top_seller;
    private String top_seller_category_name;
    private int top_seller_sort_order;
    private boolean is_unsaleable;
    private String divergent_price_hint;
    private String instantly_validity_hint;
    private boolean purchasable_via_timetable;
    private String external_id;
    private boolean purchase_only_with_product_voucher;
    private boolean storable_as_favorite;
    private boolean needs_authentication;
    private BigDecimal starting_price;

    /**
     * Not bound to the identifier until getLayoutBlocks runs; the flag below records whether that
     * has happened.
     */
    private List<BaseLayoutBlock> layout_blocks;
    /**
     * Starts as an empty map so a fresh instance can print itself in toString without a null
     * check.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * The keys "ref", "path" and "service" feed getExternalProductIdentifier, and a non-empty map
     * also marks the product as external in isExternalProduct.
     */
    private HashMap<String, String> process_change_relation = new HashMap<>();

    /**
     * Source of ref, path and service whenever process_change_relation has no "ref" entry.
     */
    private NextAction next_action;

    private String currency;

    /**
     * Set by bindBlocks and cleared by setLayoutBlocks. It is transient and not parceled, so a
     * newly built or unparceled instance binds again on its first block access.
     */
    private transient boolean mtBlocksBound = false;
    private boolean contingent_request_required;

    public BaseProduct() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other or every later read is misaligned. A stored long of -1 comes back as a
     * null date.
     */
    protected BaseProduct(Parcel in) {
        identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        ticket_name = in.readString();
        ticket_matching_name = in.readString();
        ticket_description = in.readString();
        ticket_description_html = in.readString();
        vu_name = in.readString();
        vu_role = in.readString();
        sort_order = in.readInt();
        long tmpSale_date_from = in.readLong();
        sale_date_from = tmpSale_date_from != -1 ? new Date(tmpSale_date_from) : null;
        long tmpSale_date_to = in.readLong();
        sale_date_to = tmpSale_date_to != -1 ? new Date(tmpSale_date_to) : null;
        layout_blocks = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        params = in.readHashMap(HashMap.class.getClassLoader());
        anonymous = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gives the literal text "null" for a missing date instead of failing; otherwise it formats
     * with DATE_FORMAT.
     */
    private static String formatDate(Date date) {
        return date == null ? "null" : DATE_FORMAT.format(date);
    }

    /**
     * Sets the flag, then gives each block the identifier held at this moment. Because it runs
     * only from getLayoutBlocks, a later setProductIdentifier does not reach blocks that are
     * already bound unless setLayoutBlocks clears the flag first.
     */
    private void bindBlocks() {
        mtBlocksBound = true;

        for (BaseLayoutBlock itLayoutBlock : layout_blocks) {
            itLayoutBlock.setProductIdentifier(identifier);
        }
    }

    public String getCurrency() {
        return currency;
    }

    public String getDivergentPriceHint() {
        return divergent_price_hint;
    }

    public String getExternalId() {
        return external_id;
    }

    /**
     * The source is chosen by whether process_change_relation holds a "ref" key. If it does, all
     * three values come from that map, and path and service may be null; otherwise all three come
     * from next_action's params. For example, a map holding only ref=42 yields (42, null, null),
     * and next_action is never read.
     */
    public ExternalProductIdentifier getExternalProductIdentifier() {
        String ref;
        String path;
        String service;
        ref = process_change_relation.get("ref");
        path = process_change_relation.get("path");
        service = process_change_relation.get("service");
        if (ref != null) {
            return new ExternalProductIdentifier(ref, path, service);
        } else {
            ref = next_action.getParams().getRef();
            path = next_action.getParams().getPath();
            service = next_action.getParams().getService();
            return new ExternalProductIdentifier(ref, path, service);
        }
    }

    public String getInstantlyValidityHint() {
        return instantly_validity_hint;
    }

    /**
     * Binding is deferred to the first read so that the identifier is applied once both fields
     * have been filled; repeated calls return the same list without binding again.
     */
    @Override
    public List<BaseLayoutBlock> getLayoutBlocks() {
        if (!mtBlocksBound) {
            bindBlocks();
        }

        return layout_blocks;
    }

    public NextAction getNextAction() {
        return next_action;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public HashMap<String, String> getProcessChangeRelation() {
        return process_change_relation;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    public Date getSaleDateFrom() {
        return sale_date_from;
    }

    public Date getSaleDateTo() {
        return sale_date_to;
    }

    public int getSemesterType() {
        return semester_type;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public BigDecimal getStartingPrice() {
        return starting_price;
    }

    public String getStartingPriceString() {
        return starting_price == null ? null : starting_price.toString();
    }

    /**
     * Gathers, in block order, the fields each block reports as carrying sub-products into a new
     * list. When no block has any, the result is an empty list rather than null.
     */
    public List<BaseLayoutField> getSubProductFields() {
        List<BaseLayoutField> subProductFields = new ArrayList<>();
        List<BaseLayoutBlock> blocks = getLayoutBlocks();
        for (BaseLayoutBlock block : blocks) {
            List<BaseLayoutField> blockSubProductFields = block.getFieldsWithSubProducts();
            if (blockSubProductFields.size() > 0)
                subProductFields.addAll(blockSubProductFields);
        }

        return subProductFields;
    }

    public String getTicketDescription() {
        return ticket_description;
    }

    public String getTicketDescriptionHtml() {
        return ticket_description_html;
    }

    @Override
    public String getTicketMatchingName() {
        return ticket_matching_name;
    }

    public String getTicketName() {
        return ticket_name;
    }

    public String getTopSellerCategoryName() {
        return top_seller_category_name;
    }

    public int getTopSellerSortOrder() {
        return top_seller_sort_order;
    }

    public String getVUName() {
        return vu_name;
    }

    public String getVURole() {
        return vu_role;
    }

    /**
     * Scans blocks and then their fields in order and returns the content of the first field named
     * "validation_date", or null when no field matches.
     */
    public JsonObject getValidationDateContent() {
        List<BaseLayoutBlock> blocks = getLayoutBlocks();

        for (BaseLayoutBlock itLayoutBlock : blocks) {
            List<BaseLayoutField> fields = itLayoutBlock.getFields();

            for (BaseLayoutField itField : fields) {
                if (itField.getName().equals("validation_date")) {
                    return itField.getContent();
                }
            }
        }

        return null;
    }

    /**
     * Uses the same scan as getValidationDateContent but returns the first field named "zones"
     * itself; putting the constant first in equals copes with fields that have no name.
     */
    public BaseLayoutField getZoneLayoutField() {
        List<BaseLayoutBlock> blocks = getLayoutBlocks();

        for (BaseLayoutBlock block : blocks) {
            List<BaseLayoutField> fields = block.getFields();

            for (BaseLayoutField field : fields) {
                if ("zones".equals(field.getName())) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Null when no zones field exists; otherwise whatever content that field carries.
     */
    public JsonObject getZoneLayoutFieldContent() {
        BaseLayoutField blf = getZoneLayoutField();
        if (blf != null) {
            return blf.getContent();
        }

        return null;
    }

    /**
     * isGraphic needs at least one printable non-whitespace character, so "  " gives false and " x
     * " gives true. The null check runs first, and the two has-methods below follow the same rule.
     */
    public boolean hasDivergentPriceHint() {
        return divergent_price_hint != null && TextUtils.isGraphic(divergent_price_hint);
    }

    public boolean hasInstantlyValidityHint() {
        return instantly_validity_hint != null && TextUtils.isGraphic(instantly_validity_hint);
    }

    public boolean hasTicketDescription() {
        return ticket_description != null && TextUtils.isGraphic(ticket_description);
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isContingentRequestRequired() {
        return contingent_request_required;
    }

    /**
     * Without an identifier the answer is false whatever the other fields hold. Otherwise the
     * identifier's own flag decides first; failing that, a non-empty process_change_relation or a
     * non-empty external_id marks the product external. For example, an identifier that is not
     * external, an empty map and external_id "A1" give true.
     */
    public boolean isExternalProduct() {
        if (identifier == null) {
            return false;
        }

        if (identifier.isExternalProduct()) {
            return true;
        }

        return ((process_change_relation != null && !process_change_relation.isEmpty()) || (external_id != null && !external_id.isEmpty()));
    }

    /**
     * Takes epoch milliseconds and compares strictly, so a moment equal to either bound lies
     * outside the range. With from=1000 and to=2000, 1500 gives true; 1000 and 2000 fall through
     * every branch to the last line, which returns false because bounds are set. Only a product
     * with neither bound accepts every moment.
     */
    public boolean isProductInSaleDateRange(long categoryValidityDateStart) {
        Date date = new Date(categoryValidityDateStart);
        // if sale_date_from only
        if ((sale_date_from != null) && (sale_date_to == null) && date.after(sale_date_from)) {
            return true;
            // if sale_date_to only
        } else if (((sale_date_from == null) && (sale_date_to != null) && date.before(sale_date_to))) {
            return true;
            // if both
        } else if ((sale_date_from != null) && (sale_date_to != null) && date.after(sale_date_from) && date.before(sale_date_to)) {
            return true;
            // if none
        } else return (sale_date_to == null) && (sale_date_from == null);
    }

    public boolean isPurchasableViaTimetable() {
        return purchasable_via_timetable;
    }

    public boolean isPurchaseOnlyWithProductVoucher() {
        return purchase_only_with_product_voucher;
    }

    public boolean isStorableAsFavorite() {
        return storable_as_favorite;
    }

    public boolean isTopSeller() {
        return top_seller;
    }

    public boolean isUnsaleable() {
        return is_unsaleable;
    }

    public boolean needsAuthentication() {
        return needs_authentication;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setContingentRequestRequired(boolean contingent_request_required) {
        this.contingent_request_required = contingent_request_required;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDivergentPriceHint(String divergent_price_hint) {
        this.divergent_price_hint = divergent_price_hint;
    }

    public void setExternalId(String external_id) {
        this.external_id = external_id;
    }

    public void setInstantlyValidityHint(String instantly_validity_hint) {
        this.instantly_validity_hint = instantly_validity_hint;
    }

    public void setIsUnsaleable(boolean is_unsaleable) {
        this.is_unsaleable = is_unsaleable;
    }

    /**
     * Clears the bound flag so the new list has the identifier stamped onto it on its next read
     * through getLayoutBlocks.
     */
    public void setLayoutBlocks(List<BaseLayoutBlock> layout_blocks) {
        mtBlocksBound = false;
        this.layout_blocks = layout_blocks;
    }

    public void setNeedsAuthentication(boolean needs_authentication) {
        this.needs_authentication = needs_authentication;
    }

    public void setNext_action(NextAction next_action) {
        this.next_action = next_action;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setProcessChangeRelation(HashMap<String, String> process_change_relation) {
        this.process_change_relation = process_change_relation;
    }

    public void setProductIdentifier(ProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setPurchasableViaTimetable(boolean purchasable_via_timetable) {
        this.purchasable_via_timetable = purchasable_via_timetable;
    }

    public void setPurchaseOnlyWithProductVoucher(boolean purchase_only_with_product_voucher) {
        this.purchase_only_with_product_voucher = purchase_only_with_product_voucher;
    }

    public void setSaleDateFrom(Date date) {
        this.sale_date_from = date;
    }

    /**
     * Wraps epoch milliseconds in a Date, so unlike the Date overload this never stores null.
     */
    public void setSaleDateFrom(long rawFrom) {
        setSaleDateFrom(new Date(rawFrom));
    }

    public void setSaleDateTo(Date date) {
        this.sale_date_to = date;
    }

    public void setSaleDateTo(long rawTill) {
        setSaleDateTo(new Date(rawTill));
    }

    public void setSemesterType(int semester_type) {
        this.semester_type = semester_type;
    }

    public void setSortOrder(int sort_order) {
        this.sort_order = sort_order;
    }

    public void setStartingPrice(BigDecimal starting_price) {
        this.starting_price = starting_price;
    }

    /**
     * Parses with BigDecimal, which throws NumberFormatException for text that is not a decimal
     * number. "2.50" keeps its scale, so getStartingPriceString returns "2.50" again.
     */
    public void setStartingPriceString(String starting_price) {
        this.starting_price = starting_price == null ? null : new BigDecimal(starting_price);
    }

    public void setStorableAsFavorite(boolean storable_as_favorite) {
        this.storable_as_favorite = storable_as_favorite;
    }

    public void setTicketDescription(String ticket_description) {
        this.ticket_description = ticket_description;
    }

    public void setTicketDescriptionHtml(String ticket_description_html) {
        this.ticket_description_html = ticket_description_html;
    }

    public void setTicketMatchingName(String ticket_matching_name) {
        this.ticket_matching_name = ticket_matching_name;
    }

    public void setTicketName(String ticket_name) {
        this.ticket_name = ticket_name;
    }

    public void setTopSeller(boolean top_seller) {
        this.top_seller = top_seller;
    }

    public void setTopSellerCategoryName(String top_seller_category_name) {
        this.top_seller_category_name = top_seller_category_name;
    }

    public void setTopSellerSortOrder(int top_seller_sort_order) {
        this.top_seller_sort_order = top_seller_sort_order;
    }

    public void setVUName(String vu_name) {
        this.vu_name = vu_name;
    }

    public void setVURole(String vu_role) {
        this.vu_role = vu_role;
    }

    /**
     * Dates print through Date's own toString and the identifier as its serialized JSON. params is
     * dereferenced directly, so it must be non-null when this runs.
     */
    @Override
    public String toString() {
        return "BaseProduct{" +
                "anonymous=" + anonymous +
                ", sale_date_to=" + sale_date_to +
                ", sale_date_from=" + sale_date_from +
                ", vu_name='" + vu_name + '\'' +
                ", vu_role='" + vu_role + '\'' +
                ", sort_order=" + sort_order +
                ", ticket_description_html='" + ticket_description_html + '\'' +
                ", ticket_description='" + ticket_description + '\'' +
                ", ticket_matching_name='" + ticket_matching_name + '\'' +
                ", ticket_name='" + ticket_name + '\'' +
                ", identifier= " + (identifier == null ? "null" : identifier.getSerializedJsonString()) +
                ", semester_type=" + semester_type +
                ", top_seller=" + top_seller +
                ", top_seller_category_name='" + top_seller_category_name + '\'' +
                ", top_seller_sort_order=" + top_seller_sort_order +
                ", is_unsaleable=" + is_unsaleable +
                ", instantly_validity_hint='" + instantly_validity_hint + '\'' +
                ", divergent_price_hint='" + divergent_price_hint + '\'' +
                ", purchasable_via_timetable=" + purchasable_via_timetable +
                ", external_id='" + external_id + '\'' +
                ", purchase_only_with_product_voucher=" + purchase_only_with_product_voucher +
                ", storable_as_favorite=" + storable_as_favorite +
                ", needs_authentication=" + needs_authentication +
                ", mtBlocksBound=" + mtBlocksBound +
                ", contingent_request_required=" + contingent_request_required +
                ", params=" + params.toString() +
                ", next_action=" + next_action +
                '}';
    }

    /**
     * Writes in the order the Parcel constructor reads. A null date is encoded as -1, so a date
     * whose epoch time is exactly -1 ms comes back as null. anonymous travels as a single byte, 1
     * for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(identifier, flags);
        dest.writeString(ticket_name);
        dest.writeString(ticket_matching_name);
        dest.writeString(ticket_description);
        dest.writeString(ticket_description_html);
        dest.writeString(vu_name);
        dest.writeString(vu_role);
        dest.writeInt(sort_order);
        dest.writeLong(sale_date_from != null ? sale_date_from.getTime() : -1);
        dest.writeLong(sale_date_to != null ? sale_date_to.getTime() : -1);
        ParcelUtils.writeCollection(dest, layout_blocks, flags);
        dest.writeMap(params);
        dest.writeByte((byte) (anonymous ? 1 : 0));
    }
}
