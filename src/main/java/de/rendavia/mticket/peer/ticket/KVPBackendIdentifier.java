/*
 * Identifies the backend by the active backend's VU identifier, read anew on each call, instead of
 * its key.
 */
package de.rendavia.mticket.peer.ticket;

import de.rendavia.mticket.backend.BackendManager;

import kotlin.jvm.internal.Intrinsics;

public final class KVPBackendIdentifier implements BackendIdentifier {

    @Override
    public String getBackendIdentifier() {
        String vuIdentifier = BackendManager.getActiveBackend().getVuIdentifier();
        // A null identifier raises a NullPointerException here.
        Intrinsics.checkNotNullExpressionValue(vuIdentifier, "getActiveBackend().vuIdentifier");
        return vuIdentifier;
    }

}
