/*
 * Holds a category's identifier, name, description and resource identifier, all set by the
 * constructor and read back through getters; there are no setters, so the fields keep their
 * constructor values.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import androidx.annotation.NonNull;

public class Category {

    private CategoryIdentifier identifier;
    private String name;
    private String description;
    private ResourceIdentifier resourceIdentifier;

    /**
     * Stores each argument as given, with no null checks, so any field may be null and its getter
     * then returns null.
     */
    public Category(CategoryIdentifier identifier, String name, String description, ResourceIdentifier resourceIdentifier) {
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.resourceIdentifier = resourceIdentifier;

    }

    public String getDescription() {
        return description;
    }

    public CategoryIdentifier getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public ResourceIdentifier getResourceIdentifier() {
        return resourceIdentifier;
    }

    @NonNull
    @Override
    public String toString() {
        // A null field appears as the text null; name and description are wrapped in single
        // quotes, and both identifiers use their own toString.
        return "Category{" +
                ", categoryIdentifier=" + identifier +
                ", categoryName='" + name + '\'' +
                ", categoryDescription='" + description + '\'' +
                ", resourceIdentifier=" + resourceIdentifier +
                '}';
    }
}
