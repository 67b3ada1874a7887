/*
 * Stores ProductPreset objects in the "product_presets" table, keyed by their string identifier,
 * with the cart product kept as JSON text. SQLitePeer calls the hooks, and the single lookup
 * method reads rows through getObjectFromCursor.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.ProductPreset;

public class ProductPresetPeer extends SQLitePeer<ProductPreset> {

    public static final String TABLE_NAME = "product_presets";

    public static final String PRIMARY_KEY = Columns.IDENTIFIER.key;

    @SuppressWarnings("unused")
    private static final String TAG = "ProductPresetPeer";

    public ProductPresetPeer(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Returns the preset whose identifier matches, or null when none does. The loop keeps
     * overwriting the result, so if several rows matched, the last one read would win. The cursor
     * is closed after the loop.
     */
    public ProductPreset getProductPreset(String identifier) {
        Cursor cursor = mDatabase.query(TABLE_NAME, null, PRIMARY_KEY + " = ?",
                new String[] { String.valueOf(identifier) }, null, null, null);
        ProductPreset object = null;
        while(cursor.moveToNext()) {
            object = getObjectFromCursor(cursor);
        }
        cursor.close();
        return object;
    }

    @Override
    protected ProductPreset getObjectFromCursor(Cursor cursor) {
        ProductPreset presets = new ProductPreset();
        presets.setIdentifier(cursor.getString(cursor.getColumnIndex(Columns.IDENTIFIER.key)));
        String jsonCartProduct = cursor.getString(cursor.getColumnIndex
                (Columns.CART_PRODUCT.key));
        // The cart product is rebuilt from its JSON with the shared Gson instance.
        presets.setCartProduct(GsonUtils.getGson().fromJson(jsonCartProduct, CartProduct.class));
        return presets;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues values, ProductPreset object) {
        // A null preset leaves the values unchanged and returns them as they are.
        if(object != null) {
            values.put(Columns.IDENTIFIER.key, object.getIdentifier());
            values.put(Columns.CART_PRODUCT.key, GsonUtils.getGson().toJson(object.getCartProduct
                    ()));
        }
        return values;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    public enum Columns {

        IDENTIFIER("identifier"),
        CART_PRODUCT("cart_product");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }
}
