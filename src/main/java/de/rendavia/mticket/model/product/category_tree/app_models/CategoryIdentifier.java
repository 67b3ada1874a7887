/*
 * A category key made of an id and a type, whose equality and hash ignore letter case, so keys
 * that differ only in case match in sets and maps. equals and hashCode fold case the same way,
 * which keeps the hashes of equal objects equal.
 */
package de.rendavia.mticket.model.product.category_tree.app_models;

import androidx.annotation.NonNull;

public class CategoryIdentifier {
    private String id;
    private String type;

    public CategoryIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    // id and type are compared case-insensitively
    public boolean equals(Object object) {
        boolean result;
        // The labelled blocks act as early exits: breaking out of mismatch falls through to result
        // = false, while the same-instance case skips straight to result = true.
        done: {
            if (this != object) {
                if (object instanceof CategoryIdentifier) {
                    mismatch: {
                        CategoryIdentifier other = (CategoryIdentifier)object;
                        String value = this.getId();
                        // A null id only matches another null id; a non-null id is compared with
                        // the other's id, and equalsIgnoreCase returns false when that id is null.
                        if (value != null) {
                            if (!this.getId().equalsIgnoreCase(other.getId())) {
                                break mismatch;
                            }
                        } else if (other.getId() != null) {
                            break mismatch;
                        }

                        value = this.getType();
                        if (value != null) {
                            if (this.getType().equalsIgnoreCase(other.getType())) {
                                return true;
                            }
                        } else if (other.getType() == null) {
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

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Hash is 31 * case-folded id hash + case-folded type hash, with a null field counting as 0. For id "a" (97) and no
     * type, the result is 97 * 31 + 0 = 3007.
     */
    public int hashCode() {
        int idHash;
        if (this.getId() != null) {
            idHash = caseInsensitiveHash(this.getId());
        } else {
            idHash = 0;
        }

        int typeHash;
        if (this.getType() != null) {
            typeHash = caseInsensitiveHash(this.getType());
        } else {
            typeHash = 0;
        }

        return idHash * 31 + typeHash;
    }

    private static int caseInsensitiveHash(String value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            // Folding each char to upper then lower case matches how equalsIgnoreCase compares
            // characters, so "Ab" and "aB" both hash as 97 * 31 + 98 = 3105.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        }
        return hash;
    }

    @NonNull
    public String toString() {
        return "CategoryIdentifier{id='" + this.id + '\'' + ", type='" + this.type + '\'' + '}';
    }
}
