/*
 * Coordinates ticket persistence across TicketPeer, TicketMetaPeer and personal top-seller
 * calculation through static methods only. storeTickets stamps each ticket and its meta with the
 * map key as purchase id and with the active backend key, then saves both. It writes a
 * download-confirm log only when the ticket, the meta and a template are all present and saved.
 * Delete paths clear the database first and then bring the meta rows or top sellers in line.
 * activateReturnTrip computes a validity window and hands the meta write to one shared AsyncTask.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.crypto.HashAlgorithms;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TicketStorageHelper {

    private static final String TAG = "TicketStorageHelper";

    /**
     * Holds the most recently started update task; it is shared by all callers so that a new
     * update cancels the one before it.
     */
    private static AsyncTask<?, ?, ?> mTicketMetaUpdateDBTask;

    private TicketStorageHelper() {
    }

    /**
     * A null map does nothing. An SQLiteException from either save is logged and the loop
     * continues, while any other RuntimeException is logged with the purchase id and rethrown,
     * which leaves the remaining entries unsaved.
     */
    public static void storeTickets(final Context context, final Map<String, BaseTicket> tickets) {
        if (tickets == null) {
            return;
        }

        SQLitePeer<BaseTicket> ticketPeer = new TicketPeer(DatabaseProvider.getInstance(context));
        SQLitePeer<BaseTicketMeta> ticketMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(context));
        // Read once, so every entry in this call gets the same backend key.
        String backendIdentifier = BackendManager.getActiveBackend().getKey();

        for (Map.Entry<String, BaseTicket> ticketEntry : tickets.entrySet()) {
            String purchaseId = null;

            try {
                purchaseId = ticketEntry.getKey();
                BaseTicket ticket = ticketEntry.getValue();
                // The map key overrides any purchase id the ticket already carried, and it is
                // copied onto the meta as well.
                ticket.setPurchaseId(purchaseId);
                ticket.setBackendKey(backendIdentifier);

                boolean ticketStoredToDB = false;
                try {
                    ticketPeer.save(ticket);
                    ticketStoredToDB = true;
                } catch (SQLiteException e) {
                    logException(context, e, purchaseId);
                }

                BaseTicketMeta meta = ticket.getMetaObject();
                BaseTicketTemplate template = ticket.getTemplateObject();
                // This flag only records whether the ticket yields a template object; nothing is
                // saved separately for the template here. It is computed before the meta save so
                // that the meta's template flag reflects it.
                boolean templateStoredToDB = template != null;

                boolean metaStoredToDB = false;
                if (meta != null) {
                    meta.setPurchaseId(purchaseId);
                    meta.setBackendKey(backendIdentifier);
                    meta.setTemplate(templateStoredToDB);
                    try {
                        ticketMetaPeer.save(meta);
                        metaStoredToDB = true;
                    } catch (SQLiteException e) {
                        logException(context, e, purchaseId);
                    }
                }

                // All three conditions must hold; for example, a saved ticket with a null meta
                // produces no confirm log.
                if (ticketStoredToDB && metaStoredToDB && templateStoredToDB) {
                    createTicketDownloadConfirmLogs(context, template);
                }
            } catch (RuntimeException e) {
                logException(context, e, purchaseId);
                throw e;
            }
        }
    }

    /**
     * Writes the stack trace to logcat and also stores it, with the exception class and message,
     * as a ticket-display failure log keyed by the purchase id.
     */
    private static void logException(final Context context, Exception e, final String ticketId) {
        LogCat.stackTrace(TAG, e);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        LogHelper.saveLogMessage(
                context,
                LogHelper.createTicketDisplayFailureLog(ticketId,
                        e.getClass().getSimpleName() + " in TicketStorageHelper.storeTickets(). "
                                + "Message: " + e.getMessage() + " StackTrace: " + sw.toString()));
    }

    private static void createTicketDownloadConfirmLogs(final Context context,
                                                        final BaseTicketTemplate ticket) {
        LogHelper.saveLogMessage(
                context,
                LogHelper.createTicketDownloadConfirmLog(ticket));
    }

    /**
     * Meta rows are deleted before ticket rows, both by the same purchase ids, and the personal
     * top sellers are recalculated afterwards.
     */
    public static void deleteTickets(Context context, List<BaseTicketMeta> ticketMetas) {
        if (ticketMetas == null) {
            return;
        }

        ArrayList<String> purchaseIds = new ArrayList<>(ticketMetas.size());
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            purchaseIds.add(ticketMeta.getPurchaseId());
        }

        new TicketMetaPeer(DatabaseProvider.getInstance(context)).deleteByPurchaseIds(purchaseIds);
        new TicketPeer(DatabaseProvider.getInstance(context)).deleteTickets(purchaseIds);

        calculatePersonalTopSeller(context);
    }

    public static void deleteTemplates(Context context, List<BaseTicketMeta> ticketMetas) {
        if (ticketMetas == null) {
            return;
        }

        // The database columns are cleared first. The in-memory flags are then set to false and
        // saved to ticket_meta, and this happens even if the transactional update was rolled back.
        new TicketPeer(DatabaseProvider.getInstance(context)).deleteTemplates(ticketMetas);

        for (BaseTicketMeta ticket : ticketMetas) {
            LogCat.v(TAG, "Deleting TicketTemplate of TicketId " + ticket.getPurchaseId());
            ticket.setTemplate(false);
        }

        new TicketMetaPeer(DatabaseProvider.getInstance(context)).save(ticketMetas);
    }

    public static void calculatePersonalTopSeller(Context context) {
        PersonalTopSellerCalculationHelper.calculatePersonalTopSeller(context);
    }

    /**
     * @deprecated use {@link de.rendavia.mticket.peer.ticket.PersonalTopSellerCalculationHelper#calculatePersonalTopSeller}.
     */
    @Deprecated
    public static void calculatePersonalTopSeller_OLD(Context context) {
        // Each kept ticket adds 1/i to the entry for its parameter hash, with i starting at 2 and
        // rising only for kept tickets. For three kept tickets with equal parameters the weight
        // goes 0.5, then 0.8333333334, then 1.0833333334.
        List<BaseTicketMeta> tickets = new TicketMetaPeer(DatabaseProvider.getInstance(context)).getAllTicketsSortByPurchaseDateTime();

        if (tickets != null) {
            PersonalTopSellerPeer personalTopSellerPeer = new PersonalTopSellerPeer(DatabaseProvider.getInstance(context));
            ProductPeer productPeer = new ProductPeer(DatabaseProvider.getInstance(context));

            // The category tree is parsed from the stored JSON, which falls back to "{}" when
            // nothing is stored.
            String treeJson = SharedPrefs.readString(context, MobileShopPrefKey.CATEGORIES_TREE, "{}");
            ProductEndpointResponse productResponse = GsonUtils.getGson().fromJson(treeJson, ProductEndpointResponse.class);
            List<TreeNode> categories = productResponse.getCategoryTree();

            // Clear the PersonalTopSeller table
            personalTopSellerPeer.deleteAll();

            // Create the personal top-sellers in the order of purchase
            BigDecimal one = new BigDecimal("1");
            int i = 2; // Start recency weighting at 1/2
            // Taken once, so every product's sale window is checked against the same instant.
            long nowTimestamp = ServiceUtils.getCurrentTimestamp();

            for (BaseTicketMeta ticket : tickets) {
                CartProduct parameters = ticket.getParameters();

                if (parameters == null || parameters.isExternalProduct() || parameters.hasValidationDate()) {
                    // Skip external products, tickets without parameters or with a validation date
                    continue;
                }

                BaseProduct product = productPeer.getProductByIdentifier(parameters.getProductIdentifier());

                // The category check only applies to products purchasable via timetable;
                // products not on sale right now are skipped
                if (product == null || product.isUnsaleable()
                      || !CategoryTreeHelper.hasProduct(categories, parameters.getProductIdentifier())
                                && product.isPurchasableViaTimetable()
                    || (product.getSaleDateFrom() != null && product.getSaleDateFrom().getTime() > nowTimestamp)
                    || (product.getSaleDateTo() != null && product.getSaleDateTo().getTime() < nowTimestamp)) {
                    continue;
                }

                // The SHA-1 of the Gson JSON of the parameters groups tickets whose serialized
                // parameters are identical into one top-seller entry.
                final String parametersHash = HashAlgorithms.getSha1(GsonUtils.getGson().toJson(parameters));
                BasePersonalTopSeller existingPTS = personalTopSellerPeer.getPersonalTopSellerByHash(parametersHash);
                BigDecimal recencyWeight = new BigDecimal(i);

                // Always update personal top-seller meta data of existing entries.
                BasePersonalTopSeller pts = new BasePersonalTopSeller();
                pts.setCustomerCode(ticket.getCustomerCode());
                pts.setBackendKey(BackendManager.getActiveBackend().getKey());
                pts.setPersonalTopSellerName(ticket.getTitle());
                pts.setPersonalTopSellerTicketDescription(ticket.getDescription());
                pts.setProductIdentifier(ticket.getParameters().getProductIdentifier());
                pts.setParameters(parameters);
                pts.setTicketAction(ticket.getTopSellerNextAction());
                pts.setParametersHash(parametersHash);

                if (existingPTS != null) {
                    // The existing row is deleted and a fresh object with the summed weight is
                    // saved in its place. The first weight for a hash uses HALF_UP and later
                    // additions use ROUND_UP, both at 10 decimal places.
                    pts.setPersonalTopSellerWeight(existingPTS.getPersonalTopSellerWeight().add(one.divide(recencyWeight, 10, BigDecimal.ROUND_UP)));

                    personalTopSellerPeer.delete(existingPTS);
                } else {
                    pts.setPersonalTopSellerWeight(one.divide(recencyWeight, 10, BigDecimal.ROUND_HALF_UP));
                }

                personalTopSellerPeer.save(pts);

                // Incremented only after a ticket was saved, so skipped tickets do not lower later
                // weights.
                i++;
            }
        }

        // Notify all object observers about changes
        PersonalTopSellerPeer.notifyChanges(context);
    }

    /**
     * Does nothing when an argument is null, when the ticket has no activation or when its return
     * trip is already activated. The duration is in seconds; with now at 10:00 and 7200 s the end
     * is 12:00, clamped to 11:30 if that is the maximum validity end.
     */
    public static void activateReturnTrip(
            final TicketMetaUpdateDbCallback callback,
            final Context ctx,
            final BaseTicketMeta ticket,
            final Date nowTimestamp) {

        if (ctx != null && ticket != null && nowTimestamp != null) {
            if (!ticket.hasActivation() || ticket.isReturnTripActivated()) {
                return;
            }

            Date returnTripEnd = new Date(nowTimestamp.getTime() + (ticket.getActivation().getReturnTrip().getDuration() * 1000L));
            if (ticket.getMaxReturnTripValidityEnd() != null && returnTripEnd.after(ticket.getMaxReturnTripValidityEnd())) {
                returnTripEnd = ticket.getMaxReturnTripValidityEnd();
            }
            ticket.setReturnTripValidityBegin(nowTimestamp);
            ticket.setReturnTripValidityEnd(returnTripEnd);

            updateTicketMetaInDb(callback, ctx, ticket);
        }
    }

    /**
     * Any earlier task is cancelled, with interruption, before a new one starts; a null context
     * still cancels it but starts nothing. The application context is passed so the task does not
     * hold a shorter-lived context.
     */
    private static void updateTicketMetaInDb(
            final TicketMetaUpdateDbCallback callback,
            Context context,
            final BaseTicketMeta ticket) {
        if (mTicketMetaUpdateDBTask != null) {
            mTicketMetaUpdateDBTask.cancel(true);
        }
        if (context != null) {
            mTicketMetaUpdateDBTask = new TicketMetaUpdateDBTask(callback, context.getApplicationContext(), ticket).execute();
        }
    }

}
