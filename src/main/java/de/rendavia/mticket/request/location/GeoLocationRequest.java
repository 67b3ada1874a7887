/*
 * Builds a GET request that sends a device position as lat and lon query parameters and reads back
 * a list of BaseLocation entries. The static create method formats the coordinates and assembles
 * the URL. createResponseObject parses the body with Gson and falls back to an empty list when
 * parsing throws. The request is marked as needing authentication.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;
import android.location.Location;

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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoLocationRequest extends GetRequest<List<BaseLocation>> {

    public GeoLocationRequest(Context context, URL url) {
        super(context, url);
    }

    public static GeoLocationRequest create(Context context, String baseUrl, Location location) throws MalformedURLException {
        // Locale.US fixes '.' as the decimal separator whatever the device locale. The settings
        // give at most ten fraction digits, no trailing zeros and at least one integer digit, so
        // 0.5 gives "0.5", not ".5", and 13.4049540000 gives "13.404954".
        NumberFormat format = DecimalFormat.getInstance(Locale.US);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(10);
        format.setMinimumIntegerDigits(1);
        StringBuilder url = new StringBuilder(baseUrl);
        // Putting format=json first lets each coordinate parameter simply start with '&'.
        url.append("?format=json");
        try {
            // URLEncoder leaves digits, '.' and '-' unchanged, so a latitude of -33.8688 is sent
            // as lat=-33.8688.
            url.append("&lat=").append(URLEncoder.encode(format.format(location.getLatitude()), "UTF-8"));
            url.append("&lon=").append(URLEncoder.encode(format.format(location.getLongitude()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        URL requestUrl = new URL(url.toString());
        return new GeoLocationRequest(context, requestUrl);
    }

    @Override
    protected List<BaseLocation> createResponseObject(BaseHttpResponse response) {
        try {
            // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds
            // BaseLocation elements instead of generic maps.
            Type listType = new TypeToken<List<BaseLocation>>() {
            }.getType();

            return GsonUtils.getGson().fromJson(response.getBody(), listType);
        } catch (Exception e) {
            // Any parse failure is logged and ends in an empty list instead of propagating to the
            // caller.
            LogCat.e("BaseHttpRequest", "createResponseObject failed: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
