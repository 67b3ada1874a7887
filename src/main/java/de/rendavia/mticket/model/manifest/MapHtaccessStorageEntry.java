/*
 * Expands one manifest credential entry into one flat, storable entry per protocol. Host, realm
 * and credentials are copied into every entry, and each port map key becomes that entry's
 * protocol.
 */
package de.rendavia.mticket.model.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manifest entry with the credentials of one host and realm for several protocols:
 * {"host","realm","username","password","ports":{"https":443,"http":80}}.
 */
public class MapHtaccessStorageEntry {
    private String host;
    private String realm;
    private String username;
    private String password;
    private Map<String, Integer> ports;

    /**
     * @return one entry per protocol and port, in the order of the ports map.
     */
    public List<SimpleHtaccessStorageEntry> getAsSimpleHtaccessStorageEntries() {
        List<SimpleHtaccessStorageEntry> entries = new ArrayList<>();
        // A missing ports map yields an empty list, never null.
        if (ports != null) {
            // Example: ports {"https":443,"http":80} gives two entries that share the same host,
            // realm and credentials and differ only in protocol and port.
            for (Map.Entry<String, Integer> port : ports.entrySet()) {
                SimpleHtaccessStorageEntry entry = new SimpleHtaccessStorageEntry();
                entry.setProtocol(port.getKey());
                entry.setPort(port.getValue());
                entry.setHost(host);
                entry.setRealm(realm);
                entry.setUsername(username);
                entry.setPassword(password);
                entries.add(entry);
            }
        }
        return entries;
    }
}
