/*
 * Base for tickeos model nodes, holding a type that subclasses set.
 */
package de.rendavia.mticket.model.product.category_tree.tickeos_models;

public abstract class TickeosNode {
    String type;

    public String getType() {
        return type;
    }
}
