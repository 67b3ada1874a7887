/*
 * Builds the backend list from an encrypted raw resource. The bytes are read whole, decrypted with
 * the AES key for the licenses file, and decoded as UTF-8 JSON into a generic string-keyed map.
 * Entries whose value is null or an empty list are removed from that map. The cleaned map is then
 * turned back into JSON and parsed into a Backends object, whose list is returned.
 */
package de.rendavia.mticket.backend;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.backend.structure.Backends;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.SymmetricKeyDecryption;
import de.tickeos.mobile.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class loads the backend data from the raw resources.
 */
public class BackendLoader
{
    private static final String TAG = "BackendLoader";

    /**
     * Loads the backends from raw resources.
     *
     * @param context application context
     * @return a new instance of a List of Backend objects
     */
    public static List<Backend> loadBackends(Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(R.raw.parsed_licenses);
        byte[] byteData = null;
        try
        {
            // The buffer is sized from available() and filled with a single read call, so the
            // whole resource is taken as one block.
            byteData = new byte[inputStream.available()];
            inputStream.read(byteData);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String jsonString = null;
        try
        {
            // The decrypted bytes must be UTF-8 JSON text, because they are decoded with that
            // charset and handed straight to Gson.
            java.security.Key aesKey = SymmetricKeyDecryption.getAESKeyForLicensesFile();
            byte[] decryptedByteData = SymmetricKeyDecryption.decrypt(byteData, aesKey);

            jsonString = new String(decryptedByteData, StandardCharsets.UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // The JSON is first parsed into an untyped map so that its entries can be inspected before
        // typed parsing.
        Type type = new TypeToken<Map<String, Object>>(){}.getType();

        Gson gson = new Gson();// create pojo gson instance
        Map<String, Object> myMap = gson.fromJson(jsonString, type);

        // The iterator's remove is used so entries can be dropped while the map is being iterated.
        // Gson returns JSON arrays in an untyped map as ArrayList, which is why the class is
        // compared against that type.
        Iterator<Map.Entry<String, Object>> it = myMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Object> value = it.next();

            if (value.getValue() == null)
            {
                it.remove();
                LogCat.v(TAG, "remove" + value.getKey());
            }
            else
                if (value.getValue().getClass().equals(ArrayList.class) && ((ArrayList) value.getValue()).size() == 0)
                {
                    it.remove();
                    LogCat.v(TAG, "remove array" + value.getKey());
                }
        }

        // The cleaned map goes back to JSON and is then parsed into Backends, so the typed parse
        // never sees the keys that were removed.
        Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = prettyGson.toJson(myMap);

        Backends backends = new Gson().fromJson(prettyJson, Backends.class);

        return backends.getBackendList();
    }

}
