package de.rendavia.mticket.services.resources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.manifest.BaseManifest;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.resource.ResourceListResponse;
import de.rendavia.mticket.peer.resource.ResourcePeer;
import de.rendavia.mticket.request.resource.ResourceListRequest;
import de.rendavia.mticket.request.resource.ResourceRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This service class provides download and checksum functionalities for a list
 * of resources. Use {@link ResourceService#start(Context, Backend, BaseManifest)}
 * to start this service correctly.
 */
public class ResourceService extends BaseHttpService {

    /**
     * Just a tag string for logging.
     */
    private static final String TAG = "ResourceService";
    /**
     * Mode to verify the stored resources, downloading missing or invalid
     * files.
     */
    private static final int MODE_VERIFY = 0;
    /**
     * Mode to fetch the resource list from the server first and then verify
     * the resources.
     */
    private static final int MODE_UPDATE = 1;
    /**
     * This service is currently not working.
     */
    private static final int STATE_IDLE = 0;
    /**
     * This service is currently working.
     */
    private static final int STATE_WORKING = 1;
    /**
     * Number of retries to download a resource.
     */
    private static final int DOWNLOAD_TRY_COUNT = 3;
    /**
     * Hash of the resource list, taken from the manifest.
     */
    public static final String EXTRA_HASH = ResourceService.class.getName() + ".HASH";
    /**
     * The related backend.
     */
    public static final String EXTRA_BACKEND = ResourceService.class.getName() + ".BACKEND";
    /**
     * Notifies that the file with the information contained in
     * RESULT_RESOURCE was loaded.
     */
    public static final String ACTION_FILE_LOADED = ResourceService.class.getName() + ".FILE_LOADED";
    /**
     * This action notifies that all files have been written to
     * respective storage.
     */
    public static final String ACTION_FINISHED = ResourceService.class.getName() + ".FINISHED";
    /**
     * Puts the {@link Resource} where the service result is committed for.
     */
    public static final String RESULT_RESOURCE = ResourceService.class.getName() + ".RESOURCE";
    /**
     * Puts the file of the downloaded resource, or null, if the resource could not
     * be downloaded.
     */
    public static final String RESULT_PATH = ResourceService.class.getName() + ".PATH";
    /**
     * Puts whether all files have been written to respective storage.
     */
    public static final String RESULT_SUCCESS = ResourceService.class.getName() + ".SUCCESS";
    /**
     * Job ID to identify the service work request.
     */
    public static final int JOB_ID = 3333;
    /**
     * Verifies all resources and if some are not available on the device,
     * they are downloaded.
     */
    public static final String ACTION_UPDATE = ResourceService.class.getName() + ".UPDATE";
    /**
     * Verifies all resources against the files on the device.
     */
    public static final String ACTION_VERIFY = ResourceService.class.getName() + ".VERIFY";
    /**
     * The current state of the service. STATE_IDLE means no further work is
     * running, STATE_WORKING means that there are downloads or a verification
     * processing going on.
     */
    private static int sState = STATE_IDLE;

    /**
     * Constructs a new peer instance.
     *
     * @param intent The intent, which may have a key
     * @return Returns the new peer instance.
     */
    private ResourcePeer createPeer(Intent intent) {
        // Without an explicit backend key, the active backend is used. This throws if there is no
        // active backend.
        String backendKey = intent.getStringExtra(EXTRA_BACKEND);
        if (backendKey == null) {
            backendKey = BackendManager.getActiveBackend().getKey();
        }
        return new ResourcePeer(this,
                DatabaseProvider.getInstance(this),
                backendKey);
    }

    /**
     * Deletes all files that are not contained in the resources.
     * This means, non referenced files will be deleted from the file system.
     *
     * @param resources A list of all available resources.
     */
    private void deleteOldFiles(List<Resource> resources) {

        // create a full list of all files, that are store in the resource directory
        ArrayList<File> files = new ArrayList<File>();
        FileUtils.getFileList(new File(ResourcePeer.getResourceRoot(this)), files);

        // keep all files referenced by a resource
        for (Resource resource : resources) {
            // PATH_PREFIX ("tick") is used as the root, so only the hash-derived tail is compared.
            // That tail is the separator, the two-character directory, the rest of the hash and
            // ".blob".
            String path = FileUtils.getPathForSha1(ResourcePeer.PATH_PREFIX, resource.getHash());

            // search this file in the file list
            for (int i = 0, size = files.size(); i < size; i++) {
                File f = files.get(i);

                // remove the file and exit loop
                if (f.getPath().endsWith(path)) {
                    // The index loop stops right after the removal, so the cached size never goes
                    // stale. Only one file is kept per resource.
                    files.remove(i);
                    break;
                }
            }
        }

        // delete all files
        for (File file : files) {
            // Removing emptied hash-prefix directories as well keeps the resource tree free of
            // empty folders.
            FileUtils.deleteWithParents(file);
        }
    }

    /**
     * Downloads a file from the server and verifies it. If the file was not
     * verified after DOWNLOAD_TRY_COUNT times, false will be returned, else
     * true. To download the file, a file may have be created at given path.
     * If there is one, it will be replaced.
     *
     * @param resource The resource to be downloaded.
     * @param file     The file where the resource shall be written to.
     * @return true if the file was downloaded and verified, false elsewhere.
     * @throws AuthRequiredException         If your jwt is invalid
     * @throws HttpResponseStatusException   If there is an error communicating to the server.
     * @throws InvalidSignatureException     If the signature does not match the content.
     * @throws IOException                   If the file could not be read.
     */
    private boolean downloadFile(Resource resource, File file, int cntDownload)
            throws AuthRequiredException, HttpResponseStatusException, InvalidSignatureException, IOException {

        // try to download the file until no more download tries are left
        while (cntDownload > 0) {
            ResourceRequest request = ResourceRequest.create(this, resource, file);
            request.execute();

            // return true if the downloaded file is verified
            String hash = request.getHash();
            // An empty or failed hash never matches, which uses up one try. The comparison ignores
            // case, so hex case does not matter.
            if (resource.getHash().equalsIgnoreCase(hash)) {
                return true;
            }

            // delete the file, because this download has failed and decrement cntDownload
            FileUtils.deleteWithParents(file);
            cntDownload--;
        }

        // the file is not verified, return false
        return false;
    }

    /**
     * Returns wether the service is currently working or not.
     *
     * @return true if the service is working, else false.
     */
    public static boolean isWorking() {
        // This is static, so it reflects work in any instance of the service in this process.
        return sState != STATE_IDLE;
    }

    /**
     * Notifies all interested receivers that a file has been downloaded.
     *
     * @param resource The Resource.
     * @param file     The downloaded file.
     * @param e        The exception if this file could not be downloaded.
     */
    private void notifyChanged(Resource resource, File file, Exception e) {
        Intent messageIntent = new Intent(ACTION_FILE_LOADED);
        messageIntent.putExtra(RESULT_RESOURCE, resource);
        // RESULT_PATH is null for notifications about changed resources that were not downloaded.
        messageIntent.putExtra(RESULT_PATH, file == null ? null : file.getPath());
        if (e != null) {
            messageIntent.putExtra("exception", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    /**
     * Helps to start service correctly.
     */
    public static void start(Context context, Backend backend, BaseManifest manifest) {
        Intent intent = new Intent(context, ResourceService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_HASH, manifest.getResourceHash());
        intent.putExtra(EXTRA_BACKEND, backend.getKey());
        JobIntentService.enqueueWork(context, ResourceService.class, JOB_ID, intent);
    }

    /**
     * Verifies a file against a resource.
     *
     * @param resource The resource containing the valid hash.
     * @param file     The file to check.
     * @return True, if the file is valid, false else.
     */
    private static boolean verifyFile(Resource resource, File file) {
        String sha1 = FileUtils.getSha1(file);
        return sha1 != null && sha1.equalsIgnoreCase(resource.getHash());
    }

    /**
     * Verifies a resource and downloads it, if the resource is not available
     * on the filesystem.
     *
     * @param resource The resource to verify.
     * @return true if the resource was verified or has been downloaded and
     * verified successfully, false if the resource could not be
     * downloaded and verified.
     * @throws AuthRequiredException       If your jwt is invalid
     * @throws HttpResponseStatusException If there is an error communicating to the server.
     * @throws InvalidSignatureException   If the signature does not match the content.
     * @throws IOException                 If the file could not be read.
     */
    private boolean verifyResource(Resource resource)
            throws AuthRequiredException, HttpResponseStatusException, InvalidSignatureException, IOException {
        // create file and check if the file is already on the file system
        File file = new File(FileUtils.getPathForSha1(ResourcePeer.getResourceRoot(this), resource.getHash()));

        // if the file is valid, return success
        if (verifyFile(resource, file)) {
            return true;
        }

        // we have to download the resource
        boolean success;
        try {
            success = downloadFile(resource, file, DOWNLOAD_TRY_COUNT);
        } catch (Exception e) {
            // Listeners get a notification for this resource even when the download throws. The
            // exception is then passed on and ends the whole run.
            notifyChanged(resource, file, e);
            throw e;
        }
        // The notification is also sent when every try failed. The missing success flag then shows
        // only in the return value.
        notifyChanged(resource, file, null);
        return success;
    }

    @Override
    protected void handleIntent(Intent intent) {
        // set mode
        int mode;
        String listHash = null;
        ResourcePeer peer = this.createPeer(intent);
        if (ACTION_UPDATE.equals(intent.getAction())) {
            // intent is related to a new manifest
            listHash = intent.getStringExtra(EXTRA_HASH);
            String oldHash = peer.getResourceHash();
            // Update mode is used when the hashes differ. A null new hash also counts as a change
            // when a hash was stored before. With both null, only verification runs.
            mode = ((listHash == null) ? (oldHash != null) : !listHash.equalsIgnoreCase(oldHash)) ? MODE_UPDATE : MODE_VERIFY;
        } else if (ACTION_VERIFY.equals(intent.getAction())) {
            // mode is related to the resources
            mode = MODE_VERIFY;
        } else {
            // the action is not registered to this receiver. Ignore this
            // intent and exit.
            return;
        }
        sState = STATE_WORKING;

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        try {
            // fetch a list of all available resources. Download the resources first, if requested
            List<Resource> resources;
            if (mode == MODE_VERIFY) {
                // verifies the stored resources and downloads them, if necessary
                resources = peer.queryAll(null, true, null);
            } else if (mode == MODE_UPDATE) {
                // Update or create resources and expunge unused resources.
                if (listHash == null) {
                    // A null manifest hash means there are no resources. The stored list is
                    // cleared and every file is removed below.
                    resources = Collections.emptyList();
                } else {
                    // list hash missmatch with saved hash -> Request, update and delete other entries
                    ResourceListResponse response = new ResourceListRequest(this).execute();
                    listHash = response.getHash();
                    resources = response.getResources();
                }
                // first update the stored hash
                peer.setResourceHash(listHash);
                // then update the resources
                List<Resource> changedResources = peer.queryAll(resources, true, null);
                // and now store the new resources
                peer.replaceList(resources);
                // now delete all old files
                ResourcePeer updatedResourcesPeer =
                        new ResourcePeer(this,
                                DatabaseProvider.getInstance(getApplicationContext()), null);
                List<Resource> allResources = updatedResourcesPeer.queryAll(null, true, null);
                deleteOldFiles(allResources);
                // notify device about modified resources
                for (Resource resource : changedResources) {
                    notifyChanged(resource, null, null);
                }
            } else {
                // there is no other mode implemented.
                throw new IllegalStateException("mode == " + mode);
            }

            // now verify all files
            boolean result = true;
            for (Resource resource : resources) {
                // verifyResource is called first so every resource is still processed after an
                // earlier failure.
                result = verifyResource(resource) && result;
            }
            // The service becomes idle before broadcasting, so listeners reacting to
            // ACTION_FINISHED already see isWorking() as false.
            sState = STATE_IDLE;
            if (!result) {
                // Success is not sent here through sendResult, only as RESULT_SUCCESS in the
                // broadcast.
                sendResult(intent, RESULT_ERROR, new Bundle());
            }
            Intent messageIntent = new Intent(ACTION_FINISHED);
            messageIntent.putExtra(RESULT_SUCCESS, result);
            manager.sendBroadcast(messageIntent);
        } catch (Exception e) {
            sState = STATE_IDLE;
            Bundle resultData = new Bundle();
            resultData.putSerializable(EXCEPTION, e);
            sendResult(intent, RESULT_ERROR, resultData);
            Intent messageIntent = new Intent(ACTION_FINISHED);
            messageIntent.putExtra(RESULT_SUCCESS, false);
            messageIntent.putExtra("exception", e);
            manager.sendBroadcast(messageIntent);
        } finally {
            // the receiver has to be notified even if there will be an error.
            if (sState != STATE_IDLE) {
                sState = STATE_IDLE;
                sendResult(intent, RESULT_ERROR, new Bundle());
                Intent messageIntent = new Intent(ACTION_FINISHED);
                messageIntent.putExtra(RESULT_SUCCESS, false);
                manager.sendBroadcast(messageIntent);
            }
        }
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        sendResult(this.getReceiver(intent), RESULT_OK,
                this.getServiceResultBundle());
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

}
