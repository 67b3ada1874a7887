/*
 * Holds a list of Backend entries, null until setInstancesList stores one; getBackendList returns
 * that same list.
 */
package de.rendavia.mticket.backend.structure;

import java.util.List;

/**
 * Container class for available server backends
 */
public class Backends {
    private List<Backend> instances = null;

    public List<Backend> getBackendList() {
        return instances;
    }

    public void setInstancesList(List<Backend> instancesList) {
        this.instances = instancesList;
    }
}
