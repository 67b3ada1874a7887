/*
 * Represents one entry shown in a widget, built from a database row by fromCursor. Its extra data
 * is kept both as a JSON object and as a string, and each form is derived lazily from the other
 * when it is asked for; setDataJson and setDataString clear the other form so a stale copy is not
 * returned. The state is a bit set changed through the flag methods. The object identifier is read
 * in different ways: as a numeric ID, as a product identifier via a database lookup, or as JSON.
 */
package de.rendavia.mticket.model.widget;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;

public class AppWidgetItem extends BaseModel {
    public static final int TYPE_PRODUCT = 1;
    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_PERSONAL_TOPSELLER = 3;
    private static final String TAG = "AppWidgetItem";
    private JsonObject mDataJson;
    private String mDataString;
    private long mId;
    private int mPosition;
    /**
     * Bit flags; for example state 5 with addStateFlags(2) becomes 7, and removeStateFlags(4) then
     * leaves 3.
     */
    private int mState;
    private int mType;
    private final String mObjectIdentifier;
    private String mPrice;
    private String mTitle;
    private String mSubtitle;

    public AppWidgetItem(long id, int position, int state, int type, String objectIdentifier, String price, String title, String subtitle) {
        mId = id;
        mPosition = position;
        mState = state;
        mType = type;
        mObjectIdentifier = objectIdentifier;
        mPrice = price;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public static AppWidgetItem fromCursor(Cursor cursor) {
        AppWidgetItem widgetItem =
                new AppWidgetItem(
                        cursor.getLong(cursor.getColumnIndex("_ID")),
                        cursor.getInt(cursor.getColumnIndex("position")),
                        cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("object_identifier")),
                        cursor.getString(cursor.getColumnIndex("price")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getString(cursor.getColumnIndex("subtitle"))
                );
        // Only the raw string is stored here; the JSON is parsed on the first getDataJson call.
        widgetItem.setDataString(cursor.getString(cursor.getColumnIndex("data")));
        return widgetItem;
    }

    public void addStateFlags(int flags) {
        mState |= flags;
    }

    public JsonObject getDataJson() {
        if (mDataJson == null && mDataString != null) {
            // The parsed object is cached; when the conversion yields null the cache stays empty
            // and the string is parsed again on the next call.
            mDataJson = GsonUtils.asObjectOrNull(new JsonParser().parse(mDataString));
        }
        return mDataJson;
    }

    public String getDataString() {
        if (mDataString == null && !GsonUtils.isNull(mDataJson)) {
            mDataString = mDataJson.toString();
        }
        return mDataString;
    }

    /**
     * Unlike getPersonalTopSellerId there is no fallback, so a non-numeric identifier throws
     * NumberFormatException.
     */
    public long getFavoriteId() {
        // The object identifier of a favorite product matches its ID.
        return Long.parseLong(mObjectIdentifier);
    }

    public long getId() {
        return mId;
    }

    public long getPersonalTopSellerId(Context context) {
        try {
            // The object identifier of a personal topseller normally matches its ID...
            return Long.parseLong(mObjectIdentifier);
        } catch (NumberFormatException e) {
            // ...otherwise it is treated as a product identifier, and the ID of the matching
            // entry is returned.
            DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context);
            // A null identifier also lands here, since Long.parseLong rejects null with
            // NumberFormatException, so it is looked up as a product identifier as well.
            BasePersonalTopSeller basePersonalTopSeller =
                    new PersonalTopSellerPeer(databaseProvider).getPersonalTopSellerByProductIdentifier(mObjectIdentifier);
            // 0 marks that no personal topseller matches the identifier.
            return (basePersonalTopSeller != null) ? basePersonalTopSeller.getPersonalTopSellerId() : 0;
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * Reads the identifier as JSON text, unlike the numeric readers above.
     */
    public ProductIdentifier getProductIdentifier() {
        return GsonUtils.getGson().fromJson(mObjectIdentifier, ProductIdentifier.class);
    }

    public int getState() {
        return mState;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public boolean hasStateFlag(int flag) {
        return (mState & flag) != 0;
    }

    public void removeStateFlags(int flags) {
        mState &= ~flags;
    }

    /**
     * Sets both forms as given without checking that they describe the same data, so the caller
     * must keep them consistent.
     */
    public void setData(JsonObject dataJson, String dataString) {
        mDataJson = dataJson;
        mDataString = dataString;
    }

    public void setDataJson(JsonObject dataJson) {
        mDataJson = dataJson;
        mDataString = null;
    }

    public void setDataString(String dataString) {
        mDataJson = null;
        mDataString = dataString;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setPrice(String price) {
        mPrice = price;
    }
}
