/*
 * Holds the authorizations returned by login. The list may be null when the reply has neither key.
 */
package de.rendavia.mticket.model.login;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the login: {"authorizations":[{"header":{"type":"TICKeos","value":"<jwt>"}}]}.
 */
public class LoginResponse {
    /**
     * Deserialization also accepts the singular key "authorization", while serialization always
     * writes "authorizations".
     */
    @SerializedName(value = "authorizations", alternate = {"authorization"})
    private List<Authorization> authorizations;

    public LoginResponse() {
    }

    public List<Authorization> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(List<Authorization> authorizations) {
        this.authorizations = authorizations;
    }
}
