/*
 * Request body that pairs an id with a code, both fixed at construction because no setters exist.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.BaseModel;

public class TConnectAuthRequestBody extends BaseModel {
    private String code;
    private String id;

    public TConnectAuthRequestBody(final String id, final String code) {
        this.id = id;
        this.code = code;
    }
}
