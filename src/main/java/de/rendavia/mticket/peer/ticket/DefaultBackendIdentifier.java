/*
 * Identifies the backend by the active backend's key, read anew on each call.
 */
package de.rendavia.mticket.peer.ticket;

import de.rendavia.mticket.backend.BackendManager;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultBackendIdentifier implements BackendIdentifier {

    @Override
    public String getBackendIdentifier() {
        String key = BackendManager.getActiveBackend().getKey();
        // Throws if the key is null rather than returning it.
        Intrinsics.checkNotNullExpressionValue(key, "getActiveBackend().key");
        return key;
    }

}
