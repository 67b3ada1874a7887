/*
 * Downloads a resource with an authenticated GET and streams its body straight into a target file
 * instead of parsing it. receiveResponse records the status, logs on 401, writes the stream to the
 * target and keeps the returned hash. getHash is meaningful only after the request has run, and
 * the typed result is always null.
 */
package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.GetRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceRequest extends GetRequest<Void> {
    private final File mTarget;
    /**
     * Stays null until receiveResponse has written the file.
     */
    private String mHash = null;

    public ResourceRequest(Context context, URL url, File target) {
        super(context, url);
        mTarget = target;
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Builds the URL from the resource's URL string, so a malformed string fails here with
     * MalformedURLException before any request exists.
     */
    public static ResourceRequest create(Context context, Resource resource, File target) throws MalformedURLException {
        return new ResourceRequest(context, new URL(resource.getUrl()), target);
    }

    public String getHash() {
        return mHash;
    }

    @Override
    protected BaseHttpResponse receiveResponse(HttpURLConnection con) throws IOException {
        HttpResponseStatus responseStatus = new HttpResponseStatus();
        responseStatus.setStatusCode(con.getResponseCode());
        responseStatus.setStatusCodeMessage(con.getResponseMessage());

        new HttpHeaderList(con.getHeaderFields());

        // A 401 is only logged, and the download is still attempted afterwards.
        if (responseStatus.getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
            logWrongHtaccessStorageEntry();
        }
        // the body is written straight to the target file; the hash of the written data is kept
        mHash = FileUtils.writeStreamToFile(con.getInputStream(), mTarget, true);
        return null;
    }

    @Override
    protected Void createResponseObject(BaseHttpResponse baseResponse) {
        return null;
    }
}
