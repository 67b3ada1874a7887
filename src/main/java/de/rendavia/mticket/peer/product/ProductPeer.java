/*
 * Maps rows of the "product" SQLite table to BaseProduct objects and back by supplying the hooks
 * that SQLitePeer declares (table name, primary key name, row-to-object and object-to-values
 * mapping) and adding its own lookup queries. Each query binds its arguments, runs against the
 * inherited mDatabase handle, turns each row into a BaseProduct through getObjectFromCursor and
 * closes the cursor in a finally block. The primary key is the product identifier serialized to
 * JSON, so lookups compare whole JSON strings. Nested data (layout blocks, process change
 * relation, next action) is also kept as JSON text and parsed back with the shared Gson instance,
 * most booleans are written as 1 or 0, and sale dates as millisecond timestamps.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProductPeer extends SQLitePeer<BaseProduct> {

    public static final String TAG = ProductPeer.class.getSimpleName();

    public static final String TABLE_NAME = "product";

    public static final String PRIMARY_KEY = "product_identifier";

    /**
     * Gson needs this captured generic type to read the blocks column back into an ArrayList of
     * BaseLayoutBlock, because a plain class literal cannot carry the element type.
     */
    private static final Type TYPE_BASELAYOUTBLOCK_LIST = new TypeToken<ArrayList<BaseLayoutBlock>>() {
    }.getType();

    /**
     * Expands to "sort_order, ticket_name ASC": rows sort by sort_order ascending, and rows with
     * equal sort_order sort by ticket name.
     */
    private static final String ORDER_BY = Columns.SORT_ORDER.key + ", " + Columns.TICKET_NAME.key + " ASC";
    /**
     * Captured type for reading the process change relation JSON back into a String-to-String
     * HashMap.
     */
    private static final Type TYPE_PROCESS_CHANGE_RELATION_HASH_MAP = new TypeToken<HashMap<String, String>>() {
                                                                     }.getType();

    public ProductPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Returns the product whose stored key equals the identifier's serialized JSON, or null when
     * no row matches; only the first row is read. The identifier must be non-null because its JSON
     * is built before the query runs.
     */
    public BaseProduct getProductByIdentifier(ProductIdentifier productIdentifier) {
        BaseProduct product = null;
        Cursor cursor = null;
        try {
            final ArrayList<String> args = new ArrayList<>();

            args.add(productIdentifier.getSerializedJsonString());

            // Passing null as the column list selects every column, which getObjectFromCursor
            // needs because it reads each mapped column by name.
            cursor = mDatabase.query(TABLE_NAME, null, PRIMARY_KEY + " = ?", args.toArray(new String[args.size()]), null,
                    null, null);
            if (cursor.moveToFirst()) {
                product = getObjectFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return product;
    }

    /**
     * Returns saleable products with the given matching name whose sale window contains the
     * current time, optionally narrowed to one role, sorted by ORDER_BY. A null name returns an
     * empty list without touching the database.
     */
    public List<BaseProduct> getProductsByMatchingName(@NonNull String ticketMatchingName, @Nullable String vuRole) {
        final List<BaseProduct> list = new ArrayList<>();
        if (ticketMatchingName == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            // The timestamp is written into the SQL text as a literal, while the name and role go
            // in as bound arguments.
            final long now = ServiceUtils.getCurrentTimestamp();

            ArrayList<String> args = new ArrayList<>();

            // A NULL sale date counts as an open bound, so a row with no sale_date_from and a
            // sale_date_to at or after now passes both window checks.
            StringBuilder selection = new StringBuilder(Columns.TICKET_MATCHING_NAME.key + " = ?" + " AND " +
                    Columns.IS_UNSALEABLE.key + " = 0" + " AND " +
                    Columns.PURCHASABLE_VIA_TIMETABLE + " AND " +
                    "(" + Columns.SALE_DATE_FROM.key + " IS NULL OR " + Columns.SALE_DATE_FROM.key +
                    " <= " + now + ")" + " AND " +
                    "(" + Columns.SALE_DATE_TO.key + " IS NULL OR " + Columns.SALE_DATE_TO.key + " >= " + now + ")");

            // Arguments must follow the order of the "?" placeholders, so the name is added before
            // the optional role.
            args.add(ticketMatchingName);

            // isGraphic is true only when the string has at least one printable non-space
            // character, so an empty or blank role adds no role filter.
            if (vuRole != null && TextUtils.isGraphic(vuRole)) {
                selection.append(" AND ").append(Columns.VU_ROLE.key).append(" = ?");

                args.add(vuRole);
            }

            cursor = mDatabase.query(TABLE_NAME, null, selection.toString(), args.toArray(new String[args.size()]),
                    null, null, ORDER_BY);
            while (cursor.moveToNext()) {
                list.add(getObjectFromCursor(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Fetches several products in one query with an IN clause holding one placeholder per
     * identifier. Results come back in ORDER_BY order rather than input order, and identifiers
     * with no stored row are simply absent from the list.
     */
    public List<BaseProduct> getProductsFromProductIds(List<ProductIdentifier> productIdentifiers) {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();

        for (int i = 0; i < productIdentifiers.size(); i++) {
            selection.append("?");
            String serializedJsonString = productIdentifiers.get(i).getSerializedJsonString();
            selectionArgs.add(serializedJsonString);
            // A separator goes after every placeholder except the last; for two identifiers the
            // final selection reads "product_identifier IN  (?, ?)".
            if (i < productIdentifiers.size() - 1) {
                selection.append(", ");
            }
        }
        // The column prefix is inserted at the front only after the loop, once the placeholder
        // list is complete.
        selection.insert(0, PRIMARY_KEY + " IN  (");
        selection.append(")");

        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_NAME, null, selection.toString(), selectionArgs.toArray(new String[0]),
                    null, null, ORDER_BY);
            final List<BaseProduct> products;
            if (cursor.moveToFirst()) {
                products = new ArrayList<>();

                do {
                    BaseProduct product = getObjectFromCursor(cursor);
                    products.add(product);
                } while (cursor.moveToNext());
            } else {
                // With no matching rows the result is an immutable empty list, so callers cannot
                // add to it.
                products = Collections.emptyList();
            }
            // Returning inside the try still runs the finally block, so the cursor is closed on
            // both the normal and the exception path.
            return products;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected BaseProduct getObjectFromCursor(Cursor cursor) {
        BaseProduct product = new BaseProduct();

        // The primary key column holds the identifier as JSON, so it is parsed back into a
        // ProductIdentifier.
        String json = cursor.getString(cursor.getColumnIndex(getPrimaryKeyName()));
        ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(json,
                ProductIdentifier.class);
        product.setProductIdentifier(productIdentifier);

        String ticketName = cursor.getString(cursor.getColumnIndex(Columns.TICKET_NAME.key));
        product.setTicketName(ticketName);

        String ticketMatchingName = cursor.getString(cursor.getColumnIndex(Columns.TICKET_MATCHING_NAME.key));
        product.setTicketMatchingName(ticketMatchingName);

        String productDescription = cursor.getString(cursor.getColumnIndex(Columns.TICKET_DESCRIPTION.key));
        product.setTicketDescription(productDescription);

        String ticketDescriptionHtml = cursor.getString(cursor.getColumnIndex(Columns.TICKET_DESCRIPTION_HTML.key));
        product.setTicketDescriptionHtml(ticketDescriptionHtml);

        String vuName = cursor.getString(cursor.getColumnIndex(Columns.VU_NAME.key));
        product.setVUName(vuName);

        String vuRole = cursor.getString(cursor.getColumnIndex(Columns.VU_ROLE.key));
        product.setVURole(vuRole);

        int sortOrder = cursor.getInt(cursor.getColumnIndex(Columns.SORT_ORDER.key));
        product.setSortOrder(sortOrder);

        // The NULL check keeps a missing bound as null; reading the column with getLong alone
        // would turn it into a Date instead.
        if (cursor.isNull(cursor.getColumnIndex(Columns.SALE_DATE_FROM.key))) {
            product.setSaleDateFrom(null);
        } else {
            product.setSaleDateFrom(new Date(cursor.getLong(cursor.getColumnIndex(Columns.SALE_DATE_FROM.key))));
        }

        if (cursor.isNull(cursor.getColumnIndex(Columns.SALE_DATE_TO.key))) {
            product.setSaleDateTo(null);
        } else {
            product.setSaleDateTo(new Date(cursor.getLong(cursor.getColumnIndex(Columns.SALE_DATE_TO.key))));
        }
        // Integer flags map to true for any non-zero value.
        boolean anonymous = cursor.getInt(cursor.getColumnIndex(Columns.ANONYMOUS.key)) != 0;
        product.setAnonymous(anonymous);

        boolean isUnsaleable = cursor.getInt(cursor.getColumnIndex(Columns.IS_UNSALEABLE.key)) != 0;
        product.setIsUnsaleable(isUnsaleable);

        String instantlyValidityHint = cursor
                .getString(cursor.getColumnIndex(Columns.INSTANTLY_VALIDITY_HINT.key));
        product.setInstantlyValidityHint(instantlyValidityHint);

        String divergentPriceHint = cursor
                .getString(cursor.getColumnIndex(Columns.DIVERGENT_PRICE_HINT.key));
        product.setDivergentPriceHint(divergentPriceHint);

        boolean purchasableViaTimetable = cursor
                .getInt(cursor.getColumnIndex(Columns.PURCHASABLE_VIA_TIMETABLE.key)) != 0;
        product.setPurchasableViaTimetable(purchasableViaTimetable);

        boolean purchaseOnlyWithProductVoucher =
                cursor.getInt(cursor.getColumnIndex(Columns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.key)) != 0;
        product.setPurchaseOnlyWithProductVoucher(purchaseOnlyWithProductVoucher);

        String externalId = cursor.getString(cursor.getColumnIndex(Columns.EXTERNAL_ID.key));
        product.setExternalId(externalId);

        boolean storableAsFavorite = (cursor.getInt(cursor.getColumnIndex(Columns.STORABLE_AS_FAVORITE.key)) != 0);
        product.setStorableAsFavorite(storableAsFavorite);

        boolean needsAuthentication = (cursor.getInt(cursor.getColumnIndex(Columns.NEEDS_AUTHENTICATION.key)) != 0);
        product.setNeedsAuthentication(needsAuthentication);

        int semesterType = cursor.getInt(cursor.getColumnIndex(Columns.SEMESTER_TYPE.key));
        product.setSemesterType(semesterType);

        boolean isTopSeller = cursor.getInt(cursor.getColumnIndex(Columns.TOP_SELLER.key)) != 0;
        product.setTopSeller(isTopSeller);

        int topSellerSortOrder = cursor.getInt(cursor.getColumnIndex(Columns.TOP_SELLER_SORT_ORDER.key));
        product.setTopSellerSortOrder(topSellerSortOrder);

        String topSellerCategoryName = cursor.getString(cursor.getColumnIndex(Columns.TOP_SELLER_CATEGORY_NAME.key));
        product.setTopSellerCategoryName(topSellerCategoryName);

        product.setStartingPriceString(cursor.getString(cursor.getColumnIndex(Columns.STARTING_PRICE.key)));
        product.setCurrency(cursor.getString(cursor.getColumnIndex(Columns.CURRENCY.key)));

        // The next action is stored as JSON text and parsed with the shared Gson instance.
        product.setNext_action(GsonUtils.getGson().fromJson(cursor.getString(cursor.getColumnIndex(Columns.NEXT_ACTION.key)),
                NextAction.class));

        String blockJson = cursor.getString(cursor.getColumnIndex(Columns.BLOCKS.key));
        product.setLayoutBlocks(GsonUtils.getGson().fromJson(blockJson, TYPE_BASELAYOUTBLOCK_LIST));

        String processChangeRelationAsJson = cursor.getString(cursor.getColumnIndex(Columns.PROCESS_CHANGE_RELATION
                .key));
        product.setProcessChangeRelation(GsonUtils.getGson()
                .fromJson(processChangeRelationAsJson, TYPE_PROCESS_CHANGE_RELATION_HASH_MAP));

        // This enum constant maps to the column "contingent_request_required", so the stored name
        // differs from the constant's name.
        boolean needsContingentResponse = cursor
                .getInt(cursor.getColumnIndex(Columns.NEEDS_CONTINGENTATION_REQUEST.key)) != 0;
        product.setContingentRequestRequired(needsContingentResponse);
        return product;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, BaseProduct object) {

        // The key is only set when the product has an identifier; otherwise no key value is
        // written.
        if (object.getProductIdentifier() != null) {
            values.put(PRIMARY_KEY, object.getProductIdentifier().getSerializedJsonString());
        }

        values.put(Columns.TICKET_NAME.key, object.getTicketName());
        values.put(Columns.TICKET_MATCHING_NAME.key, object.getTicketMatchingName());
        values.put(Columns.TICKET_DESCRIPTION.key, object.getTicketDescription());
        values.put(Columns.TICKET_DESCRIPTION_HTML.key, object.getTicketDescriptionHtml());
        values.put(Columns.VU_NAME.key, object.getVUName());
        values.put(Columns.VU_ROLE.key, object.getVURole());
        values.put(Columns.SORT_ORDER.key, object.getSortOrder());

        // Sale dates are stored as milliseconds from Date.getTime(), and a null date puts no value
        // for that column.
        if (object.getSaleDateFrom() != null) {
            values.put(Columns.SALE_DATE_FROM.key, object.getSaleDateFrom().getTime());
        }

        if (object.getSaleDateTo() != null) {
            values.put(Columns.SALE_DATE_TO.key, object.getSaleDateTo().getTime());
        }

        // Booleans are converted to 1 or 0 to match the != 0 checks in getObjectFromCursor.
        values.put(Columns.ANONYMOUS.key, object.isAnonymous() ? 1 : 0);

        values.put(Columns.IS_UNSALEABLE.key, object.isUnsaleable() ? 1 : 0);

        values.put(Columns.INSTANTLY_VALIDITY_HINT.key, object.getInstantlyValidityHint());

        values.put(Columns.DIVERGENT_PRICE_HINT.key, object.getDivergentPriceHint());

        values.put(Columns.PURCHASABLE_VIA_TIMETABLE.key, object.isPurchasableViaTimetable() ? 1 : 0);

        values.put(Columns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.key,
                object.isPurchaseOnlyWithProductVoucher() ? 1 : 0);

        values.put(Columns.EXTERNAL_ID.key, object.getExternalId());

        // Gson writes a null map as the text "null", which reads back as null in
        // getObjectFromCursor.
        Gson gson = GsonUtils.getGson();
        String json = gson.toJson(object.getProcessChangeRelation());
        values.put(Columns.PROCESS_CHANGE_RELATION.key, json);

        values.put(Columns.STORABLE_AS_FAVORITE.key, object.isStorableAsFavorite() ? 1 : 0);

        values.put(Columns.NEEDS_AUTHENTICATION.key, object.needsAuthentication() ? 1 : 0);

        values.put(Columns.SEMESTER_TYPE.key, object.getSemesterType());

        values.put(Columns.TOP_SELLER.key, object.isTopSeller() ? 1 : 0);
        values.put(Columns.TOP_SELLER_SORT_ORDER.key, object.getTopSellerSortOrder());
        values.put(Columns.TOP_SELLER_CATEGORY_NAME.key, object.getTopSellerCategoryName());
        values.put(Columns.STARTING_PRICE.key, object.getStartingPriceString());
        values.put(Columns.CURRENCY.key, object.getCurrency());

        // The same shared Gson instance serializes the layout blocks, and the text reads back
        // through TYPE_BASELAYOUTBLOCK_LIST.
        gson = GsonUtils.getGson();
        json = gson.toJson(object.getLayoutBlocks());
        values.put(Columns.BLOCKS.key, json);

        // This value goes in as a Boolean, unlike the other flags, which are converted to 1 or 0
        // by hand.
        values.put(Columns.NEEDS_CONTINGENTATION_REQUEST.key, object.isContingentRequestRequired());

        values.put(Columns.NEXT_ACTION.key, gson.toJson(object.getNextAction()));

        return values;
    }

    @Nullable
    public static BaseProduct getProductByIdentifier(Context context, ProductIdentifier productIdentifier) {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
        ProductPeer productPeer = new ProductPeer(dbProvider);
        BaseProduct product = productPeer.getProductByIdentifier(productIdentifier);
        dbProvider.close();
        return product;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Binds each enum constant to its SQL column name in "key". The deprecated constants are
     * neither read nor written by this peer.
     */
    public enum Columns {

        TICKET_NAME("ticket_name"),
        TICKET_MATCHING_NAME("ticket_matching_name"),
        TICKET_DESCRIPTION("ticket_description"),
        TICKET_DESCRIPTION_HTML("ticket_description_html"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        SORT_ORDER("sort_order"),
        @Deprecated
        VISIBLE("visible"),
        @Deprecated
        NUMBER_OF_TARIF_ZONES("number_of_tarif_zones"),
        @Deprecated
        NUMBER_OF_REQUIRED_TARIF_ZONES("number_of_required_tarif_zones"),
        @Deprecated
        TARIF_ZONES_LABEL("tarif_zones_label"),
        @Deprecated
        TARIF_ZONE_CONTENT_TYPE("tarif_zones_content_type"),
        @Deprecated
        TARIF_ZONE_MIN_LENGTH("tarif_zones_min_length"),
        @Deprecated
        TARIF_ZONE_MAX_LENGTH("tarif_zones_max_length"),
        SALE_DATE_FROM("sale_date_from"),
        SALE_DATE_TO("sale_date_to"),
        ANONYMOUS("anonymous"),
        IS_UNSALEABLE("is_unsalebale"),
        INSTANTLY_VALIDITY_HINT("instantly_validity_hint"),
        DIVERGENT_PRICE_HINT("divergent_price_hint"),
        PURCHASABLE_VIA_TIMETABLE("purchasable_via_timetable"),
        @Deprecated
        VISIBLE_IN_PRODUCTLIST("visible_in_productlist"),
        PURCHASE_ONLY_WITH_PRODUCT_VOUCHER("purchase_only_with_product_voucher"),
        EXTERNAL_ID("external_id"),
        PROCESS_CHANGE_RELATION("process_change_relation"),
        STORABLE_AS_FAVORITE("storable_as_favorite"),
        NEEDS_AUTHENTICATION("needs_authentication"),
        SEMESTER_TYPE("semester_type"),
        TOP_SELLER("top_seller"),
        TOP_SELLER_SORT_ORDER("top_seller_sort_order"),
        TOP_SELLER_CATEGORY_NAME("top_seller_category_name"),
        STARTING_PRICE("starting_price"),
        CURRENCY("currency"),
        BLOCKS("blocks"),
        NEEDS_CONTINGENTATION_REQUEST("contingent_request_required"),
        @Deprecated
        MASTER_TYPE("master_type"),
        NEXT_ACTION("next_action");

        public String key;

        Columns(String key) {
            this.key = key;
        }

    }
}
