/*
 * Loads the manifest with a GET from a static URL that the active backend builds for the app
 * language. It parses the manifest with the same date-aware Gson setup as ManifestRequest. Through
 * the getDynamicRequest override declared by StaticGetRequest, it supplies a ManifestRequest as
 * its dynamic counterpart.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.manifest.BaseManifest;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.StaticGetRequest;

/**
 * Will load the manifest from the static manifest URL for the app language.
 */
public class StaticManifestRequest extends StaticGetRequest<BaseManifest> {
    public StaticManifestRequest(Context context) {
        // The language comes from BaseHttpRequest.getAppLanguage, so each app language has its own
        // static manifest URL.
        super(context, BackendManager.getActiveBackend().getStaticManifestUrl(BaseHttpRequest.getAppLanguage(context)));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Static manifest loads never require authentication, while the dynamic ManifestRequest
        // may.
        return false;
    }

    @Override
    protected BaseManifest createResponseObject(BaseHttpResponse httpResponse) {
        // The date pattern matches the one in ManifestRequest, so both sources yield BaseManifest
        // objects whose dates were parsed the same way.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        return gson.fromJson(httpResponse.getBody(), BaseManifest.class);
    }

    @Override
    public ManifestRequest getDynamicRequest() {
        // Each call builds a new ManifestRequest with this request's context.
        return new ManifestRequest(getContext());
    }

    @NonNull
    @Override
    protected String getLogRequestName() {
        // Fixed name used to identify this request in the logs.
        return "TICKeosStaticManifestRequest";
    }
}
