/*
 * Pairs the list of Storage groups with the list of StorageError entries from one storage call, so
 * a result can carry data and errors side by side. Both lists are set in the constructor or the
 * setters and are returned unchanged; toString prints both lists.
 */
package de.rendavia.mticket.model.storage;

import java.util.List;

public class StorageResponse {

    private List<Storage> storage;
    /**
     * This may be set next to a non-empty storage list; callers check both.
     */
    private List<StorageError> errors;

    public StorageResponse(List<Storage> storage, List<StorageError> errors) {
        this.errors = errors;
        this.storage = storage;
    }

    public List<StorageError> getErrors() {
        return errors;
    }

    public List<Storage> getStorage() {
        return storage;
    }

    public void setErrors(List<StorageError> errors) {
        this.errors = errors;
    }

    public void setStorage(List<Storage> values) {
        this.storage = values;
    }

    @Override
    public String toString() {
        return "StorageResponse{" +
                "storage=" + storage +
                ", errors=" + errors +
                '}';
    }
}
