/*
 * Wraps a failed HTTP response and builds its message from the status code and status text, so
 * code 500 gives "500 - " followed by the status message.
 */
package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

public class HttpResponseStatusException extends HttpException {

    private static final long serialVersionUID = -31290193191857173L;

    private BaseHttpResponse mResponse;

    /**
     * The response and its status must be non-null, because both are read to build the message.
     */
    public HttpResponseStatusException(BaseHttpResponse response) {
        super(response.getHttpResponseStatus().getStatusCode() + " - " + response.getHttpResponseStatus().getStatusCodeMessage());
        this.mResponse = response;
    }

    public BaseHttpResponse getBaseHttpResponse() {
        return mResponse;
    }

    public HttpResponseStatus getHttpResponseStatus() {
        return mResponse.getHttpResponseStatus();
    }

}
