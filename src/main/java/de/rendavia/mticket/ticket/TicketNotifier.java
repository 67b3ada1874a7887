/*
 * Shows a ticket as a system notification whose expanded view is the ticket's Aztec barcode image,
 * and keeps the last shown ticket so the notification can be refreshed. A ticket can arrive in two
 * ways: sendNotification with meta only loads the full ticket from the database in the background,
 * and onTicketLoaded then passes meta and template to the two-argument sendNotification, which
 * builds and posts the notification. While a beacon ticket inspection runs, each progress callback
 * stores the scan result and re-posts the last ticket, recoloring the black barcode pixels with a
 * color mapped from the beacon's major value. The singleton shares mLastTicketMeta,
 * mLastTicketTemplate and mBeaconScanResult across these paths.
 */
package de.rendavia.mticket.ticket;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconColorMapper;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

public class TicketNotifier implements BeaconTicketInspectionListener, TicketDbCallback {

    private static final String TAG = "TicketNotifier";

    private static TicketNotifier sInstance;
    private WeakReference<Context> mContext;
    private NotificationManagerCompat mNotificationManager;

    private BaseTicketMeta mLastTicketMeta;
    private BaseTicketTemplate mLastTicketTemplate;

    private BeaconScanResult mBeaconScanResult;

    /**
     * Keeps only the application context, weakly referenced. The beacon listener is registered
     * once, here, and only on Lollipop or later when the backend offers beacon inspection and
     * coarse location is already granted; otherwise this instance never receives inspection
     * callbacks.
     */
    private TicketNotifier(Context context) {
        mContext = new WeakReference<>(context.getApplicationContext());
        mNotificationManager = NotificationManagerCompat.from(mContext.get());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection() && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                BeaconTicketInspection.getInstance().addTicketInspectionListener(context, this);
            }
        }
    }

    /**
     * Returns the Base64 image stored under "aztec_barcode", or an empty string when the template
     * has no content or no such image.
     */
    private String getAztecBarcode(BaseTicketTemplate ticketTemplate) {
        if (isAztecBarcodeImageAvailable(ticketTemplate)) {
            return ticketTemplate.getContent().getImages().get("aztec_barcode");
        }

        return "";
    }

    /**
     * Lazily creates the single instance; only the first caller's context is used, and later
     * arguments are ignored.
     */
    public static TicketNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TicketNotifier(context);
        }

        return sInstance;
    }

    /**
     * Derives a stable id from the purchase id: 305 plus the sum of its character codes, so "AB"
     * gives 305 + 65 + 66 = 436 and an empty id gives 305. Reusing the same id makes a re-post
     * replace the existing notification for that ticket.
     */
    private int getNofitifationId(BaseTicketMeta ticketMeta) {
        String purchaseId = ticketMeta.getPurchaseId();
        char[] purchaseIdChars = purchaseId.toCharArray();
        int nofitifationId = 305;
        for (int i = 0; i < purchaseIdChars.length; i++) {
            nofitifationId += purchaseIdChars[i];
        }

        LogCat.v(TAG, "getNofitifationId()" + nofitifationId);

        return nofitifationId;
    }

    /**
     * Decodes the barcode into a bitmap, tints it when an inspection is in progress, and builds a
     * notification that opens TickeosTicketActivity for this purchase id.
     */
    private Notification getNotification(BaseTicketMeta ticketMeta, BaseTicketTemplate ticketTemplate) {
        String aztecBarcodeEncoded = getAztecBarcode(ticketTemplate);
        Drawable aztecBarcodeDrawable = EosViewUtils.convertBase64ToDrawable(mContext.get(), aztecBarcodeEncoded);
        Bitmap aztecBarcodeBitmap = GraphicUtils.convertDrawableToBitmap(aztecBarcodeDrawable);

        // A mapped color of 0 means no color is known for this major value, so the barcode keeps
        // its original black.
        if (mBeaconScanResult != null) {
            int newColor = BeaconColorMapper.getColor(mBeaconScanResult.getMajor());
            if (newColor != 0) {
                aztecBarcodeBitmap = GraphicUtils.replaceColor(aztecBarcodeBitmap, Color.BLACK, newColor);
            }
        }

        int notificationId = getNofitifationId(ticketMeta);

        Intent resultIntent = new Intent(mContext.get(), TickeosTicketActivity.class);
        resultIntent.putExtra(TickeosTicketActivity.TICKET_ID, ticketMeta.getPurchaseId());
        // The request code equals the notification id so that each ticket keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the TICKET_ID extra when the same code is
        // reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.get(), notificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The collapsed view shows the title and validity text; expanding it shows the barcode
        // bitmap with the same texts as title and summary.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(aztecBarcodeBitmap)
                .setBigContentTitle(ticketMeta.getTitle())
                .setSummaryText(ticketMeta.getValidDatetimeString());

        Notification notification = new NotificationCompat
                .Builder(mContext.get())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(ticketMeta.getTitle())
                .setContentText(ticketMeta.getValidDatetimeString())
                .setContentIntent(pendingIntent)
                .setStyle(bigPictureStyle)
                .build();

        // We keep track of this final notification for further updates.
        mLastTicketMeta = ticketMeta;
        mLastTicketTemplate = ticketTemplate;

        return notification;
    }

    private boolean isAztecBarcodeImageAvailable(BaseTicketTemplate ticketTemplate) {
        return ticketTemplate.getContent() != null && ticketTemplate.getContent().getImages().containsKey("aztec_barcode");
    }

    /**
     * Hands this notifier to the task as its TicketDbCallback, so the loaded ticket comes back
     * through onTicketLoaded rather than being returned here.
     */
    private void loadTicketFromDb(@NonNull String ticketId) {
        new TicketDbTask(this, mContext.get().getApplicationContext(), ticketId).execute();
    }

    /**
     * Re-posts the remembered ticket under its own id, which replaces the shown notification;
     * getNotification reads the current mBeaconScanResult, so the barcode color follows the latest
     * scan. Nothing happens before a notification was first sent or once the remembered ticket is
     * no longer valid.
     */
    private void updateLastNotification() {
        if (!BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
            return;
        }

        if (mLastTicketMeta != null && mLastTicketTemplate != null && mLastTicketMeta.isValid()) {
            mNotificationManager.notify(getNofitifationId(mLastTicketMeta), getNotification(mLastTicketMeta, mLastTicketTemplate));
        }
    }

    @Override
    public void onTicketInspectionFinished() {
        // Only clears the scan result; the notification already shown is not re-posted, so it
        // keeps its tinted barcode until another ticket or update is posted.
        mBeaconScanResult = null;
    }

    @Override
    public void onTicketInspectionInProgress(BeaconScanResult beaconScanResult) {
        // The result has to be stored before the update, because getNotification takes the tint
        // color from this field.
        mBeaconScanResult = beaconScanResult;
        updateLastNotification();
    }

    @Override
    public void onTicketLoaded(BaseTicket ticket) {
        if (ticket == null) {
            return;
        }

        sendNotification(ticket.getMetaObject(), ticket.getTemplateObject());
    }

    /**
     * Asynchronous path: only the purchase id is used here; the actual post happens after the
     * database load finishes.
     */
    public void sendNotification(BaseTicketMeta ticketMeta) {
        if (!BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
            return;
        }

        if (ticketMeta == null) {
            return;
        }

        loadTicketFromDb(ticketMeta.getPurchaseId());
    }

    /**
     * Synchronous path: a template without an Aztec barcode image posts nothing and leaves the
     * remembered ticket unchanged.
     */
    public void sendNotification(BaseTicketMeta ticketMeta, BaseTicketTemplate ticketTemplate) {
        if (!BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
            return;
        }

        if (ticketMeta == null || ticketTemplate == null) {
            return;
        }

        if (isAztecBarcodeImageAvailable(ticketTemplate)) {
            mNotificationManager.notify(getNofitifationId(ticketMeta), getNotification(ticketMeta, ticketTemplate));
        }
    }

}
