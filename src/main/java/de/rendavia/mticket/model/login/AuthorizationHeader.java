/*
 * Holds the scheme and credential of an authorization header, both read from JSON.
 */
package de.rendavia.mticket.model.login;

/**
 * Sent as "Authorization: &lt;type&gt; &lt;value&gt;", e.g. type "TICKeos" with a JWT as value.
 */
public class AuthorizationHeader {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
