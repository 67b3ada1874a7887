/*
 * Holds the HTTP response and the parsed location list from one autocomplete request, fixed at
 * construction. Both getters return exactly the references passed in, so either may be null if the
 * caller passed null.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.List;

public class LocationAutoCompleteResult implements AutoCompleteResult<BaseLocation> {

    private final BaseHttpResponse mResponse;
    private final List<BaseLocation> mBaseLocations;

    public LocationAutoCompleteResult(BaseHttpResponse response, List<BaseLocation> baseLocations) {
        super();
        mResponse = response;
        mBaseLocations = baseLocations;
    }

    @Override
    public List<BaseLocation> getAutocompleteResult() {
        return mBaseLocations;
    }

    @Override
    public BaseHttpResponse getResponse() {
        return mResponse;
    }

}
