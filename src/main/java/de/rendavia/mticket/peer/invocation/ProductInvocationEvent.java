/*
 * An InvocationEvent whose getType is TYPE_PRODUCT, so putInto stores 1 in the type column and
 * fromCursor rebuilds it as this class. It supplies a CREATOR that builds instances from a parcel,
 * which the base CREATOR does not, and shortens the argument text to the product identifier.
 */
package de.rendavia.mticket.peer.invocation;

import android.database.Cursor;
import android.os.Parcel;

import com.google.gson.JsonElement;

public class ProductInvocationEvent extends InvocationEvent {

    public final static Creator<ProductInvocationEvent> CREATOR = new Creator<ProductInvocationEvent>() {
        @Override
        public ProductInvocationEvent createFromParcel(Parcel in) {
            return new ProductInvocationEvent(in);
        }

        @Override
        public ProductInvocationEvent[] newArray(int size) {
            return new ProductInvocationEvent[size];
        }
    };

    /**
     * Takes args and result before the throwable, while the superclass constructor takes the
     * throwable first.
     */
    public ProductInvocationEvent(int kind, String method, JsonElement args, JsonElement result, Throwable t) {
        super(kind, method, t, args, result);
    }

    public ProductInvocationEvent(Cursor cursor) {
        super(cursor);
    }

    public ProductInvocationEvent(Parcel parcel) {
        super(parcel);
    }

    @Override
    public CharSequence formatArgs(int format) {
        // In short format, args of {"productData":{"productIdentifier":"A1"}} print as "Product:
        // A1"; any other shape falls back to the full JSON from the superclass.
        if ((format & FORMAT_SHORT) == FORMAT_SHORT) {
            final JsonElement args = getArgs();
            if (args != null && args.isJsonObject()) {
                final JsonElement productData = args.getAsJsonObject().get("productData");
                if (productData != null && productData.isJsonObject()) {
                    final JsonElement productIdentifier = productData.getAsJsonObject().get("productIdentifier");
                    if (productIdentifier != null && productIdentifier.isJsonPrimitive()) {
                        return new StringBuilder("Product: ").append(productIdentifier.getAsString()).toString();
                    }
                }
            }
        }

        return super.formatArgs(format);
    }

    @Override
    public int getType() {
        return TYPE_PRODUCT;
    }

}
