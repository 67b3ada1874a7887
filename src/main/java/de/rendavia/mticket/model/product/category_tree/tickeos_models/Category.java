/*
 * A category node in the tickeos model tree: a typed node that carries an identifier, a name, a
 * description and a resource identifier, with getters only and a text form.
 */
package de.rendavia.mticket.model.product.category_tree.tickeos_models;

public class Category extends TickeosNode {
    private CategoryIdentifier category_identifier;
    private String category_name;
    private String category_description;
    private ResourceIdentifier resource_identifier;

    public Category(String type, CategoryIdentifier category_identifier, String category_name, String category_description, ResourceIdentifier resource_identifier) {
        // type is the package-private field inherited from TickeosNode; it can be assigned
        // directly because both classes share this package, and getType comes from the base class.
        this.type = type;
        this.category_identifier = category_identifier;
        this.category_name = category_name;
        this.category_description = category_description;
        this.resource_identifier = resource_identifier;
    }


    public String getCategoryDescription() {
        return category_description;
    }

    public CategoryIdentifier getCategoryIdentifier() {
        return category_identifier;
    }

    public String getCategoryName() {
        return category_name;
    }

    public ResourceIdentifier getResourceIdentifier() {
        return resource_identifier;
    }

    @Override
    public String toString() {
        // Unlike the app model Category, this text form includes the node type and uses the
        // snake_case field names.
        return "category{" +
                "type='" + type + '\'' +
                ", category_identifier=" + category_identifier +
                ", category_name='" + category_name + '\'' +
                ", category_description='" + category_description + '\'' +
                ", resource_identifier=" + resource_identifier +
                '}';
    }
}
