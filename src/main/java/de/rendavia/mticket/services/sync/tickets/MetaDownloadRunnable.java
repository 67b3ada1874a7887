/*
 * Downloads the meta information, without details, for one batch of ticket ids or barcodes and
 * reports the outcome. run() builds a request for the batch and executes it. Any failure changes
 * the result code to RESULT_META_DOWNLOAD_FAILED and attaches the HTTP status or the exception.
 * Whenever a receiver is set, the batch and the result code are then sent to it. The shared latch
 * is counted down on every path, so a caller waiting for all batches is always released.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ticket.TicketRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A runnable for downloading the ticket meta information.
 * 
 */
public class MetaDownloadRunnable implements Runnable
{
  /**
   * The context.
   */
  private final Context mContext;

  /**
   * The result receiver (can be null).
   */
  private final ResultReceiver mReceiver;

  /**
   * The countdown latch.
   */
  private final CountDownLatch mLatch;

  /**
   * A list of ticket ids or barcodes.
   */
  private final List<String> mTicketList;

  /**
   * Create a new instance.
   * 
   * @param context
   *          The context.
   * @param receiver
   *          The result receiver (can be null).
   * @param latch
   *          The countdown latch.
   * @param list
   *          A list of ticket ids or barcodes.
   */
  public MetaDownloadRunnable(final Context context,
      final ResultReceiver receiver, final CountDownLatch latch,
      final List<String> list)
  {
    mContext = context;
    mReceiver = receiver;
    mLatch = latch;
    mTicketList = list;
  }

  @Override
  public void run() {
    final TicketRequestBody requestBody = new TicketRequestBody();
    // Details are switched off here, so only meta information is requested; template downloads in
    // TicketDownloadService pass true instead.
    requestBody.setLoadDetails(mContext, false);
    requestBody.addTicketIds(mTicketList);

    final BaseHttpRequest request = TicketRequest.create(mContext, requestBody);
    final Bundle data = new Bundle();
    // Stays RESULT_META_DOWNLOAD_FINISHED unless one of the catch blocks below replaces it.
    int resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FINISHED;

    try {
      request.execute();
    } catch (final HttpResponseStatusException e) {
      resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
      final HttpResponseStatus status = e.getHttpResponseStatus();
      if (mReceiver != null) {
        // A new ArrayList is needed because Bundle only stores ArrayList, and the receiver then
        // gets its own copy of the batch.
        data.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST,
            new ArrayList<>(mTicketList));
        // The exception may carry no status; in that case the bundle holds only the ticket list.
        if (status != null) {
          data.putParcelable(BaseHttpService.HTTP_RESPONSE_STATUS, status);
        }
      }
    } catch (final InvalidSignatureException
        | IOException | AuthRequiredException e) {
      resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
      if (mReceiver != null) {
        data.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST,
            new ArrayList<>(mTicketList));
        data.putSerializable(BaseHttpService.EXCEPTION, e);
      }
    } finally {
      if (mReceiver != null) {
        // Putting the list again under the same key covers the success path, where no catch block
        // ran; on failure it just replaces the equal copy.
        data.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST,
            new ArrayList<>(mTicketList));
        mReceiver.send(resultCode, data);
      }
      // Counted down in finally so that the await in TicketSyncService.downloadMetadata returns
      // even if the request fails.
      mLatch.countDown();
    }
  }
}
