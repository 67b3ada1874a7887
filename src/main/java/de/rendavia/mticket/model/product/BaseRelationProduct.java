/*
 * Pairs a BaseProduct with its own layout blocks and validation errors, and passes the product's
 * identifier and matching name through without failing when no product is set. As in BaseProduct,
 * blocks are bound lazily on the first getLayoutBlocks call, here with the wrapped product's
 * identifier, and setLayoutBlocks clears the flag so that a new list binds again. Parcelling
 * writes the product, then the blocks, then the errors, and the Parcel constructor reads them back
 * in that order.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.price.ValidationError;

import java.util.List;

public class BaseRelationProduct extends BaseModel implements PresentableProduct, Parcelable {

    public static final Parcelable.Creator<BaseRelationProduct> CREATOR = new Parcelable.Creator<>() {
        @Override
        public BaseRelationProduct createFromParcel(Parcel source) {
            return new BaseRelationProduct(source);
        }

        @Override
        public BaseRelationProduct[] newArray(int size) {
            return new BaseRelationProduct[size];
        }
    };
    private BaseProduct product;
    private List<BaseLayoutBlock> layout_blocks;
    private List<ValidationError> errors;
    private transient boolean mtBlocksBound = false;

    public BaseRelationProduct() {
    }

    protected BaseRelationProduct(Parcel in) {
        product = in.readParcelable(BaseProduct.class.getClassLoader());
        layout_blocks = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
    }

    /**
     * With no product the loop changes no block, yet the flag is still set. A product assigned
     * later is therefore not stamped onto the blocks until setLayoutBlocks resets the flag.
     */
    private void bindBlocks() {
        mtBlocksBound = true;

        for (BaseLayoutBlock itLayoutBlock : layout_blocks) {
            if (this.product != null) {
                itLayoutBlock.setProductIdentifier(this.product.getProductIdentifier());
            }
        }
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    @Override
    public List<BaseLayoutBlock> getLayoutBlocks() {
        if (!mtBlocksBound) {
            bindBlocks();
        }

        return layout_blocks;
    }

    public BaseProduct getProduct() {
        return product;
    }

    /**
     * Returns null instead of failing when no product is wrapped.
     */
    @Override
    public ProductIdentifier getProductIdentifier() {
        if (product == null) {
            return null;
        }
        return product.getProductIdentifier();
    }

    @Override
    public String getTicketMatchingName() {
        if (product == null) {
            return null;
        }
        return product.getTicketMatchingName();
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setLayoutBlocks(List<BaseLayoutBlock> layout_blocks) {
        mtBlocksBound = false;
        this.layout_blocks = layout_blocks;
    }

    public void setProduct(BaseProduct product) {
        this.product = product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        ParcelUtils.writeCollection(dest, layout_blocks, flags);
        ParcelUtils.writeCollection(dest, errors, flags);
    }

}
