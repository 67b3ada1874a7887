/*
 * Carries the login credentials as the request body; the fields are only serialized, never read
 * back.
 */
package de.rendavia.mticket.model.login;

/**
 * Body of the login request: {"username":"…","password":"…"}.
 */
public class LoginRequestBody {
    private String username;
    private String password;

    public LoginRequestBody(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
