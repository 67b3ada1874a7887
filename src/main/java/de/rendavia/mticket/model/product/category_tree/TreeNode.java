/*
 * Common type shared by category and product tree nodes.
 */
package de.rendavia.mticket.model.product.category_tree;

public interface TreeNode { }
