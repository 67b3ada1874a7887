package de.rendavia.mticket.services.resources;

import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.services.BaseHttpService;

/**
 * This class represents the callback when a ResourceService is directly
 * invoked.
 */
public class ResourceResultReceiver extends ResultReceiver {

    /**
     * Just a tag string for logging.
     */
    private static final String TAG = "ResourceResultReceiver";

    /**
     * Constructor.
     *
     * @param handler The handler to handle the UI update calls.
     */
    public ResourceResultReceiver(android.os.Handler handler) {
        super(handler);
    }

    /**
     * This is called, when a resource has been downloaded or an downloaded
     * resource could not be read.
     *
     * @param resultCode The result of the ResourceService.
     * @param resultData the data contained in the resultData.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Result codes: RESULT_OK means all work finished, RESULT_PROGRESS means one resource was
        // downloaded, and RESULT_ERROR means an error. Any other code is ignored.
        if (resultCode == BaseHttpService.RESULT_OK) {
            this.onResourceDownloadFinished();
        } else if (resultCode == BaseHttpService.RESULT_PROGRESS) {
            // Assumes a progress bundle always carries RESULT_RESOURCE. A missing entry would throw
            // here.
            Resource resource = resultData.getParcelable(ResourceService.RESULT_RESOURCE);
            this.onResourceDownloaded(resource.getIdentifier());
        } else if (resultCode == BaseHttpService.RESULT_ERROR) {
            // The exception entry may be absent. ResourceService sends RESULT_ERROR with an empty
            // bundle when verification fails without an exception, so the callback can get null.
            Exception e = (Exception) resultData.getSerializable(BaseHttpService.EXCEPTION);
            this.onResourceDownloadFailed(e);
        }
    }

    /**
     * Method to enable the receiver to be notified, if a resource could not
     * be downloaded.
     *
     * @param exception The exception which prevented the resource from being
     *                  downloaded.
     */
    protected void onResourceDownloadFailed(Exception exception) {
    }

    /**
     * Method to enable the receiver to be notified, if all resources have
     * been downloaded or failed to load.
     *
     * @see ResourceResultReceiver#onResourceDownloaded(String)
     * @see ResourceResultReceiver#onResourceDownloadFailed(Exception)
     */
    protected void onResourceDownloadFinished() {
    }

    /**
     * This is an extension point where you can place your code for
     * "onResourceDownloaded".
     *
     * @param filename The identifier of the downloaded resource.
     */
    protected void onResourceDownloaded(String filename) {
    }

}
