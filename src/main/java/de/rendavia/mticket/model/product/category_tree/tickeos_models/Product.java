/*
 * Leaf node of the category tree that carries one product identifier. It has a getter and no
 * setter, so the value cannot be changed through this class.
 */
package de.rendavia.mticket.model.product.category_tree.tickeos_models;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * Tickeos-side product leaf of the category tree. Field names use underscores like Category, and
 * the node type is stored in the inherited field from TickeosNode.
 */
public class Product extends TickeosNode {
    private ProductIdentifier product_identifier;

    public ProductIdentifier getProductIdentifier() {
        return product_identifier;
    }
}
