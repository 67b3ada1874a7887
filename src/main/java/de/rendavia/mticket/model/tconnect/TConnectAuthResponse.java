/*
 * Read-only holder of the authorization reply. The fields have no setters, so they stay null
 * unless something fills them field by field, and each getter returns its field unchanged.
 */
package de.rendavia.mticket.model.tconnect;

/**
 * Access token and user names from the tconnect authorization.
 */
public class TConnectAuthResponse {
    private String access_token;
    private String email;
    private String first_name;
    private String last_name;

    /**
     * The no-argument constructor leaves every field null.
     */
    public TConnectAuthResponse() {
    }

    public String getAccessToken() {
        return this.access_token;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFirstName() {
        return this.first_name;
    }

    public String getLastName() {
        return this.last_name;
    }
}
