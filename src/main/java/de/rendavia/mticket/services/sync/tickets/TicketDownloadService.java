/*
 * Downloads ticket templates in the background and cleans up expired ones. For each job it loads
 * every stored ticket meta, then deletes expired templates and, when the backend has secure
 * ticketing, their aztec content. It then picks the tickets to fetch, either all eligible ones or
 * only the requested purchase ids, and runs one TicketTemplateTask per ticket on a fixed thread
 * pool. Every task reports RESULT_PROGRESS and then RESULT_OK or RESULT_ERROR, and counts down the
 * shared latch. When the latch reaches zero or the wait is interrupted,
 * RESULT_ALL_TICKETS_FINISHED is sent. A logout cancels pending tasks and downloads the anonymous
 * ones again.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketIdentifier;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.ticket.TicketRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.log.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that handles the downloading of ticket templates.
 * 
 */
public class TicketDownloadService extends BaseHttpService implements
    TickeosLibraryLoginEventListener
{

  public static final String TAG = "TicketDownloadService";

  public static final String TICKET_ID = "ticket_id";

  private static final String TICKET_IDS_TO_DOWNLOAD = "ticket_ids_to_download";

  /**
   * The status code sent when all ticket template downloads are done.
   */
  public static final int RESULT_ALL_TICKETS_FINISHED = 2;

  private static final int JOB_ID = 1111;

  private static long sTimestampStart;

  /**
   * Replaced on every downloadTicketTemplates call, with its count set to the number of tasks
   * submitted in that call.
   */
  protected CountDownLatch mLatch;

  /**
   * Kept so that onUserLoggedOut can call shutdownNow on the pool that is currently running.
   */
  private ExecutorService mExecutorService;
  protected TicketMetaPeer mMetaPeer;
  /**
   * The intent of the current job; onUserLoggedOut uses it to send results for the tickets it
   * downloads again.
   */
  private Intent mIntent;
  /**
   * The most recently enqueued intent; stop() uses it, and does nothing if start never succeeded.
   */
  private static Intent sIntent;

  /**
   * A simple runnable that downloads a ticket template for a given ticket
   * identifier.
   * 
   */
  private class TicketTemplateTask implements Runnable
  {
    private TicketIdentifier mTicketIdentifier;
    private Intent mIntent;
    /**
     * Captures the latch that exists when the task is built, so the task still counts down its own
     * batch after a later call replaces mLatch.
     */
    private final CountDownLatch mTaskLatch = mLatch;

    public TicketTemplateTask(final TicketIdentifier ticketIdentifier,
        Intent intent)
    {
      super();
      Objects.requireNonNull(ticketIdentifier, "ticketIdentifier == null");
      mTicketIdentifier = ticketIdentifier;
      mIntent = intent;
    }

    public TicketIdentifier getTicketIdentifier()
    {
      return mTicketIdentifier;
    }

    @Override
    public void run() {
      final Bundle data = getServiceResultBundle();
      data.putString(TICKET_ID, mTicketIdentifier.getTicketId());

      try {
        final TicketRequestBody requestBody = new TicketRequestBody();
        // Anonymous tickets are sent as the full identifier; all others are sent by ticket id
        // only.
        if (mTicketIdentifier.isAnonymous()) {
          requestBody.addTicket(mTicketIdentifier);
        } else {
          requestBody.addTicket(mTicketIdentifier.getTicketId());
        }
        requestBody.setLoadDetails(getApplicationContext(), true);

        BaseHttpRequest request = TicketRequest.create(
            getApplicationContext(), requestBody);

        // RESULT_PROGRESS marks the start of this ticket's download, before the request runs.
        sendResult(mIntent, RESULT_PROGRESS, data);
        List<BaseTicket> list = (List<BaseTicket>) request.execute();
        boolean found = false;
        // Example: for requested id "A", a response of tickets with purchase ids "B" and "A" gives
        // found = true and RESULT_OK, while a response of only "B" gives RESULT_ERROR.
        for (BaseTicket ticket : list) {
          // The download only counts as successful if the response holds a ticket whose purchase
          // id equals the requested ticket id; an empty response reports RESULT_ERROR.
          if (mTicketIdentifier.getTicketId().equals(ticket.getPurchaseId())) {
            found = true;
            break;
          }
        }

        if (!found) {
          sendResult(mIntent, RESULT_ERROR, data);
        } else {
          sendResult(mIntent, RESULT_OK, data);
        }

      } catch (final Exception e) {
        LogCat.e(TAG,
            "Downloading TicketTemplate FAILED for TicketIdentifier "
                + mTicketIdentifier + ". ExceptionMsg: " + e.getMessage());
        LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
        data.putSerializable(EXCEPTION, e);

        sendResult(mIntent, RESULT_ERROR, data);
      } finally {
        // Runs on every path, so each of the tasks counted in the latch releases exactly one
        // count.
        mTaskLatch.countDown();
      }
    }

    @Override
    public String toString() {
      return "TicketTemplateTask{" + "mTicketIdentifier=" + mTicketIdentifier
          + '}';
    }
  }

  public static boolean isRunning(final @NonNull Context context) {
    return BaseHttpService.isRunning(context, TAG);
  }

  public static boolean start(final Context context,
      final ResultReceiver receiver) {
    return start(context, receiver, null);
  }

  public static boolean start(final Context context,
      final ResultReceiver receiver, List<String> ticketIdsToDownload)
  {
    // Returns false without enqueuing anything when there is no context or a job is already
    // running.
    if (context == null || isRunning(context)) {
      return false;
    }
    sTimestampStart = System.currentTimeMillis();

    sIntent = new Intent(context, TicketDownloadService.class);
    sIntent.putExtra(RESULT_RECEIVER, receiver);
    // An empty list is treated like no list: the extra is left out, and handleIntent then
    // downloads every eligible ticket.
    if (ticketIdsToDownload != null && !ticketIdsToDownload.isEmpty()) {
      sIntent.putStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD, new ArrayList<>(
          ticketIdsToDownload));
    }
    JobIntentService.enqueueWork(context, TicketDownloadService.class, JOB_ID,
        sIntent);
    return true;
  }

  public static void stop(final Context context) {
    if (sIntent != null) {
      context.stopService(sIntent);
    }
  }

  protected void deleteAztecContent(final List<BaseTicketMeta> tickets) {
    if (tickets == null) {
      return;
    }

    // Aztec content is deleted by purchase id, one meta at a time; a null list does nothing.
    final TicketPeer peer = new TicketPeer(mDatabaseProvider);
    for (final BaseTicketMeta ticketMeta : tickets) {
      peer.deleteAztecContent(ticketMeta.getPurchaseId());
    }
  }

  protected void downloadTicketTemplates(final List<TicketIdentifier> ticketsToDownload,
      Intent intent)
  {
    // With an empty list the count is zero, so await returns at once and
    // RESULT_ALL_TICKETS_FINISHED is still sent.
    mLatch = new CountDownLatch(ticketsToDownload.size());
    final ExecutorService executorService = Executors.newFixedThreadPool(DeviceUtils
        .getMaxThreadPoolSize(this));
    mExecutorService = executorService;

    for (final TicketIdentifier ticket : ticketsToDownload) {
      executorService.execute(new TicketTemplateTask(ticket, intent));
    }

    try {
      // Blocks the job thread until every task has counted down, or until logout counts down the
      // tasks that never started.
      mLatch.await();

      if (!ticketsToDownload.isEmpty()) {
        // force upload of logs to server if there were any
        // new tickets
        LogService.start(getApplicationContext());
      }
    } catch (final InterruptedException ignored) {

    } finally {
      // shutdown() only stops new submissions; tasks already queued still run to the end.
      executorService.shutdown();
      sendResult(intent, RESULT_ALL_TICKETS_FINISHED, getServiceResultBundle());
    }
  }

  /**
   * @param allTicketMetas may be {@code null}
   * @return expired {@link BaseTicketMeta}s with templates
   */
  protected List<BaseTicketMeta> getExpiredTicketTemplates(final List<BaseTicketMeta> allTicketMetas) {
    final List<BaseTicketMeta> expiredTemplateMetas = new ArrayList<>();
    if (allTicketMetas != null) {
      for (final BaseTicketMeta allTicketMeta : allTicketMetas) {
        // Only metas that have a template and whose template is expired are returned for deletion;
        // expired metas without a template are left out.
        if (allTicketMeta.hasTemplate() && allTicketMeta.isTemplateExpired()) {
          expiredTemplateMetas.add(allTicketMeta);
        }
      }
    }
    return expiredTemplateMetas;
  }

  @Override
  protected void handleIntent(Intent intent) {
    mIntent = intent;

    ServiceUtils.initStoredTime(this);

    final List<BaseTicketMeta> allTicketMetas = mMetaPeer.getAllTickets();

    // delete all expired ticket templates
    final List<BaseTicketMeta> expiredTickets = getExpiredTicketTemplates(allTicketMetas);
    TicketStorageHelper.deleteTemplates(this, expiredTickets);

    // Aztec content is removed only for the same expired-template metas whose templates were just
    // deleted.
    if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
      // delete aztec content of all expired tickets
      deleteAztecContent(expiredTickets);
    }

    final List<TicketIdentifier> ticketsToDownload;
    // The extra exists only when start received a non-empty id list, so this picks between the
    // filtered and the full selection.
    if (intent.hasExtra(TICKET_IDS_TO_DOWNLOAD)) {
      ticketsToDownload = getTicketsToDownload(allTicketMetas,
          intent.getStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD));
    } else {
      ticketsToDownload = getTicketsToDownload(allTicketMetas);
    }

    downloadTicketTemplates(ticketsToDownload, intent);
  }

  /**
   * @param allTicketMetas
   *          may be {@code null}.
   * @return a List of ticket identifiers that can be used to download ticket
   *         templates from the server. Each of the listed ticket meta data
   *         belongs to the configured device.
   */
  protected List<TicketIdentifier> getTicketsToDownload(final List<BaseTicketMeta> allTicketMetas) {
    final List<TicketIdentifier> ticketsToDownload = new ArrayList<>();
    if (allTicketMetas != null) {
      for (final BaseTicketMeta ticketMeta : allTicketMetas) {
        // A ticket is picked only if it belongs to this device, has no template yet, and its
        // template is not expired; a ticket that already has a template is never downloaded here
        // again.
        if (ticketMeta.isTicketForThisDevice(this) &&
            !ticketMeta.hasTemplate() &&
            !ticketMeta.isTemplateExpired())
        {
          ticketsToDownload.add(ticketMeta.getTicketIdentifier());
        }
      }
    }

    return ticketsToDownload;
  }

  /**
   * @param allTicketMetas may be {@code null}
   * @param ticketIdsToDownload
   * @return a List of ticket identifiers that can be used to download ticket
   * templates from the server. Each of the listed ticket meta data
   * belongs to the configured device and added in the ticketIdsToDownload (List of
   * ticket meta data identifier strings).
   */
  private List<TicketIdentifier> getTicketsToDownload(final List<BaseTicketMeta> allTicketMetas,
                                                      final List<String> ticketIdsToDownload)
  {
    final List<TicketIdentifier> ticketsToDownload = new ArrayList<>();
    if (allTicketMetas != null) {
      for (final BaseTicketMeta allTicketMeta : allTicketMetas) {
        // Unlike the unfiltered overload, this one does not check hasTemplate, so a listed
        // purchase id for this device is downloaded again even if its template already exists.
        if (allTicketMeta.isTicketForThisDevice(this)
            && ticketIdsToDownload.contains(allTicketMeta.getPurchaseId())
            && !allTicketMeta.isTemplateExpired()) {
          ticketsToDownload.add(allTicketMeta.getTicketIdentifier());
        }
      }
    }

    return ticketsToDownload;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Registered here and removed in onDestroy, so logout events reach only a live service.
    TickeosLibrary.addLoginEventListener(this);
    mMetaPeer = new TicketMetaPeer(mDatabaseProvider);
  }

  @Override
  public void onDestroy() {
    TickeosLibrary.removeLoginEventListener(this);
    super.onDestroy();
  }

  @Override
  public void onUserLoggedIn() {
    // NOP
  }

  @Override
  public void onUserLoggedOut() {
    // Null until the first downloadTicketTemplates call, in which case a logout does nothing.
    if (mExecutorService != null) {
      // shutdownNow interrupts running tasks and returns the queued ones that never started.
      final List<Runnable> notExecutedTasks = mExecutorService
          .shutdownNow();
      final ArrayList<TicketIdentifier> ticketIdentifiers = new ArrayList<>();
      for (final Runnable task : notExecutedTasks) {
        if (task instanceof TicketTemplateTask) {
          final TicketTemplateTask ticketTemplateTask = (TicketTemplateTask) task;
          // Tasks that never started would never count down, so their counts are released here to
          // let the await in downloadTicketTemplates return.
          ticketTemplateTask.mTaskLatch.countDown();
          // Only anonymous tickets are kept for another attempt; the others are dropped.
          if (ticketTemplateTask.getTicketIdentifier().isAnonymous()) {
            ticketIdentifiers.add(ticketTemplateTask.getTicketIdentifier());
          }
        }
      }
      if (!ticketIdentifiers.isEmpty()) {
        // Starts a new pool and latch with the job's intent and blocks the calling thread until
        // these tasks finish.
        downloadTicketTemplates(ticketIdentifiers, mIntent);
      }
    }
  }

  @Override
  protected void sendSuccessResult(Intent intent) {
    // Sends RESULT_OK with only the base result bundle to the receiver taken from the intent.
    sendResult(
        getReceiver(intent),
        RESULT_OK,
        getServiceResultBundle());
  }

  @Override
  protected String getServiceName() {
    // The same TAG is used by isRunning, so the running check matches this service.
    return TAG;
  }
}
