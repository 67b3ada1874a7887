package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticketlist.SyncRequestBody;
import de.rendavia.mticket.model.ticketlist.SyncResponse;
import de.rendavia.mticket.peer.credit.CreditPeer;
import de.rendavia.mticket.peer.resource.ResourcePeer;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.resource.ResourceRequest;
import de.rendavia.mticket.request.ticket.SyncRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.resources.FileUtils;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that gets a list of all existing tickets from the server. Local
 * tickets that are missing from the server list are deleted, and the meta
 * information of server tickets that are not stored locally is downloaded.
 * 
 */
public class TicketSyncService extends
    SyncService<SyncRequest>
{

  public static final String TAG = "TicketSyncService";

  public static final String KEY_META_COUNT = TAG + "meta_count";

  public static final String KEY_META_TICKET_LIST = TAG + "meta_ticket_list";

  public static final String CHANGED = "changed";

  public static final int RESULT_META_STARTED = 2;

  public static final int RESULT_META_DOWNLOAD_FINISHED = 3;

  public static final int RESULT_META_DOWNLOAD_FAILED = 4;

  public static final int RESULT_META_STOPPED = 5;

  private static final int JOB_ID = 4444;

  /**
   * The interval in milliseconds at which the service should or should not
   * execute.
   */
  public static final long CACHE_TIME_MS = 1000 * 60 * 15;

  private static final int TICKETS_PER_REQUEST = 10;

  private static final int NUMBER_OF_THREADS = 1;

  private static final int RETRY_COUNT = 3;

  private static final String COLOR_FILE_NAME = "ticket_template_colors";

  private static Intent sIntent;

  private boolean mChanged;

  /**
   * A boolean to indicate that the result of the service is not necessary
   */
  private static boolean mIgnoreResult;

  /**
   * Create a new instance.
   */
  public TicketSyncService() {
    super(MobileShopPrefKey.LAST_TICKET_SYNC);
  }

  public static boolean isRunning(final @NonNull Context context) {
    return BaseHttpService.isRunning(context, TicketSyncService.class.getName());
  }

  /**
   * Check if the service should run and if so, start it with a result
   * receiver.
   * 
   * @param context
   *          The context.
   * @param receiver
   *          The result receiver.
   * @param force
   *          Force the execution (skips the interval check).
   * @return boolean Indicates if the service was started (true) or not (false).
   */
  public static boolean start(final Context context,
      final ResultReceiver receiver, final boolean force)
  {
    // Check if the locale has changed and if so, clear the database
    ServiceUtils.clearDataIfNecessary(
        context,
        ResourceUtils.getAppLanguageISO(context.getResources()).toString());

    // Check the cache when forcing is disabled
    boolean run;
    if (!force) {
      final long now = SystemClock.uptimeMillis();
      final long last = ServiceUtils.getLastTicketSyncDate(context);
      // Runs when the stored time lies in the future, is negative, or is more than 15 minutes
      // (900000 ms) old; uptime restarts at boot, so a stored value above now points to a reboot.
      run = last > now || last < 0 || now > last + CACHE_TIME_MS;
    } else {
      run = true;
    }

    // Start the service when forced or the cache interval has expired and
    // the service is not already running
    if (run && !isRunning(context)) {
      sIntent = new Intent(context, TicketSyncService.class);
      sIntent.putExtra(RESULT_RECEIVER, receiver);
      JobIntentService.enqueueWork(context, TicketSyncService.class, JOB_ID,
          sIntent);
      // Reset here so a result ignored after an earlier stop does not suppress this new run.
      mIgnoreResult = false;
      return true;
    }
    return false;
  }

  /**
   * Stops the {@link de.rendavia.mticket.services.sync.SyncService}
   * if it was started. Also sets the mIgnoreResult to true, which is useful when
   * the library is interrupted while running (prevents sending current results
   * to the app).
   * 
   * @param context calling context
   * @return {@link de.rendavia.mticket.services.sync.SyncService} was
   * stopped or not
   */
  public static boolean stop(final Context context) {
    if (sIntent != null) {
      // Set before stopping so a handleIntent already running discards its sync response instead
      // of reporting it.
      mIgnoreResult = true;
      return context.stopService(sIntent);
    }
    return false;
  }

  /**
   * Check if the result of the {@link de.rendavia.mticket.services.sync.SyncService}
   * should be processed or not. This method will always return false, unless a {@link de.rendavia
   * .mticket.services.sync.SyncService} has been explicitly stopped by
   * calling {@link #stop(Context)}
   *
   * @return true to ignore the result of the {@link de.rendavia.mticket.services.sync.SyncService}
   */
  public static boolean isResultIgnored() {
    return mIgnoreResult;
  }

  /**
   * Delete the stored tickets that are missing from the server list and
   * return the number of tickets that got deleted.
   * 
   * @param uidListFromServer
   *          List of ticket ids from the server.
   * @param uidBatchList
   *          List of stored ticket ids.
   * @return int The number of deleted tickets.
   */
  private int deleteTickets(final List<String> uidListFromServer,
      final List<String> uidBatchList) {
    final List<String> deleteUidList = new ArrayList<>(uidBatchList);
    // Ids stored locally but absent from the server list are left; with an empty local list
    // nothing is deleted and the database is not opened.
    deleteUidList.removeAll(uidListFromServer);
    int deleteCount = 0;

    if (!deleteUidList.isEmpty()) {
      TicketPeer ticketPeer = new TicketPeer(DatabaseProvider.getInstance(this
          .getApplicationContext()));
      deleteCount = ticketPeer.deleteTickets(deleteUidList);
    }

    return deleteCount;
  }

  /**
   * Download a file from the server and store it locally. If the related hash
   * doesn't match the hash of the resource then the method will perform a
   * retry.
   * 
   * @param resource
   *          Resource to download
   * @param targetFile
   *          must not be {@code null}
   * @return true if the file was downloaded or false if no attempt delivered
   *         a matching hash
   * @throws IOException
   * @throws InvalidSignatureException
   */
  private boolean downloadFile(final Resource resource,
      final File targetFile, int retryCount) throws AuthRequiredException,
      HttpResponseStatusException, InvalidSignatureException, IOException {
    // At most retryCount requests are made; a non-positive count returns false without any
    // request.
    while (retryCount > 0) {
      final ResourceRequest request;
      request = ResourceRequest.create(this, resource, targetFile);
      request.execute();
      if (resource.getHash().equalsIgnoreCase(request.getHash())) {
        return true;
      }
      // A file whose hash does not match is removed so no mismatched content stays on disk between
      // attempts.
      targetFile.delete();
      retryCount--;
    }

    return false;
  }

  /**
   * Download the meta information in mutiple chunks. The number of threads and
   * number of ticket represented by one chunks are defined by the constants
   * <code>NUMBER_OF_THREADS</code> and <code>TICKETS_PER_REQUEST</code>.
   *
   * @param resultReceiver The receiver for the result of the different tasks.
   * @param ticketListFromServer A complete list of ticket or barcode IDs from the server.
   * @param ticketsInDb A list of stored ticked or barcode IDs.
   * @return Returns the total number of tickets for which the meta information
   *         are being downloaded.
   */
  private int downloadMetadata(final ResultReceiver resultReceiver,
      final List<String> ticketListFromServer, List<String> ticketsInDb) {
    final List<String> ticketList = new ArrayList<>(ticketListFromServer);
    // Only ids on the server list but not yet stored are fetched, and the returned count is this
    // difference, which may be zero.
    ticketList.removeAll(ticketsInDb);
    if (!ticketList.isEmpty()) {
      final Bundle data = getServiceResultBundle();
      data.putInt(KEY_META_COUNT, ticketList.size());

      // Send the start notification
      sendResult(resultReceiver, RESULT_META_STARTED, data);

      // Divide the list into chunks and create an executer service with a fixed
      // thread pool size
      final List<List<String>> chunks = ListUtils.chopList(ticketList,
          TICKETS_PER_REQUEST);
      // One latch count per chunk, since each MetaDownloadRunnable counts down once; for example
      // 25 new ids with 10 per request give 3 chunks.
      final CountDownLatch latch = new CountDownLatch(chunks.size());
      final ExecutorService executor = Executors
          .newFixedThreadPool(NUMBER_OF_THREADS);

      // Create and execute a MetaDownloadRunnable for each chunk
      for (List<String> chunk : chunks) {
        executor.execute(new MetaDownloadRunnable(this, resultReceiver,
            latch, chunk));
      }
      executor.shutdown();

      try {
        latch.await();
      } catch (InterruptedException e) {
        LogCat.e(TAG, "downloadMetadata() " + e.getClass().getSimpleName() +
                ": " + e.getMessage());
      } finally {
        // Always send the stopped signal to prevent missing completed signals
        sendResult(resultReceiver, RESULT_META_STOPPED, getServiceResultBundle());
      }
    }
    return ticketList.size();
  }

  public static File getTicketTemplateColorFile(final Context context) {
    return new File(context.getFilesDir() + File.separator + ResourcePeer.PATH_PREFIX + File.separator
        + COLOR_FILE_NAME);
  }

  @Override
  protected void handleIntent(Intent intent) throws AuthRequiredException,
          HttpResponseStatusException, InvalidSignatureException, IOException {
    ServiceUtils.initStoredTime(this);

    mChanged = false;
    final TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(
            mDatabaseProvider);
    final List<BaseTicketMeta> ticketMetas = ticketMetaPeer
            .getAnonymousTickets();
    final SyncRequestBody requestBody = new SyncRequestBody(ticketMetas);

    mSyncRequest = SyncRequest.create(getApplicationContext(),
            requestBody);
    final SyncResponse response = mSyncRequest.execute();
    // When the service was stopped or the result is ignored, the response is dropped, and the
    // ignore flag is cleared for the next run.
    if (!isStopped() && !mIgnoreResult) {
      if (response == null) {
        // Result Object is NULL
        sendResult(intent, RESULT_ERROR, getServiceResultBundle());
        LogCat.e(TAG, "Returned SyncResponse object is null");
      } else {
        final CreditPeer creditPeer = new CreditPeer(getApplicationContext(), mDatabaseProvider,
                BackendManager.getActiveBackend().getKey());
        creditPeer.replaceList(response.getCredits());
        final List<String> ticketListFromServer = response.getTickets();
        final List<String> ticketList = ticketMetaPeer.getAllPurchaseIds();
        // Must receive the purchase ids read before the metadata download, since the same list is
        // later subtracted from the server list to find what to fetch.
        final int delCount = deleteTickets(ticketListFromServer, ticketList);
        verifyTicketTemplateColorsResource(response.getTicketTemplateColorsResource());

        final ResultReceiver resultReceiver = getReceiver(intent);
        final int downCount = downloadMetadata(resultReceiver,
                ticketListFromServer, ticketList);
        // A non-empty credit list also marks the sync as changed, even when no tickets were
        // deleted or added.
        if (delCount > 0 || downCount > 0 || !response.getCredits().isEmpty()) {
          mChanged = true;
        }
        super.handleIntent(intent);
      }
    } else {
      mIgnoreResult = false;
      super.handleIntent(intent);
    }

    if (BackendManager.getActiveBackend().hasFeaturePersonalTopseller()) {
      TicketStorageHelper.calculatePersonalTopSeller(getApplicationContext());
    }
  }

  private void verifyTicketTemplateColorsResource(final Resource resource) {
    final File targetFile = getTicketTemplateColorFile(this);

    // Delete the existing file if there is no colors file resource
    if (resource == null) {
      if (targetFile.exists()) {
        // No colour resource from the server means any stored colour file is outdated and is
        // removed.
        targetFile.delete();
      }
      return;
    }

    // Check if the file already exists
    if (!targetFile.exists()) {
      try {
        // Download failures are only logged so that a missing colour file does not abort the
        // ticket sync.
        downloadFile(resource, targetFile, RETRY_COUNT);
      } catch (Exception e) {
        LogCat.stackTrace(TAG, e);
      }
      return;
    }

    // Compare the hash of the file with the one from the server
    final String hash = FileUtils.getSha1(targetFile);
    // A file whose hash cannot be computed is treated as outdated and downloaded again.
    if (hash == null || !hash.equalsIgnoreCase(resource.getHash())) {
      try {
        downloadFile(resource, targetFile, RETRY_COUNT);
      } catch (Exception e) {
        LogCat.stackTrace(TAG, e);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void sendSuccessResult(Intent intent) {
    final Bundle data = getServiceResultBundle();
    data.putBoolean(CHANGED, mChanged);
    sendResult(getReceiver(intent), RESULT_OK, data);
  }

  @Override
  public boolean stopService(Intent name) {
    mSyncRequest.cancel();
    return super.stopService(name);
  }

  @Override
  protected String getServiceName() {
    return TAG;
  }
}
