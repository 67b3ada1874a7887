/*
 * Maps BaseTicket objects to and from rows of the "ticket" table through the SQLitePeer hooks.
 * getObjectFromCursor reads all nine columns into a new ticket, and putIntoContentValues writes
 * them back. Every lookup, update and delete that works by purchase id also matches the backend
 * key from BackendIdentifierFactory, so rows stored under another backend are not touched. The
 * template and Aztec methods only clear columns and keep the row, while deleteTickets and
 * deleteAll remove whole rows.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for database access to table <b>{@value TABLE_NAME}</b>.
 *<p/>
 * Use this class for database operations which are directly related to a single
 * type of SQLite table. The class name should be of the following format:
 * {@code <table-name>Peer} (e.g. <tt>CountryPeer</tt>).
 */
public class TicketPeer extends SQLitePeer<BaseTicket> {

    /**
     * Log tag used when deleteTemplates catches an exception.
     */
    protected static final String TAG = "TicketPeer";

    /**
     * Table name given in the database.
     */
    public static final String TABLE_NAME = "ticket";

    /**
     * Enumeration of all available columns in the database table.
     */
    public enum Columns {

        TICKET_ID("ticket_id"),

        PURCHASE_ID("purchase_id"),

        BACKEND_KEY("backend_key"),

        META("meta"),

        META_SIGNATURE("meta_signature"),

        TEMPLATE("template"),

        TEMPLATE_SIGNATURE("template_signature"),

        CERTIFICATE("certificate"),

        AZTEC_CONTENT("aztec_content");

        /**
         * The key name of the database column.
         */
        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    /**
     * Primary key of this table, used for update of entries.
     */
    public static final String PRIMARY_KEY = Columns.TICKET_ID.key;

