/*
 * Immutable pair of a type and an identifier with value equality, so two instances built
 * separately from the same two strings compare equal and hash alike.
 */
package de.rendavia.mticket;

import androidx.annotation.NonNull;

/**
 * Category identifier handed to the host app. Two instances are equal when type and identifier
 * match, so it can be used as a map key.
 */
public class TICKeosCategoryIdentifierImpl implements TICKeosCategoryIdentifier {

    private final String mType;
    private final String mIdentifier;

    public TICKeosCategoryIdentifierImpl(String type, String identifier) {
        mType = type;
        mIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TICKeosCategoryIdentifierImpl)) {
            return false;
        }
        TICKeosCategoryIdentifierImpl other = (TICKeosCategoryIdentifierImpl) o;
        // Either field may be null, and two nulls count as equal. A pair with a null type
        // therefore matches only another pair with a null type and the same identifier.
        return (mType == null ? other.mType == null : mType.equals(other.mType))
                && (mIdentifier == null ? other.mIdentifier == null : mIdentifier.equals(other.mIdentifier));
    }

    @Override
    public int hashCode() {
        // Computes 31 * hash(type) + hash(identifier), with null counted as 0, which keeps
        // hashCode consistent with equals; with both fields null the result is 0.
        int result = mType != null ? mType.hashCode() : 0;
        return 31 * result + (mIdentifier != null ? mIdentifier.hashCode() : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "TICKeosCategoryIdentifierImpl{type='" + mType + "', identifier='" + mIdentifier + "'}";
    }
}
