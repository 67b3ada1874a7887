/*
 * Keeps the time of a service's last successful sync in shared preferences under the key passed to
 * the constructor, and lets subclasses ask whether a sync has ever completed. A subclass sets
 * mSyncRequest while its request runs so that doInCaseofException can attach that request's HTTP
 * status to the error extras, and calls super.handleIntent at the end of its own work to record
 * the sync time.
 */
package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.IOException;

public abstract class SyncService<T extends BaseHttpRequest> extends BaseHttpService {

    /**
     * Request currently in flight; while it is non-null, a failure can report its response status.
     */
    protected T mSyncRequest = null;

    private MobileShopPrefKey mPrefKey;

    public SyncService(MobileShopPrefKey prefKey) {
        mPrefKey = prefKey;
    }

    /**
     * Adds the HTTP status only when both the request and its response exist, then lets the base
     * class fill in the rest.
     */
    @Override
    protected Bundle doInCaseofException(Exception e, Bundle extras) {
        HttpResponseStatus httpResponseStatus = null;

        if (mSyncRequest != null && mSyncRequest.getResponse() != null) {
            httpResponseStatus = mSyncRequest.getResponse().getHttpResponseStatus();
        }

        if (httpResponseStatus != null) {
            extras.putParcelable(HTTP_RESPONSE_STATUS, httpResponseStatus);
        }

        return super.doInCaseofException(e, extras);
    }

    /**
     * Returns -1 when no sync has been stored yet.
     */
    protected long getLastSyncDate() {
        return SharedPrefs.readLong(getApplicationContext(), mPrefKey, -1);
    }

    @Override
    protected void handleIntent(Intent intent) throws AuthRequiredException, HttpResponseStatusException, InvalidSignatureException, IOException {
        // Stores device uptime in milliseconds, the same clock that start compares against.
        updateLastSyncDateOnSharedPrefs(SystemClock.uptimeMillis());
    }

    /**
     * True only when nothing has been stored, because the default -1 is the only negative value.
     */
    protected boolean isFirstSync() {
        return getLastSyncDate() < 0;
    }

    protected void updateLastSyncDateOnSharedPrefs(long date) {
        SharedPrefs.saveLong(getApplicationContext(), mPrefKey, date);
    }

}
