/*
 * Static helpers that build Gson JSON trees describing calls: argument objects that record class
 * names, result objects with a success flag and an optional integer result, and short object info.
 * One shared Gson instance is built once, with serializers for product data, shop locations and
 * Android locations. Those three types are therefore written through their own adapters instead of
 * Gson's reflection.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;

public class InvocationGson {

    private static final Gson sGson = createGson();

    private InvocationGson() {
    }

    /**
     * Records only the runtime class name, not the object's contents; a null object gives the
     * string "null", not a JSON null.
     */
    public static void addClass(JsonObject json, String memberName, Object obj) {
        json.addProperty(memberName, (obj == null) ? "null" : obj.getClass().getName());
    }

    private static Gson createGson() {
        // With HTML escaping off, characters such as <, > and & are written literally rather than
        // as unicode escapes.
        return new GsonBuilder()
                .registerTypeAdapter(TICKeosMobileShopProductData.class, new TICKeosMobileShopProductDataTypeAdapter())
                .registerTypeAdapter(TICKeosMobileShopLocation.class, new TICKeosMobileShopLocationTypeAdapter())
                .registerTypeAdapter(Location.class, new LocationTypeAdapter())
                .disableHtmlEscaping()
                .create();
    }

    public static Gson getGson() {
        return sGson;
    }

    public static JsonObject newActivityArgs(Activity activity) {
        JsonObject argsJson = new JsonObject();

        addClass(argsJson, "activity", activity);

        return argsJson;
    }

    /**
     * Builds on newResult, so (false, 0) gives {"success":false,"result":0}.
     */
    public static JsonObject newActivityResult(boolean success, int result) {
        JsonObject resultJson = newResult(success);

        resultJson.addProperty("result", result);

        return resultJson;
    }

    public static JsonObject newContextArgs(Context context) {
        JsonObject argsJson = new JsonObject();

        addClass(argsJson, "context", context);

        return argsJson;
    }

    /**
     * Unlike addClass, a null object yields JsonNull; otherwise it yields an object whose single
     * member "--class--" holds the class name.
     */
    public static JsonElement newObjectInfo(Object obj) {
        if (obj == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject objInfo = new JsonObject();

        objInfo.addProperty("--class--", obj.getClass().getName());

        return objInfo;
    }

    public static JsonObject newResult(boolean success) {
        JsonObject result = new JsonObject();

        result.addProperty("success", success);

        return result;
    }
}
