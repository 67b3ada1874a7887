/*
 * Groups a list of layout fields under an optional headline and hint text, tied to a product
 * identifier that can differ from the product for sub-products. Field lookups go through
 * getFields, which passes the stored list through ListUtils.safe before iteration.
 * getFieldsWithSubProducts narrows that list to sub-product fields. When parcelled, the block
 * carries headline, hint, fields and mtProductId in that order.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class BaseLayoutBlock extends BaseModel implements Parcelable {

    private String headline;
    private String hint_text;
    private List<BaseLayoutField> fields;

    // can differ from product for sub-products
    private ProductIdentifier mProductIdentifier;

    /**
     * Being transient keeps this field out of Gson and Java serialization, though it is still
     * written to and read from the parcel.
     */
    private transient int mtProductId;


    public BaseLayoutBlock() {
    }

    /**
     * Searches for a Field with the specified name, not considering the Block the Field belongs to
     * @param fieldName The Name of the Field which should be returned.
     * @return The Found Field, or null, if not found
     */
    public BaseLayoutField getFieldByName(final String fieldName) {

        //Get all Fields
        final List<BaseLayoutField> fields = getFields();

        //Test all fields
        for (final BaseLayoutField field : fields) {
            // Returns the first match and skips null entries; fieldName must not be null, because
            // equals is called on it.
            if(field != null && fieldName.equals(field.getName())) {
                return field;
            }
        }

        //Field not found, return null
        return null;
    }

    public List<BaseLayoutField> getFields() {
        return ListUtils.safe(fields);
    }

    /**
     * Package-private. It returns a new list holding the matching fields in their original order,
     * so callers can change it without touching the block.
     */
    List<BaseLayoutField> getFieldsWithSubProducts() {
        final List<BaseLayoutField> subProductFields = new ArrayList<>();

        for (final BaseLayoutField field : getFields()) {
            if (field.isSubProductField()) {
                subProductFields.add(field);
            }
        }
        return subProductFields;
    }

    public String getHeadline() {
        return headline;
    }

    public String getHintText() {
        return hint_text;
    }

    public void setFields(final List<BaseLayoutField> fields) {
        this.fields = fields;
    }

    public void setHeadline(final String headline) {
        this.headline = headline;
    }

    public void setHintText(final String hint_text) {
        this.hint_text = hint_text;
    }

    public void setProductIdentifier(final ProductIdentifier productIdentifier) {
        mProductIdentifier = productIdentifier;
    }

    public ProductIdentifier getProductIdentifier() {
        // With no identifier set, a new JsonProductIdentifierTickeos is returned instead of null.
        // It is not stored, so each call yields a distinct object.
        if (mProductIdentifier == null) {
            return new JsonProductIdentifierTickeos();
        }
        return mProductIdentifier;
    }

    public boolean hasHeadline() {
        // A null, empty or whitespace-only headline counts as absent, via TextUtils.isGraphic.
        return headline != null && TextUtils.isGraphic(headline);
    }

    public boolean hasHintText() {
        return hint_text != null && TextUtils.isGraphic(hint_text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(headline);
        dest.writeString(hint_text);
        dest.writeList(fields);
        dest.writeInt(mtProductId);
    }

    private BaseLayoutBlock(final Parcel in) {
        headline = in.readString();
        hint_text = in.readString();
        final List<BaseLayoutField> fields = new ArrayList<>();
        // Entries are read into a fresh list in writeToParcel's order, and BaseLayoutField's class
        // loader is used to rebuild them.
        in.readList(fields, BaseLayoutField.class.getClassLoader());
        setFields(fields);
        mtProductId = in.readInt();
    }

    public static final Parcelable.Creator<BaseLayoutBlock> CREATOR = new Parcelable.Creator<BaseLayoutBlock>() {
        @Override
        public BaseLayoutBlock createFromParcel(final Parcel source) {
            return new BaseLayoutBlock(source);
        }

        @Override
        public BaseLayoutBlock[] newArray(final int size) {
            return new BaseLayoutBlock[size];
        }
    };

}
