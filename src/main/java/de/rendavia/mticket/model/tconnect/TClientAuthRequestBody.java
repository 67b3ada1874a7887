/*
 * Carries the client id given to the constructor; the code field stays null since nothing here
 * sets it.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.BaseModel;

public class TClientAuthRequestBody extends BaseModel {
    private String client_id;
    private String code;

    public TClientAuthRequestBody(final String clientId) {
        this.client_id = clientId;
    }
}
