package de.rendavia.mticket;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;

/**
 * The class {@link TickeosLibraryResourceDownloadListener} describes the
 * callback to inform the caller about downloaded resources.
 */
public interface TickeosLibraryResourceDownloadListener {

    /**
     * The feedback when a resource download process is finished.
     *
     * @param pSuccess A flag to indicate if the download was executed
     *                 as expected or not.
     */
    void onResourceDownloadFinished(boolean pSuccess);

    /**
     * Called when a specified resource item has finished downloading.
     *
     * @param pResource The resource which has finished downloading.
     * @param pFile     The downloaded file.
     */
    void onResourceDownloaded(Resource pResource, File pFile);

}
