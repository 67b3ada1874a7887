/*
 * Holds one set of basic-auth credentials for a protocol, host, port and realm as a plain mutable
 * bean. Unset numeric fields are 0 and unset strings are null.
 */
package de.rendavia.mticket.model.manifest;

/**
 * Basic-auth credentials for one protocol, port, host and realm, as stored in the database.
 */
public class SimpleHtaccessStorageEntry {
    /**
     * The row id, which stays 0 until setId is called; getAsSimpleHtaccessStorageEntries never
     * sets it.
     */
    private int id;
    private String protocol;
    private int port;
    private String host;
    private String realm;
    private String username;
    private String password;

    public SimpleHtaccessStorageEntry() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
