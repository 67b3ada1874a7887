package de.rendavia.mticket.model.product;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.view.viewtypes.content.Choice;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds a readable, newline-separated description of a cart product from the matching product's
 * layout fields.
 */
public final class ProductDescriptionAssembler {

    private static final String TAG = "ProductDescriptionAssembler";

    /**
     * Field names skipped by default; shared, mutable and static across all calls.
     */
    private static List<String> sFieldBlacklist = new ArrayList<>();

    static {
        sFieldBlacklist.add("season_ticket_name");
        sFieldBlacklist.add("personalization_switch");
    }

    private ProductDescriptionAssembler() {
    }

    /**
     * Returns the first non-null product whose identifier equals the searched one, or null if none
     * matches or the list is null.
     */
    private static BaseProduct findProduct(ProductIdentifier searchedProductIdentifier,
                                           List<BaseProduct> maybeTheRightProducts) {
        if (maybeTheRightProducts == null) {
            return null;
        }

        for (BaseProduct p : maybeTheRightProducts) {
            if (p == null) {
                continue;
            }

            ProductIdentifier productIdentifier = p.getProductIdentifier();
            // Throws a NullPointerException if a product has a null identifier; getDescription's
            // callers are not protected by its try block here.
            if (productIdentifier.equals(searchedProductIdentifier)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Joins only primitive elements with ", ". If the last element is not primitive, a trailing
     * separator remains; for example [1,{}] gives "1, ".
     */
    private static String getArrayValueFromJson(BaseLayoutField field, JsonArray jsonArray) {
        StringBuilder stringBuilderValue = new StringBuilder();

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonElement jsonElement = jsonArray.get(i);
            if (jsonElement.isJsonPrimitive()) {
                stringBuilderValue.append(getBeautifulValue(field, jsonElement.getAsString()));
                if (i < jsonArray.size() - 1) {
                    stringBuilderValue.append(", ");
                }
            }
        }

        return stringBuilderValue.toString();
    }

    /**
     * Tries to format the value of a BaseLayoutField from a datetime string format
     * ("yyyy-MM-dd HH:mm:ss") to a more human date format.
     *
     * @param field the BaseLayoutField to parse the value from
     * @param value the value to parse
     * @return the formatted date as String or the original value if we can't parse the date
     */
    private static String getBeautifulDateValue(BaseLayoutField field, String value) {
        try {
            // Parsing a value without a time part, such as "2020-01-01", throws ParseException,
            // and the raw value is returned.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            Date parsedDate = sourceFormat.parse(value);

            SimpleDateFormat targetFormat;
            // Birthday fields drop the time; for example "1990-05-04 00:00:00" becomes
            // "04.05.1990".
            if (field.getContent() != null && field.getContent().getAsJsonObject().has("ticket_role")) {
                String ticketRole = field.getContent().getAsJsonObject().get("ticket_role").getAsString();

                if (ticketRole.equals("customer_birthday")) {
                    targetFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                } else {
                    targetFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
                }
            } else {
                targetFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
            }

            if (parsedDate != null) {
                return targetFormat.format(parsedDate);
            }
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e);
        }

        return value;
    }

    /**
     * Tries to find common value pair structures in a BaseLayoutField content to return
     * a meaningful value.
     *
     * @param field the BaseLayoutField to parse the value from
     * @param value the default value to return if we don't find more specific structures
     *              in the BaseLayoutField
     * @return if values were found return the meaning full value alias
     * e.g. the displayed Choice value instead of the value of the ChoiceItem, if no
     * "choices"-array in the content of the BaseLayoutField we check for a date type
     * because we want those values to stay human readable too, as we display them in the UI
     */
    private static String getBeautifulValue(BaseLayoutField field, String value) {
        // Choice labels take priority over date formatting; an unmatched choice key falls through
        // to the date checks.
        JsonObject jsonObjectContent = field.getContent();

        if (jsonObjectContent != null) {
            if (jsonObjectContent.has("choices")) {
                Type type = new TypeToken<ArrayList<Choice>>() {
                }.getType();
                List<Choice> choices = GsonUtils.getGson().fromJson(jsonObjectContent.get("choices"), type);

                for (Choice choice : choices) {
                    if (choice.getKey().equals(value)) {
                        return choice.getValue();
                    }
                }
            }

            if (jsonObjectContent.has("type")) {
                String contentType = jsonObjectContent.get("type").getAsString();
                if (contentType.equals("date")) {
                    return getBeautifulDateValue(field, value);
                }
            }
        }

        // validation_date is formatted as a date even without a date-typed content.
        if (field.getName().equals("validation_date")) {
            return getBeautifulDateValue(field, value);
        }

        return value;
    }

    /**
     * This receives a CartProduct and returns the translated product description
     * which is part of the supplied list of BaseProducts.
     */
    public static String getDescription(@NonNull Context context, @NonNull CartProduct cartProduct,
                                        List<BaseProduct> maybeTheRightProducts) {
        return getDescription(context, cartProduct, maybeTheRightProducts, sFieldBlacklist);
    }

    /**
     * Returns null when the request block or field is missing or the value is JSON null; callers
     * skip null values.
     */
    private static String getValueFromJson(BaseLayoutField field, JsonObject copyOfOriginalJsonObject) {
        String requestBlock = field.getRequestBlock();
        String name = field.getName();
        String value = null;

        if (copyOfOriginalJsonObject.has(requestBlock) && copyOfOriginalJsonObject.getAsJsonObject(requestBlock).has(name)) {

            JsonElement jsonElement = copyOfOriginalJsonObject.getAsJsonObject(requestBlock).get(name);

            if (jsonElement.isJsonPrimitive()) {
                value = getBeautifulValue(field, jsonElement.getAsString());
            } else if (jsonElement.isJsonObject()) {
                // Objects are returned as raw JSON, which the sub-product path parses back into a
                // CartProduct.
                value = jsonElement.toString();
            } else if (jsonElement.isJsonArray()) {
                value = getArrayValueFromJson(field, jsonElement.getAsJsonArray());
            } else {
                LogCat.v(TAG, "getValueFromJson skipped for JsonElement with name=" + name);
            }
        } else {
            LogCat.v(TAG, "getValueFromJson not found name=" + name);
        }
        return value;
    }

    private static boolean isFieldInBlacklist(List<String> fieldBlacklist, BaseLayoutField field) {
        if (fieldBlacklist == null) {
            return false;
        }

        for (String fieldBlacklistEntry : fieldBlacklist) {
            if (fieldBlacklistEntry.equals(field.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param fieldBlacklist This blacklist is for fields which does not make any sense to be exported or which
     *                       couldn't be used to recognize this product.
     */
    public static String getDescription(@NonNull Context context, @NonNull CartProduct cartProduct, List<BaseProduct> maybeTheRightProducts,
                                        List<String> fieldBlacklist) {

        StringBuilder sb = new StringBuilder();

        // The cart product is serialized to a tree so that field values can be looked up by
        // request block and name.
        JsonElement jsonCartProduct = GsonUtils.getGson().toJsonTree(cartProduct);
        JsonObject copyOfOriginalJsonObject = jsonCartProduct.getAsJsonObject();

        BaseProduct product = findProduct(cartProduct.getProductIdentifier(), maybeTheRightProducts);

        if (product == null) {
            // Returned without a ticket name or any field lines.
            return context.getString(R.string.tickeos_unknown_product) + "\n";
        }

        sb.append(product.getTicketName());
        sb.append("\n");

        // Any failure stops adding fields but keeps the lines already built.
        try {
            for (BaseLayoutBlock layoutBlock : product.getLayoutBlocks()) {
                for (BaseLayoutField field : layoutBlock.getFields()) {
                    if (isFieldInBlacklist(fieldBlacklist, field)) {
                        continue;
                    }

                    String value = getValueFromJson(field, copyOfOriginalJsonObject);
                    if (value != null) {
                        if (field.isSubProductField()) {

                            CartProduct subCartProduct = GsonUtils.getGson().fromJson(value, CartProduct.class);
                            // Recursion for sub-products with the same product list and blacklist;
                            // it has no depth limit. The nested description already ends in a
                            // newline, so none is appended.
                            String desc = getDescription(context, subCartProduct, maybeTheRightProducts, fieldBlacklist);

                            if (!desc.isEmpty()) {
                                sb.append(field.getLabel())
                                        .append(": ")
                                        .append(desc);
                            }
                        } else {
                            sb.append(field.getLabel())
                                    .append(": ")
                                    .append(value)
                                    .append("\n");
                        }
                    }
                }
            }
        } catch (Exception e) {

            LogCat.stackTrace(TAG, e);
        }
        return sb.toString();
    }
}
