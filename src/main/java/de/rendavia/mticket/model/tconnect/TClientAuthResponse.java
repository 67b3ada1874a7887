/*
 * Holds an access token that is read back only through getAccessToken and is printed in full by
 * toString.
 */
package de.rendavia.mticket.model.tconnect;

public class TClientAuthResponse {
    private String access_token;

    public TClientAuthResponse() {
    }

    public String getAccessToken() {
        return this.access_token;
    }

    @Override
    public String toString() {
        return "TClientAuthResponse{" +
                "access_token='" + access_token + '\'' +
                '}';
    }
}
