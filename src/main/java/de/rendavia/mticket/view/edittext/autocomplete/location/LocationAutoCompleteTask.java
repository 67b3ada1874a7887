/*
 * Runs a location autocomplete request off the main thread for a backend URL and context given at
 * construction. The first execute argument is the search text. On success it wraps the response
 * and the parsed locations; any exception is logged and yields null.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.location.LocationAutoCompleteRequest;

import java.util.List;

public class LocationAutoCompleteTask extends AsyncTask<String, Void, LocationAutoCompleteResult> {

    public static final String TAG = "LocationAutoCompleteTask";
    private String mUrl;
    private Context mContext;

    public LocationAutoCompleteTask(Context context, String url) {
        super();
        mUrl = url;
        mContext = context;
    }

    @Override
    protected LocationAutoCompleteResult doInBackground(String... params) {
        try {
            // Only params[0] is read; executing without an argument would throw here and end in
            // the catch.
            BaseHttpRequest request = LocationAutoCompleteRequest.create(mContext, mUrl, params[0]);
            List<BaseLocation> baseLocations = (List<BaseLocation>) request.execute();
            return new LocationAutoCompleteResult(request.getResponse(), baseLocations);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "doInBackground", e);
        }
        // Only reached after an exception, so a null result means the request failed.
        return null;
    }

}
