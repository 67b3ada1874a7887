/*
 * Holds one shared Gson instance configured with the app's custom adapters, plus small helpers for
 * reading parsed JSON trees. The Gson is built once when the class loads and is returned by
 * getGson, so every caller parses and writes with the same adapter set. Gson instances are
 * thread-safe, so this sharing is fine. asObjectOrNull and isNull treat a missing element and a
 * JSON null literal the same way.
 */
package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.gson.adapter.AppDeserializer;
import de.rendavia.mticket.gson.adapter.CategoryTreeDeserializer;
import de.rendavia.mticket.gson.adapter.CategoryTreeSerializer;
import de.rendavia.mticket.gson.adapter.CorrectionDeserializer;
import de.rendavia.mticket.gson.adapter.DateDeserializer;
import de.rendavia.mticket.gson.adapter.IntegerTypeAdapter;
import de.rendavia.mticket.gson.adapter.JsonValueMapTypeAdapter;
import de.rendavia.mticket.gson.adapter.PaymentInitParametersDeserializer;
import de.rendavia.mticket.gson.adapter.ProductEndpointResponseDeserializer;
import de.rendavia.mticket.gson.adapter.ProductIdentifierDeserializer;
import de.rendavia.mticket.gson.adapter.ProductIdentifierSerializer;
import de.rendavia.mticket.gson.adapter.StorageResponseDeserializer;
import de.rendavia.mticket.gson.adapter.TickeosNodeDeserializer;
import de.rendavia.mticket.gson.adapter.TicketActionGsonAdapter;
import de.rendavia.mticket.gson.adapter.TicketHeaderContentDeserializer;
import de.rendavia.mticket.gson.adapter.TicketHeaderDeserializer;
import de.rendavia.mticket.gson.adapter.TreeNodeDeserializer;
import de.rendavia.mticket.model.JsonValueMap;
import de.rendavia.mticket.model.content.ChangeableIf;
import de.rendavia.mticket.model.content.ChangeableIfDeserializer;
import de.rendavia.mticket.model.payment.app.App;
import de.rendavia.mticket.model.payment.app.InitParameters;
import de.rendavia.mticket.model.price.Correction;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.tickeos_models.TickeosNode;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.model.ticket.Header;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.request.product.ProductEndpointResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class GsonUtils
{
    /**
     * Captures the full generic type List<TreeNode> through an anonymous TypeToken subclass. The
     * tree-list adapters below are keyed on exactly this type, so a caller must pass treeListType
     * to fromJson or toJson for them to apply; a raw List bypasses them.
     */
    public static Type treeListType = new TypeToken<List<TreeNode>>() {}.getType();

    /**
     * ProductIdentifier and treeListType are each registered twice. When an adapter handles only
     * one direction, Gson passes the other direction on to the next matching registration, so a
     * deserializer and a serializer for the same type work side by side.
     */
    private static Gson sGson = new GsonBuilder()
            .registerTypeAdapter(JsonValueMap.class, new JsonValueMapTypeAdapter())
            .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .registerTypeAdapter(Correction.class, new CorrectionDeserializer())
            .registerTypeAdapter(TicketHeaderContent.class, new TicketHeaderContentDeserializer())
            .registerTypeAdapter(ChangeableIf.class, new ChangeableIfDeserializer())
            .registerTypeAdapter(InitParameters.class, new PaymentInitParametersDeserializer())
            .registerTypeAdapter(App.class, new AppDeserializer())
            .registerTypeAdapter(ProductIdentifier.class, new ProductIdentifierDeserializer())
            .registerTypeAdapter(ProductIdentifier.class, new ProductIdentifierSerializer())
            .registerTypeAdapter(TickeosNode.class, new TickeosNodeDeserializer())
            .registerTypeAdapter(ProductEndpointResponse.class, new ProductEndpointResponseDeserializer())
            .registerTypeAdapter(treeListType, new CategoryTreeDeserializer())
            .registerTypeAdapter(TreeNode.class, new TreeNodeDeserializer())
            .registerTypeAdapter(treeListType, new CategoryTreeSerializer())
            .registerTypeAdapter(Header.class, new TicketHeaderDeserializer())
            .registerTypeAdapter(TicketAction.class, new TicketActionGsonAdapter())
            .registerTypeAdapter(StorageResponse.class, new StorageResponseDeserializer())
            .disableHtmlEscaping()
            .create();

    /**
     * Returns null for both a Java null and a JSON null. Any other element that is not an object,
     * such as an array or a primitive, makes getAsJsonObject throw IllegalStateException.
     */
    public static JsonObject asObjectOrNull(JsonElement element)
    {
        return element == null || element.isJsonNull() ? null : element.getAsJsonObject();
    }

    public static Gson getGson()
    {
        return sGson;
    }

    public static boolean isNull(JsonElement element)
    {
        return element == null || element.isJsonNull();
    }
}
