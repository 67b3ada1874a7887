/*
 * Holds one field of a product layout: fixed string attributes (type, label, HTML label,
 * description, name, request block, role) plus a free-form Gson JsonObject whose keys drive the
 * derived getters for visibility and changeability rules, ticket role and subproduct identifiers.
 * Parcelling writes the seven strings in a fixed order and then the content object through
 * GsonParcelUtils, and the parcel constructor reads them back in that same order. The value field
 * is not written to the parcel, so an instance rebuilt from a Parcel starts with a null value.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonParcelUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseLayoutField extends BaseModel implements Parcelable {

    public static final String TAG = "BaseLayoutField";
    public static final Creator<BaseLayoutField> CREATOR = new Creator<BaseLayoutField>() {
        @Override
        public BaseLayoutField createFromParcel(Parcel in) {
            return new BaseLayoutField(in);
        }

        @Override
        public BaseLayoutField[] newArray(int size) {
            return new BaseLayoutField[size];
        }
    };

    private static final String KEY_CONTENT_SUBPRODUCT_LIST = "subproduct_list";
    private static final String KEY_TYPE_SUBPRODUCT = "subproduct";
    private JsonObject content;
    private String type;
    private String label;
    private String label_html;
    private String description;
    private String name;
    private String request_block;
    private String role;
    private Object value;

    /**
     * Starts with an empty JsonObject so the content lookups in the getters have an object to
     * query before setContent is called.
     */
    public BaseLayoutField() {
        content = new JsonObject();
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * string into the wrong field. The content element must come back as a JSON object, since
     * getAsJsonObject throws for any other element kind.
     */
    private BaseLayoutField(Parcel in) {
        type = in.readString();
        label = in.readString();
        label_html = in.readString();
        description = in.readString();
        name = in.readString();
        request_block = in.readString();
        role = in.readString();

        JsonElement e = GsonParcelUtils.readFromParcel(in);
        content = e.getAsJsonObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks up content.changeableif.type and returns null when either level is absent or JSON
     * null. Gson throws if changeableif is present but is not an object, for example the string
     * "always".
     */
    public String getChangeableType() {
        JsonElement changeableIfElement = getContent().get("changeableif");
        if (changeableIfElement != null && !changeableIfElement.isJsonNull()) {
            JsonObject changeableIf = changeableIfElement.getAsJsonObject();
            JsonElement changeableIfType = changeableIf.get("type");
            if (changeableIfType != null && !changeableIfType.isJsonNull()) {
                return changeableIfType.getAsString();
            }
        }

        return null;
    }

    public JsonObject getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelHtml() {
        return label_html;
    }

    public String getName() {
        return name;
    }

    public String getRequestBlock() {
        return request_block;
    }

    public String getRole() {
        return role;
    }

    /**
     * Only a primitive is returned as a string, so a number 3 becomes "3", while an object or
     * array under ticket_role yields null, as does an absent or JSON-null entry.
     */
    public String getTicketRole() {
        JsonElement jsonTicketRole = content.get("ticket_role");

        if (!GsonUtils.isNull(jsonTicketRole) && jsonTicketRole.isJsonPrimitive()) {
            return jsonTicketRole.getAsString();
        }

        return null;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Same lookup as getChangeableType but under visibleif: returns content.visibleif.type or null
     * when missing.
     */
    public String getVisibleType() {
        JsonElement visibleIfElement = getContent().get("visibleif");
        if (visibleIfElement != null && !visibleIfElement.isJsonNull()) {
            JsonObject visibleIf = visibleIfElement.getAsJsonObject();
            JsonElement visibleIfType = visibleIf.get("type");
            if (visibleIfType != null && !visibleIfType.isJsonNull()) {
                return visibleIfType.getAsString();
            }
        }

        return null;
    }

    /**
     * TextUtils.isGraphic needs at least one printable character, so an empty or whitespace-only
     * HTML label counts as absent.
     */
    public boolean hasLabelHtml() {
        return this.label_html != null && TextUtils.isGraphic(label_html);
    }

    /**
     * Both conditions must hold: the field type is "subproduct" and the content carries a
     * subproduct_list key, whatever that key's value is.
     */
    boolean isSubProductField() {
        return type.equals(KEY_TYPE_SUBPRODUCT) && content.has(KEY_CONTENT_SUBPRODUCT_LIST);
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) { this.name = name; }

    public void setRequestBlock(String request_block) {
        this.request_block = request_block;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Picks the first non-null of label, name and type; for example with label null and name
     * "zone" the result is "BaseLayoutField (zone)".
     */
    @NonNull
    @Override
    public String toString() {
        String extra;

        if (label != null) {
            extra = "BaseLayoutField (" + label;
        } else if(name != null) {
            extra = "BaseLayoutField (" + name;
        } else {
            extra = "BaseLayoutField (" + type;
        }
        extra += ")";
        return extra;
    }

    /**
     * Returns a new list, empty when subproduct_list is missing or not an array. Each array
     * element must be an object; every value in it is deserialized as a ProductIdentifier and its
     * key is ignored, so [{"a":{...},"b":{...}},{"c":{...}}] yields three identifiers in iteration
     * order.
     */
    public List<ProductIdentifier> getSubProductIdentifiers() {
        List<ProductIdentifier> subProductIdentifiers = new ArrayList<>();

        if (content.has(KEY_CONTENT_SUBPRODUCT_LIST) && content.get(KEY_CONTENT_SUBPRODUCT_LIST).isJsonArray()) {
            JsonArray subproductList = content.get(KEY_CONTENT_SUBPRODUCT_LIST).getAsJsonArray();
            Gson gson = GsonUtils.getGson();

            for (JsonElement subproductItem : subproductList) {
                JsonObject subproductItemJson = subproductItem.getAsJsonObject();
                for (Map.Entry<String, JsonElement> productIdentifier : subproductItemJson.entrySet()) {
                    ProductIdentifier productId = gson.fromJson(productIdentifier.getValue(), ProductIdentifier.class);
                    subProductIdentifiers.add(productId);
                }
            }
        }

        return subProductIdentifiers;
    }

    /**
     * The write order here is the contract that the Parcel constructor mirrors; content goes last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(label_html);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeString(request_block);
        dest.writeString(role);

        GsonParcelUtils.writeToParcel(content, dest);
    }
}
