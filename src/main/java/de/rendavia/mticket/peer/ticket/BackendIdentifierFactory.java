/*
 * Picks a BackendIdentifier implementation per call from a feature flag of whichever backend is
 * active.
 */
package de.rendavia.mticket.peer.ticket;

import de.rendavia.mticket.backend.BackendManager;

public final class BackendIdentifierFactory {

    public static final BackendIdentifierFactory INSTANCE = new BackendIdentifierFactory();

    private BackendIdentifierFactory() {
    }

    public final BackendIdentifier create() {
        // Flag set: VU identifier; otherwise the backend key.
        if (BackendManager.getActiveBackend().hasFeatureKeepUnregisteredTicketsOnBackendChange()) {
            return new KVPBackendIdentifier();
        }

        return new DefaultBackendIdentifier();
    }

}
