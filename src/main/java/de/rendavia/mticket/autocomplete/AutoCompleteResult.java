/*
 * Pairs a typed list of autocomplete entries with the HTTP response that produced it.
 */
package de.rendavia.mticket.autocomplete;

import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.List;

public interface AutoCompleteResult<T> {
    List<T> getAutocompleteResult();

    BaseHttpResponse getResponse();
}
