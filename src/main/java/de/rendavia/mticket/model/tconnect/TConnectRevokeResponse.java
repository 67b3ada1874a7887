/*
 * Response carrying validation errors, layout blocks and a message.
 */
package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;

public class TConnectRevokeResponse extends BaseModel {
    private List<ValidationError> errors;
    private List<BaseLayoutBlock> layout_blocks;
    private String message;

    public TConnectRevokeResponse() {
    }

    /**
     * Each getter returns the stored field itself, so callers get null for a field that was never
     * filled, and get the same list instance rather than a copy.
     */
    public List<ValidationError> getErrors() {
        return this.errors;
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return this.layout_blocks;
    }

    public String getMessage() {
        return this.message;
    }
}
