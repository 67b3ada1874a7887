/*
 * Identifies a resource by a type string and a path. Equality and the hash compare both fields
 * exactly, and isImage checks whether the type marks an image. Both fields are set once in the
 * constructor, since there are no setters.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import androidx.annotation.NonNull;

public class ResourceIdentifier {
    /**
     * The only type value that isImage recognises.
     */
    private static final String IMAGE_TYPE = "IMAGE";
    private String type;
    private String path;

    public ResourceIdentifier(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public boolean equals(Object object) {
        boolean result;
        done: {
            if (this != object) {
                if (object instanceof ResourceIdentifier) {
                    mismatch: {
                        ResourceIdentifier other = (ResourceIdentifier)object;
                        // A null type only equals a null type; the types and then the paths are
                        // compared case-sensitively, so IMAGE and image differ.
                        String value = this.getType();
                        if (value != null) {
                            if (!this.getType().equals(other.getType())) {
                                break mismatch;
                            }
                        } else if (other.getType() != null) {
                            break mismatch;
                        }

                        value = this.getPath();
                        if (value != null) {
                            if (this.getPath().equals(other.getPath())) {
                                return true;
                            }
                        } else if (other.getPath() == null) {
                            return true;
                        }
                    }
                }

                result = false;
                break done;
            }

            result = true;
        }

        return result;
    }

    public String getPath() {
        return this.path;
    }

    public String getType() {
        return this.type;
    }

    public int hashCode() {
        int typeHash;
        if (this.getType() != null) {
            typeHash = this.getType().hashCode();
        } else {
            typeHash = 0;
        }

        int pathHash;
        if (this.getPath() != null) {
            pathHash = this.getPath().hashCode();
        } else {
            pathHash = 0;
        }

        // For a null type and the path "a", the hash is 0 * 31 + 97 = 97.
        return typeHash * 31 + pathHash;
    }

    public boolean isImage() {
        // Calls equals on the type itself, so type must not be null here; the match is exact and
        // case-sensitive.
        return this.type.equals(IMAGE_TYPE);
    }

    @NonNull
    public String toString() {
        return "ResourceIdentifier{type='" + this.type + '\'' + ", path='" + this.path + '\'' + '}';
    }
}