    /**
     * Creates a new instance of {@link TicketPeer}, which provides database operations for
     * the table {@code "ticket"} and can be used for
     * table specific queries.
     *
     * @param provider Provider of the database
     */
    public TicketPeer(DatabaseProvider provider) {
        super(provider);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Columns are found by name through getColumnIndex, so their order in the cursor does not
     * matter, but the query must return all nine; getTicketById passes a null projection, which
     * selects every column.
     */
    @Override
    protected BaseTicket getObjectFromCursor(Cursor c) {
        BaseTicket ticket = new BaseTicket();

        ticket.setTicketId(c.getString(c.getColumnIndex(Columns.TICKET_ID.key)));
        ticket.setPurchaseId(c.getString(c.getColumnIndex(Columns.PURCHASE_ID.key)));
        ticket.setBackendKey(c.getString(c.getColumnIndex(Columns.BACKEND_KEY.key)));
        ticket.setMeta(c.getString(c.getColumnIndex(Columns.META.key)));
        ticket.setMetaSignature(c.getString(c.getColumnIndex(Columns.META_SIGNATURE.key)));
        ticket.setTemplate(c.getString(c.getColumnIndex(Columns.TEMPLATE.key)));
        ticket.setTemplateSignature(c.getString(c.getColumnIndex(Columns.TEMPLATE_SIGNATURE.key)));
        ticket.setCertificate(c.getString(c.getColumnIndex(Columns.CERTIFICATE.key)));
        ticket.setAztecContent(c.getString(c.getColumnIndex(Columns.AZTEC_CONTENT.key)));

        return ticket;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues v, BaseTicket ticket) {
        v.put(Columns.TICKET_ID.key, ticket.getTicketId());
        v.put(Columns.PURCHASE_ID.key, ticket.getPurchaseId());
        // The backend key is taken from the factory, not from the ticket, so a saved row always
        // carries the current identifier, the same value the lookup and delete methods filter on.
        v.put(Columns.BACKEND_KEY.key, BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier());
        v.put(Columns.META.key, ticket.getMeta());
        v.put(Columns.META_SIGNATURE.key, ticket.getMetaSignature());
        v.put(Columns.TEMPLATE.key, ticket.getTemplate());
        v.put(Columns.TEMPLATE_SIGNATURE.key, ticket.getTemplateSignature());
        v.put(Columns.CERTIFICATE.key, ticket.getCertificate());
        v.put(Columns.AZTEC_CONTENT.key, ticket.getAztecContent());

        return v;
    }

    /**
     * Matches purchase_id, not ticket_id, together with the current backend key; only the first
     * matching row is read and null is returned when there is none. The finally block closes the
     * cursor on both paths, including the early return.
     */
    public BaseTicket getTicketById(String purchaseId) {
        String where = Columns.PURCHASE_ID.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] whereParams = new String[]{purchaseId, BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};

        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_NAME, null, where, whereParams, null, null, null);
            if (cursor.moveToFirst()) {
                return getObjectFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * A null or empty list returns 0 without touching the database. Bind arguments must follow the
     * placeholder order: backend first, then the ids. For ids [A, B] the arguments are [backend,
     * A, B] and the IN list gets two placeholders, so the list has one extra slot of capacity.
     */
    public int deleteTickets(List<String> purchaseIds) {
        int deletedRows = 0;

        if (purchaseIds != null && purchaseIds.size() > 0) {
            List<String> allParams = new ArrayList<>(purchaseIds.size() + 1);
            allParams.add(BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier());
            allParams.addAll(purchaseIds);

            StringBuilder where = new StringBuilder();
            where.append(Columns.BACKEND_KEY.key);
            where.append(" = ? AND ");
            where.append(Columns.PURCHASE_ID.key);
            where.append(" IN (");
            SQLiteUtils.appendPlaceholderList(where, purchaseIds.size());
            where.append(")");

            deletedRows = mDatabase.delete(TABLE_NAME, where.toString(),
                    allParams.toArray(new String[allParams.size()]));
        }

        return deletedRows;
    }

    /**
     * Keeps the row and sets template and template_signature to NULL for this purchase id and
     * backend; returns the number of updated rows, or 0 for a null id without running a query.
     */
    public int deleteTemplate(String purchaseId) {
        if (purchaseId == null) return 0;

        ContentValues values = new ContentValues();
        values.putNull(Columns.TEMPLATE.key);
        values.putNull(Columns.TEMPLATE_SIGNATURE.key);

        String where = Columns.BACKEND_KEY.key + " = ? AND " + Columns.PURCHASE_ID.key + " = ?";
        String[] whereArgs = new String[] { BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier(), purchaseId };

        return mDatabase.update(TABLE_NAME, values, where, whereArgs);
    }

    /**
     * All the per-ticket updates share one transaction. If one throws, the exception is logged and
     * swallowed, setTransactionSuccessful is skipped and endTransaction rolls back, but the
     * returned count still includes the rows counted before the failure.
     */
    public int deleteTemplates(List<BaseTicketMeta> ticketMetaList) {
        int deletedRowsCount = 0;

        if (ticketMetaList != null) {
            mDatabase.beginTransaction();
            try {
                for (BaseTicketMeta ticket : ticketMetaList) {
                    deletedRowsCount += deleteTemplate(ticket.getPurchaseId());
                }
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                LogCat.e(TAG, e.getClass().getSimpleName() + " in deleteTemplates(List<BaseTicketMeta>): " + e.getMessage());
            } finally {
                mDatabase.endTransaction();
            }
        }

        return deletedRowsCount;
    }

    /**
     * Writes an empty string rather than NULL into aztec_content for the current backend; the
     * update count is discarded.
     */
    public void deleteAztecContent(String purchaseId) {
        ContentValues values = new ContentValues();
        values.put(Columns.AZTEC_CONTENT.key, "");

        String where = Columns.PURCHASE_ID.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] whereArgs = new String[] { purchaseId, BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier() };

        mDatabase.update(TABLE_NAME, values, where, whereArgs);
    }

    /**
     * Keeps every ticket whose purchase id is returned by the ticket_meta subquery filtered on the
     * ANONYMOUS column and deletes all other rows; this one applies no backend filter and uses no
     * bind arguments.
     */
    @Override
    public int deleteAll() {
        String where = Columns.PURCHASE_ID.key + " NOT IN (SELECT " + TicketMetaPeer.Columns.PURCHASE_ID + " FROM ticket_meta"
                + " WHERE " + TicketMetaPeer.Columns.ANONYMOUS + ")";
        return mDatabase.delete(TABLE_NAME, where, null);
    }
}
