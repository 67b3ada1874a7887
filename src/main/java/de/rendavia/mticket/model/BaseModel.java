/*
 * Renders any subclass as JSON through the shared Gson instance; passing the runtime class
 * includes subclass fields.
 */
package de.rendavia.mticket.model;

import de.rendavia.mticket.common.GsonUtils;

public class BaseModel {

    @Override
    public String toString() {
        return GsonUtils.getGson().toJson(this, this.getClass());
    }

}
