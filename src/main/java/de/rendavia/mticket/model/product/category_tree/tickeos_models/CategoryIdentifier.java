/*
 * A category key in the tickeos model, with null-safe value equality and a hash over id and type.
 */
package de.rendavia.mticket.model.product.category_tree.tickeos_models;

public class CategoryIdentifier {
    private String id;
    private String type;

    public CategoryIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so the casts run only after instanceof succeeds; unlike the
        // app-model identifier, these comparisons are case-sensitive.
        return o == this || o instanceof CategoryIdentifier
                && (getId() != null ? getId().equals(((CategoryIdentifier) o).getId()) : ((CategoryIdentifier) o).getId() == null)
                && (getType() != null ? getType().equals(((CategoryIdentifier) o).getType()) : ((CategoryIdentifier) o).getType() == null);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // For the id "a" and no type, the hash is 97 * 31 + 0 = 3007.
        return (getId() != null ? getId().hashCode() : 0) * 31 + (getType() != null ? getType().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "category_identifier{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
