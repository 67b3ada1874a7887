/*
 * Contract for obtaining a backend identifier string.
 */
package de.rendavia.mticket.peer.ticket;

public interface BackendIdentifier {

    String getBackendIdentifier();

}
