package de.rendavia.mticket.model.price;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * Interface for all objects which need to identify a {@link BaseLayoutField} object.
 *
 */
public interface LayoutFieldIdentification {
    /**
     * Get the reference hash of the correction's product (or sub product), so the corresponding product (or sub product) can be determined.
     *
     * @return The {@link ProductIdentifier} which identifies the product (or sub product).
     */
    ProductIdentifier getProductIdentifier();

    /**
     * Get the name of the field.
     *
     * @return The field's name.
     */
    String getFieldName();

    /**
     * Name of the request block the field belongs to; together with the field name it locates the
     * field.
     */
    String getRequestBlock();
}
