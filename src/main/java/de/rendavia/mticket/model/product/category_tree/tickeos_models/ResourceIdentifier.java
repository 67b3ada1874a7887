/*
 * A resource reference in the tickeos model, made of a type and a path, compared and hashed by
 * value with null-safe checks.
 */
package de.rendavia.mticket.model.product.category_tree.tickeos_models;

public class ResourceIdentifier {

    private String type;
    private String path;

    public ResourceIdentifier(String type, String path) {
        this.type = type;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        // The casts are reached only after instanceof holds, because && groups before ||; both
        // fields must match exactly and case-sensitively, and this class has no isImage check.
        return o == this || o instanceof ResourceIdentifier
                && (getType() != null ? getType().equals(((ResourceIdentifier) o).getType()) : ((ResourceIdentifier) o).getType() == null)
                && (getPath() != null ? getPath().equals(((ResourceIdentifier) o).getPath()) : ((ResourceIdentifier) o).getPath() == null);
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // A null type with the path "a" hashes to 97.
        return (getType() != null ? getType().hashCode() : 0) * 31 + (getPath() != null ? getPath().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "resource_identifier{" +
                "type='" + type + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
