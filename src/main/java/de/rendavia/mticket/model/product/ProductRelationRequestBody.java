/*
 * Request body for a product relation lookup, which Gson turns into JSON in toString. The
 * ExternalProductIdentifier goes under the key "params" and the layout blocks under
 * "layout_blocks". Both can be set through the constructor or the setters before toString is
 * called.
 */
package de.rendavia.mticket.model.product;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.common.GsonUtils;

public class ProductRelationRequestBody {

    /**
     * Gson serializes the identifier's own fields (ref, path, service) inside "params", not its
     * getter results.
     */
    @SerializedName("params")
    private ExternalProductIdentifier identifier;

    @SerializedName("layout_blocks")
    private JsonObject layoutBlocks;

    public ProductRelationRequestBody() {
    }

    public ProductRelationRequestBody(ExternalProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setIdentifier(ExternalProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public void setLayoutBlocks(@NonNull JsonObject layoutBlocks) {
        this.layoutBlocks = layoutBlocks;
    }

    @Override
    public String toString() {
        // Returns the whole body as a JSON string, built with the shared GsonUtils instance and
        // its settings.
        return GsonUtils.getGson().toJson(this);
    }
}
