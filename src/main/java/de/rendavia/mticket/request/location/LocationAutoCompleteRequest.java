/*
 * Builds a GET request that passes a free-text term as the q query parameter and parses the JSON
 * reply into a list of BaseLocation entries. When parsing throws, it returns an empty list
 * instead. The request is marked as needing authentication.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.GetRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LocationAutoCompleteRequest extends GetRequest<List<BaseLocation>> {

    public LocationAutoCompleteRequest(Context context, URL url) {
        super(context, url);
    }

    public static LocationAutoCompleteRequest create(Context context, String baseUrl, String term) throws UnsupportedEncodingException, MalformedURLException {
        // The term is form-encoded as UTF-8, so "Berlin Hbf" becomes q=Berlin+Hbf and "A&B"
        // becomes q=A%26B, which keeps the term from splitting into extra parameters. A "?" is
        // always appended directly after baseUrl.
        URL url = new URL(baseUrl + "?format=json&q=" + URLEncoder.encode(term, "UTF-8"));
        return new LocationAutoCompleteRequest(context, url);
    }

    @Override
    protected List<BaseLocation> createResponseObject(BaseHttpResponse response) {
        try {
            // The TypeToken captures List<BaseLocation>, so Gson creates typed elements instead of
            // generic maps.
            Type listType = new TypeToken<List<BaseLocation>>() { }.getType();
            return GsonUtils.getGson().fromJson(response.getBody(), listType);
        } catch (Exception e) {
            // The failure is logged and the method falls through to an empty list.
            LogCat.e("BaseHttpRequest", "createResponseObject failed: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
