/*
 * Base for receivers that turn the bundles sent by BaseHttpService into a single
 * HttpResponseStatus.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.request.HttpResponseStatus;

public abstract class BaseResultReceiver extends ResultReceiver {

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }

    protected HttpResponseStatus convertResultDataToHttpResponseStatus(Bundle resultData) {
        // Falls back to a status built from RESULT_ERROR when the bundle has no status entry or
        // that entry is null. The EXCEPTION entry is attached only if the status has none yet; an
        // HTTP status failure bundle has no exception entry, so its status is returned as
        // received.
        HttpResponseStatus httpResponseStatus = null;
        if (resultData.containsKey(BaseHttpService.HTTP_RESPONSE_STATUS)) {
            httpResponseStatus = resultData.getParcelable(BaseHttpService.HTTP_RESPONSE_STATUS);
        }
        if (httpResponseStatus == null) {
            httpResponseStatus = new HttpResponseStatus(BaseHttpService.RESULT_ERROR);
        }
        if (resultData.containsKey(BaseHttpService.EXCEPTION) && !httpResponseStatus.hasException()) {
            httpResponseStatus.setException((Exception) resultData.getSerializable(BaseHttpService.EXCEPTION));
        }
        return httpResponseStatus;
    }
}
