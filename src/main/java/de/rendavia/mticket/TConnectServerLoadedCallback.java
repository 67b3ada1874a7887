/*
 * Receives the list of stored server records once loading finishes.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.List;

public interface TConnectServerLoadedCallback {
    void onTConnectServerLoaded(List<TConnectServer> tConnectServers);
}
