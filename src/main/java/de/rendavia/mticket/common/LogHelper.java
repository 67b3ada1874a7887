/*
 * Builds LogMessage records for ticket events. Each record gets a fixed message code, a German
 * message text, key-value parameters and the device parameters added by addDeviceParams. The
 * create methods only build a message; nothing is stored until saveLogMessage hands it to
 * LogMessageDbTask, which writes it on a background thread.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogHelper
{
    /**
     * Message codes written into each LogMessage to tell the event kinds apart.
     */
    private static final String CODE_TICKET_CERTIFICATE_EXPIRED = "ticket_certificate_expired";
    private static final String CODE_TICKET_SIGNATURE_FAILURE = "ticket_signature_failure";
    private static final String CODE_TICKET_DOWNLOAD_CONFIRM = "ticket_download_confirm";
    private static final String CODE_TICKET_DISPLAY_FAILURE = "ticket_display_failure";
    /**
     * A 24-hour pattern with no zone field, so times are written in the formatter's default time
     * zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * private constructor to prevent object creation of this utility class
     */
    private LogHelper()
    {
    }

    public static LogMessage createTicketCertificateExpiredLog(X509Certificate certificate)
    {
        LogMessage logMessage = new LogMessage();
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the output independent of the device language. The certificate must be
        // non-null, since its subject and expiry date are read.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        logMessage.setMessageCode(CODE_TICKET_CERTIFICATE_EXPIRED);
        logMessage.setMessage("Zertifikat ist abgelaufen");
        logMessage.addParam(new KeyValueParam("certificate_identifier", certificate.getSubjectX500Principal().getName()));
        logMessage.addParam(new KeyValueParam("expired_date", formatter.format(certificate.getNotAfter())));
        logMessage.addDeviceParams();

        return logMessage;
    }

    public static LogMessage createTicketDownloadConfirmLog(BaseTicketTemplate ticketTemplate)
    {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessageCode(CODE_TICKET_DOWNLOAD_CONFIRM);
        // The purchase id appears both in the message text and as the ticket_id parameter. The
        // template must be non-null.
        logMessage.setMessage("Ticket " + ticketTemplate.getPurchaseId() + " wurde erfolgreich heruntergeladen.");
        logMessage.addParam(new KeyValueParam("ticket_id", ticketTemplate.getPurchaseId()));
        logMessage.addDeviceParams();

        return logMessage;
    }

    public static LogMessage createTicketSignatureFailure(String ticketId, X509Certificate certificate, String data, String signature)
    {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessageCode(CODE_TICKET_SIGNATURE_FAILURE);
        logMessage.setMessage("Signaturpr\u00fcfung ist fehlgeschlagen");
        logMessage.addParam(new KeyValueParam("ticket_id", ticketId));
        // A missing certificate is recorded as the string "null", so the certificate_identifier
        // key is present in every signature-failure log.
        if (certificate != null) {
            logMessage.addParam(new KeyValueParam("certificate_identifier", certificate.getSubjectX500Principal().getName()));
        } else {
            logMessage.addParam(new KeyValueParam("certificate_identifier", "null"));
        }
        logMessage.addParam(new KeyValueParam("data", data));
        logMessage.addParam(new KeyValueParam("signature", signature));
        logMessage.addDeviceParams();

        return logMessage;
    }

    public static LogMessage createTicketDisplayFailureLog(String ticketId, String message)
    {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessageCode(CODE_TICKET_DISPLAY_FAILURE);
        // The caller's text is stored unchanged as the message, whereas the other logs set fixed
        // text.
        logMessage.setMessage(message);
        // The ticket id is stored under the ticket_id key, which is the same key the other ticket
        // logs use.
        logMessage.addParam(new KeyValueParam("ticket_id", ticketId));
        logMessage.addDeviceParams();

        return logMessage;
    }

    public static void saveLogMessage(Context contextIn, LogMessage logMessage)
    {
        if (contextIn != null) {
            // The application context is passed so that the task does not hold on to an Activity.
            // A null context saves nothing. Each save is its own task, so every message is written.
            new LogMessageDbTask(contextIn.getApplicationContext(), logMessage).execute();
        }
    }
}
