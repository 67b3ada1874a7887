/*
 * Gson-filled response pairing a hash with the list of Resource entries; both getters return the
 * fields as they are, so the list may be null when the JSON lacks it.
 */
package de.rendavia.mticket.model.resource;

import de.rendavia.mticket.model.BaseModel;

import java.util.List;

public class ResourceListResponse extends BaseModel {

    private String hash;
    private List<Resource> resources;

    public ResourceListResponse() {
        // Gson
    }

    public String getHash() {
        return hash;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
