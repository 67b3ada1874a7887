/*
 * Stores ticket metadata in the SQLite table ticket_meta and reads it back as BaseTicketMeta
 * objects. Most queries filter on the backend identifier from BackendIdentifierFactory, and
 * putIntoContentValues writes that same identifier into every row it builds, so each backend sees
 * only its own tickets. Each query builds a selection string plus bound arguments, runs it through
 * the inherited mDatabase, and passes the cursor to getTicketListFromCursor, which maps each row
 * with getObjectFromCursor. Expired and unexpired queries divide tickets by an effective end time,
 * and getObjectFromCursor and putIntoContentValues mirror each other's encodings: 1/0 for
 * booleans, -1 for absent times, and Gson JSON for nested objects.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.action.TicketAction;
import de.rendavia.mticket.model.ticket.activation.Activation;
import de.rendavia.mticket.peer.NextSqlitePeer;
import de.rendavia.mticket.peer.SQLiteUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Table-specific part of the generic SQLitePeer: it supplies the table name, the primary key, and
 * the row-to-object mapping in both directions, and adds backend-scoped query and delete helpers
 * on top.
 */
public class TicketMetaPeer extends SQLitePeer<BaseTicketMeta> {

    /**
     * DB table name
     */
    public static final String TABLE_NAME = "ticket_meta";

    /**
     * DB table name
     *
     * @deprecated old table name
     */
    @Deprecated
    public static final String TABLE_NAME_OLD = "ticket";

    /**
     * default id
     */
    public static final String PRIMARY_KEY = Columns.META_ID.key;
    private static final String TAG = "TicketMetaPeer";
    /**
     * Default order for unexpired tickets: earliest validity begin first, with ties broken by
     * purchase time and then by validity end.
     */
    private static final String ORDER_BY_UNEXPIRED = Columns.VALIDITY_BEGIN.key + " ASC, "
            + Columns.PURCHASE_DATETIME.key + " ASC, "
            + Columns.VALIDITY_END.key + " ASC";
    /**
     * Same three columns as the unexpired order, but descending, so the most recently starting
     * expired tickets come first.
     */
    private static final String ORDER_BY_EXPIRED = Columns.VALIDITY_BEGIN.key + " DESC, "
            + Columns.PURCHASE_DATETIME.key + " DESC, "
            + Columns.VALIDITY_END.key + " DESC";

    /**
     * Constructor
     *
     * @param dbProvider DatabaseProvider
     */
    public TicketMetaPeer(DatabaseProvider dbProvider) {
        super(dbProvider);
    }

    /**
     * Get all tickets with validity.begin in future
     *
     * @param limit Limit response to (int) items
     * @return List of BaseTicketMeta
     */
    private List<BaseTicketMeta> getFutureTickets(int limit) {
        // Tickets whose validity has not started yet. getUnexpiredTickets ANDs this onto its own
        // backend and not-expired filter, so the result holds only upcoming, unexpired tickets.
        final String selection = Columns.VALIDITY_BEGIN + " > ?";

        // Passed as the extra argument list, so it comes after the backend identifier, in the same
        // order as the placeholders in the combined selection.
        final String[] selectionArgs = new String[]{
                String.valueOf(ServiceUtils.getCurrentTimestamp())
        };

        // Overrides the default ascending order so the most recently purchased future tickets come
        // first.
        final String sorting = Columns.PURCHASE_DATETIME + " DESC";

        // The int limit becomes a String because the query overload takes the LIMIT clause as
        // text.
        return getUnexpiredTickets(selection, selectionArgs, String.valueOf(limit), sorting);
    }

    /**
     * Reads every row from the cursor's current position to the end and appends the mapped objects
     * to the caller's list. The cursor is closed here, so callers must not use it after this call.
     */
    private void getTicketListFromCursor(Cursor cursor, List<BaseTicketMeta> ticketMetaList) {
        while (cursor.moveToNext()) {
            ticketMetaList.add(getObjectFromCursor(cursor));
        }

        cursor.close();
    }

    /**
     * Get all tickets with validity.begin <= currentTimestamp, sorted by purchase_datetime
     *
     * @param limit Limit response to (int) items
     * @return List of BaseTicketMeta
     */
    private List<BaseTicketMeta> getValidTickets(int limit) {
        // Tickets whose validity has already begun. Combined with the not-expired filter in
        // getUnexpiredTickets, this selects tickets that are currently valid.
        final String selection = Columns.VALIDITY_BEGIN + " <= ?";

        final String[] selectionArgs = new String[]{
                String.valueOf(ServiceUtils.getCurrentTimestamp())
        };

        final String sorting = Columns.PURCHASE_DATETIME + " DESC";

        // getNewestTickets uses this result first and tops it up with future tickets.
        return getUnexpiredTickets(selection, selectionArgs, String.valueOf(limit), sorting);
    }

    @Override
    public int deleteAll() {
        // Removes only non-anonymous rows, and does so for every backend, because no backend key
        // is part of this selection. Anonymous tickets survive a full delete, in line with
        // delete(BaseTicketMeta), which skips them too.
        final String selection = Columns.ANONYMOUS.key + " = 0";
        return mDatabase.delete(TABLE_NAME, selection, null);
    }

    /**
     * Delete all Tickets with a certain set of purchaseId.
     *
     * @param purchaseIds purchase ids to be deleted
     * @return Amount of tickets deleted
     */
    public int deleteByPurchaseIds(@Nullable List<String> purchaseIds) {
        // Stays 0 when the list is null or empty, so no delete statement is run at all.
        int deleted = 0;
        if (purchaseIds != null && purchaseIds.size() > 0) {
            // Sized for the backend identifier plus one entry per purchase id. The identifier is
            // added first because the first "?" in the selection belongs to the backend key
            // column.
            List<String> values = new ArrayList<>(purchaseIds.size() + 1);
            values.add(BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier());
            values.addAll(purchaseIds);

            StringBuilder selection = new StringBuilder();
            selection.append(Columns.BACKEND_KEY.key).append(" = ?");
            selection.append(" AND ");
            selection.append(Columns.PURCHASE_ID.key).append(" IN (");
            // Writes the IN-list placeholders. Their count must equal purchaseIds.size() so that
            // the argument array, which has one extra leading element for the backend key, lines
            // up with the placeholders.
            SQLiteUtils.appendPlaceholderList(selection, purchaseIds.size());
            selection.append(")");

            deleted = mDatabase.delete(
                    TABLE_NAME,
                    selection.toString(),
                    values.toArray(new String[values.size()]));
        }
        // Number of rows removed, as reported by the database delete call.
        return deleted;
    }

    /**
     * Get all purchase ids from tickets.
     *
     * @return all purchase ids
     */
    public List<String> getAllPurchaseIds() {
        // Returns an empty list when the current backend has no tickets.
        List<String> result = new ArrayList<>();

        String selection = Columns.BACKEND_KEY.key + " = ?";
        String[] selectionArgs = {BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};
        // Only the purchase_id column is fetched, which keeps the query light since no full
        // objects are built.
        Cursor cursor = mDatabase.query(
                TABLE_NAME,
                new String[]{Columns.PURCHASE_ID.key},
                selection,
                selectionArgs,
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            // Purchase ids are returned in the database's natural row order, because no sort is
            // requested.
            result.add(cursor.getString(cursor.getColumnIndex(Columns.PURCHASE_ID.key)));
        }

        cursor.close();

        return result;
    }

    /**
     * Get all tickets
     *
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getAllTickets() {
        final List<BaseTicketMeta> ticketMetaList = new ArrayList<>();
        final String selection = Columns.BACKEND_KEY.key + " = ?";
        final String[] selectionArgs = new String[]{BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};
        // Newest validity start first, then newest purchase, for tickets of the current backend
        // whether expired or not.
        final String sort = Columns.VALIDITY_BEGIN.key + " DESC, " + Columns.PURCHASE_DATETIME + " DESC";

        final Cursor cursor = mDatabase.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                sort);

        getTicketListFromCursor(cursor, ticketMetaList);

        return ticketMetaList;
    }

    /**
     * Get all tickets sorted by purchase date time
     */
    public List<BaseTicketMeta> getAllTicketsSortByPurchaseDateTime() {
        final List<BaseTicketMeta> ticketMetaList = new ArrayList<>();
        final String selection = Columns.BACKEND_KEY.key + " = ?";
        final String[] selectionArgs = new String[]{BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};
        // Same backend filter as getAllTickets, but ordered by purchase time alone, newest first.
        final String sort = Columns.PURCHASE_DATETIME + " DESC";

        final Cursor cursor = mDatabase.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                sort);

        getTicketListFromCursor(cursor, ticketMetaList);

        return ticketMetaList;
    }

    /**
     * Get all anonymous tickets
     *
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getAnonymousTickets() {
        final List<BaseTicketMeta> ticketList = new ArrayList<>();
        // The bare anonymous column works as a condition because SQLite treats any non-zero
        // integer as true, and the column is written as 1 or 0 by putIntoContentValues.
        final String selection = String.format("%1$s = ? AND %2$s", TicketMetaPeer.Columns.BACKEND_KEY.key,
                TicketMetaPeer.Columns.ANONYMOUS.key);
        final String[] selectionArgs = new String[]{BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};

        final Cursor cursor = mDatabase.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        getTicketListFromCursor(cursor, ticketList);
        return ticketList;
    }

    /**
     * Get all expired tickets
     *
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getExpiredTickets() {
        final List<BaseTicketMeta> ticketMetaList = new ArrayList<>();
        // The timestamp is concatenated into the SQL text rather than bound; only the backend key
        // is passed as an argument.
        final String currentTimestamp = String.valueOf(ServiceUtils.getCurrentTimestamp());
        // Effective end time: display_valid_end when it is non-null and positive, otherwise
        // validity_end. A ticket is expired once that value is at or before now. For example,
        // display_valid_end = 0 with validity_end = 100 and now = 150 falls back to 100, and 100
        // <= 150 makes the ticket expired.
        final String selection = Columns.BACKEND_KEY.key + " = ?"
                + " AND CASE WHEN " + Columns.DISPLAY_VALID_END.key + " IS NOT NULL AND " + Columns.DISPLAY_VALID_END.key + " > 0"
                + " THEN " + Columns.DISPLAY_VALID_END.key + ""
                + " ELSE " + Columns.VALIDITY_END.key + " END <= " + currentTimestamp;
        final String[] selectionArgs = new String[]{
                BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()
        };

        Cursor cursor = null;
        try {
            // Sorted with ORDER_BY_EXPIRED, so the ticket that started most recently comes first.
            cursor = mDatabase.query(
                    TABLE_NAME,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    ORDER_BY_EXPIRED);

            getTicketListFromCursor(cursor, ticketMetaList);
        } finally {
            // getTicketListFromCursor already closes the cursor on the normal path. This block
            // closes it when the query or the mapping throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ticketMetaList;
    }

    /**
     * Get n newest tickets of all ticket types
     *
     * @param count Get (int) newest tickets
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getNewestTickets(int count) {
        // Currently valid tickets come first, newest purchase first, capped at count.
        List<BaseTicketMeta> ticketMetaList = getValidTickets(count);

        // Future tickets are fetched only when the valid ones do not fill the quota. Up to count
        // of them are fetched, so the combined list can overshoot and is trimmed below.
        if (ticketMetaList.size() < count) {
            ticketMetaList.addAll(getFutureTickets(count));

            if (ticketMetaList.size() > count) {
                // Keeps the first count entries, so valid tickets always take precedence over
                // future ones. Example: count = 5 with 3 valid and 4 future tickets gives 7
                // entries, which are cut to the 3 valid plus the 2 newest-purchased future
                // tickets. subList returns a view backed by the combined list.
                ticketMetaList = ticketMetaList.subList(0, count);
            }
        }

        return ticketMetaList;
    }

    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Get the {@link BaseTicketMeta}
     * with the given purchaseId.
     *
     * @param purchaseId The id of
     *                   the purchase which belongs to the {@link BaseTicketMeta}
     * @return The {@link BaseTicketMeta} on success, {@code null} else
     */
    public BaseTicketMeta getTicketById(@NonNull String purchaseId) {
        // Fails fast with a NullPointerException carrying this message instead of binding a null
        // argument.
        Objects.requireNonNull(purchaseId, "purchaseId == null");

        /*Only get ticket for current backend*/
        String selection = Columns.PURCHASE_ID.key + " = ? AND " + Columns.BACKEND_KEY.key + " = ?";
        String[] selectionArgs = {purchaseId, BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()};

        final Cursor cursor = mDatabase.query(
                TABLE_NAME,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        final BaseTicketMeta ticketMeta;
        // Only the first matching row is used. If the purchase id exists only under another
        // backend, the result is null.
        if (cursor.moveToFirst()) {
            ticketMeta = getObjectFromCursor(cursor);
        } else {
            ticketMeta = null;
        }

        cursor.close();
        return ticketMeta;
    }

    /**
     * Get all tickets with given ids. If the specified list of ids is {@code null} or empty, then
     * an empty list is returned.
     *
     * @param ids list of IDs of where the ticket should be loaded.
     * @return the list of Tickets typically with the size of <tt>ids.size()</tt>.
     */
    public List<BaseTicketMeta> getTicketsById(List<String> ids) {
        final List<BaseTicketMeta> ticketList = new ArrayList<>();
        if (ids != null && ids.size() > 0) {

            // only get tickets for current backend
            StringBuilder selection = new StringBuilder();
            selection.append(Columns.BACKEND_KEY.key).append(" = ? AND ");
            selection.append(Columns.PURCHASE_ID.key).append(" IN (");
            // Initial capacity assumes three characters per "?, " entry.
            StringBuilder idsPlaceholder = new StringBuilder(ids.size() * 3);
            // Slot 0 holds the backend identifier and slots 1 onward hold the ids in list order,
            // matching the placeholder order in the selection.
            String[] selectionArgs = new String[ids.size() + 1];
            int i = 0;
            selectionArgs[i++] = BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier();

            for (String id : ids) {
                idsPlaceholder.append("?, ");
                selectionArgs[i++] = id;
            }
            selection.append(idsPlaceholder.toString());
            // With two ids, the text is "backend_key = ? AND purchase_id IN (?, ?, ". Cutting the
            // last two characters and appending ")" yields "... IN (?, ?)". The empty-list case
            // never reaches here, so there is always a trailing ", " to remove.
            String data = selection.toString();
            // drop the trailing ", " and close the IN list
            data = data.substring(0, data.length() - 2) + ")";

            final Cursor cursor = mDatabase.query(
                    TABLE_NAME,
                    null,
                    data,
                    selectionArgs,
                    null,
                    null,
                    null);

            // The result can be shorter than ids when some ids are unknown or belong to another
            // backend, and it follows database row order rather than the order of ids.
            getTicketListFromCursor(cursor, ticketList);
        }
        return ticketList;
    }

    /**
     * Get all tickets with validity.end > currentTimestamp
     *
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getUnexpiredTickets() {
        // No extra filter, no limit and the default ascending order.
        return getUnexpiredTickets(null, null, null, null);
    }

    /**
     * Get all tickets with validity.end > currentTimestamp
     *
     * @param extraSelection additional selection, joined with AND
     * @param extraSelectionArgs arguments for the additional selection
     * @param limit maximum number of rows
     * @param sorting order by clause, default order if {@code null}
     * @return List of BaseTicketMeta
     */
    public List<BaseTicketMeta> getUnexpiredTickets(@Nullable String extraSelection, @Nullable String[] extraSelectionArgs,
                                                    @Nullable String limit, @Nullable String sorting) {
        final List<BaseTicketMeta> ticketMetaList = new ArrayList<>();
        final String currentTimestamp = String.valueOf(ServiceUtils.getCurrentTimestamp());
        // The complement of getExpiredTickets: the same effective-end CASE expression, compared
        // with > instead of <=.
        String selection = Columns.BACKEND_KEY.key + " = ?"
                + " AND CASE WHEN " + Columns.DISPLAY_VALID_END.key + " IS NOT NULL AND " + Columns.DISPLAY_VALID_END.key + " > 0"
                + " THEN " + Columns.DISPLAY_VALID_END.key + ""
                + " ELSE " + Columns.VALIDITY_END.key + " END > " + currentTimestamp;
        String[] selectionArgs = new String[]{
                BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()
        };

        // An empty or null extra selection leaves the base filter unchanged, and any extra
        // arguments are then ignored. Otherwise the extra arguments are appended after the backend
        // identifier so they bind to the placeholders in extraSelection.
        if (!TextUtils.isEmpty(extraSelection)) {
            selection += " AND " + extraSelection;
            selectionArgs = NextSqlitePeer.concatArgs(selectionArgs, extraSelectionArgs);
        }

        // A caller-supplied order replaces ORDER_BY_UNEXPIRED entirely rather than being combined
        // with it.
        if (sorting == null) {
            sorting = ORDER_BY_UNEXPIRED;
        }

        Cursor cursor = null;
        try {
            // The overload with a limit argument is used. A null limit produces no LIMIT clause.
            cursor = mDatabase.query(
                    TABLE_NAME,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sorting,
                    limit);

            getTicketListFromCursor(cursor, ticketMetaList);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ticketMetaList;
    }

    /**
     * Checks if a user has anonymous tickets.
     *
     * @return {@code true} if user has anonymous tickets
     */
    public boolean hasAnonymousTickets() {
        // Same truthy test on the anonymous column as getAnonymousTickets, restricted to the
        // current backend.
        final String selection = Columns.BACKEND_KEY.key + " = ?"
                + " AND " + Columns.ANONYMOUS.key;
        final String[] selectionArgs = new String[]{
                BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier()
        };

        // Fetches only the primary key and at most one row, since only existence matters.
        final Cursor cursor = mDatabase.query(
                TABLE_NAME,
                new String[]{PRIMARY_KEY},
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1");

        final boolean result;
        try {
            // moveToFirst returns true exactly when at least one matching row exists.
            result = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        return result;
    }

    @Override
    public int delete(BaseTicketMeta data) {
        // Anonymous tickets are never removed here and the method reports 0 rows. A null argument
        // still goes to the base implementation.
        if (data == null || !data.isAnonymous()) {
            return super.delete(data);
        }

        return 0;
    }

    @Override
    protected BaseTicketMeta getObjectFromCursor(Cursor cursor) {
        final BaseTicketMeta ticketMeta = new BaseTicketMeta();

        // Columns read this way without an index check are expected to exist in every row this
        // peer queries.
        ticketMeta.setMetaId(cursor.getString(cursor.getColumnIndex(Columns.META_ID.key)));
        ticketMeta.setPurchaseId(cursor.getString(cursor.getColumnIndex(Columns.PURCHASE_ID.key)));
        ticketMeta.setBackendKey(cursor.getString(cursor.getColumnIndex(Columns.BACKEND_KEY.key)));
        ticketMeta.setTitle(cursor.getString(cursor.getColumnIndex(Columns.TITLE.key)));
        ticketMeta.setDescription(cursor.getString(cursor.getColumnIndex(Columns.DESCRIPTION.key)));
        // Booleans are stored as 1 or 0 by putIntoContentValues, so only 1 maps back to true.
        ticketMeta.setAnonymous(cursor.getInt(cursor.getColumnIndex(Columns.ANONYMOUS.key)) == 1);
        ticketMeta.setCustomerCode(cursor.getString(cursor.getColumnIndex(Columns.CUSTOMER_CODE.key)));
        ticketMeta.setVUName(cursor.getString(cursor.getColumnIndex(Columns.VU_NAME.key)));
        ticketMeta.setVURole(cursor.getString(cursor.getColumnIndex(Columns.VU_ROLE.key)));
        ticketMeta.setValidityBegin(cursor.getLong(cursor.getColumnIndex(Columns.VALIDITY_BEGIN.key)));
        ticketMeta.setValidityEnd(cursor.getLong(cursor.getColumnIndex(Columns.VALIDITY_END.key)));

        if (!cursor.isNull(cursor.getColumnIndex(Columns.DISPLAY_VALID_END.key))) {
            ticketMeta.setDisplayValidEnd(cursor.getLong(cursor.getColumnIndex(Columns.DISPLAY_VALID_END.key)));
        } else {
            // -1 marks a missing display end in the object, matching the "> 0" guard in the
            // expired and unexpired selections, which falls back to validity_end for such values.
            ticketMeta.setDisplayValidEnd(-1);
        }

        if (!cursor.isNull(cursor.getColumnIndex(Columns.DISPLAY_VALID_END.key))) {
            ticketMeta.setDisplayTicketTemplateEnd(cursor.getLong(cursor.getColumnIndex(Columns.DISPLAY_TICKET_TEMPLATE_END.key)));
        } else {
            ticketMeta.setDisplayTicketTemplateEnd(-1);
        }

        ticketMeta.setValidDatetimeString(cursor.getString(cursor.getColumnIndex(Columns.VALID_DATETIME_STRING.key)));
        ticketMeta.setDistributionMethod(cursor.getString(cursor.getColumnIndex(Columns.DISTRIBUTION_METHOD.key)));
        ticketMeta.setPurchaseDatetime(cursor.getLong(cursor.getColumnIndex(Columns.PURCHASE_DATETIME.key)));
        ticketMeta.setTemplate(cursor.getInt(cursor.getColumnIndex(Columns.HAS_TEMPLATE.key)) == 1);

        String response = cursor.getString(cursor.getColumnIndex(Columns.PARAMETERS.key));
        // The parameters column holds the Gson JSON written by putIntoContentValues and is rebuilt
        // as a CartProduct.
        ticketMeta.setParameters(GsonUtils.getGson().fromJson(response, CartProduct.class));

        response = cursor.getString(cursor.getColumnIndex(Columns.NEXT_ACTIONS.key));
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TicketAction objects rather than untyped maps.
        TypeToken<ArrayList<TicketAction>> typeToken = new TypeToken<ArrayList<TicketAction>>() {
        };
        Type type = typeToken.getType();
        ticketMeta.setTicketActions(GsonUtils.getGson().fromJson(response, type));
        // ticket type
        int idx = cursor.getColumnIndex(Columns.MASTER_TYPE.key);
        // getColumnIndex returns -1 when the cursor has no column with that name. Each optional
        // field is then left at the object's default instead of failing.
        if (idx != -1) {
            ticketMeta.setMasterType(cursor.getString(idx));
        }

        // price
        idx = cursor.getColumnIndex(Columns.PRICE.key);
        if (idx != -1) {
            ticketMeta.setPriceString(cursor.getString(idx));
        }

        // vat
        idx = cursor.getColumnIndex(Columns.VAT.key);
        if (idx != -1) {
            ticketMeta.setVatString(cursor.getString(idx));
        }

        // currency
        idx = cursor.getColumnIndex(Columns.CURRENCY.key);
        if (idx != -1) {
            ticketMeta.setCurrency(cursor.getString(idx));
        }

        // device identifier
        idx = cursor.getColumnIndex(Columns.DEVICE_IDENTIFIER.key);
        if (idx != -1) {
            ticketMeta.setDeviceIdentifier(cursor.getString(idx));
        }

        // activation (optional)
        idx = cursor.getColumnIndex(Columns.ACTIVATION.key);
        if (idx != -1) {
            response = cursor.getString(idx);
            // Activation is stored as Gson JSON, the same as parameters.
            ticketMeta.setActivation(GsonUtils.getGson().fromJson(response, Activation.class));
        }

        // ReturnTripValidityBegin (optional)
        idx = cursor.getColumnIndex(Columns.RETURN_TRIP_VALIDITY_BEGIN.key);
        if (idx != -1) {
            // -1 is the stored value for "no return trip begin" and becomes null. Any other value
            // is treated as epoch milliseconds for a Date, mirroring Date.getTime() in
            // putIntoContentValues.
            ticketMeta.setReturnTripValidityBegin((cursor.getLong(idx) != -1) ? new Date(cursor.getLong(idx))
                    : null);
        }

        // ReturnTripValidityEnd (optional)
        idx = cursor.getColumnIndex(Columns.RETURN_TRIP_VALIDITY_END.key);
        if (idx != -1) {
            // Same -1 to null decoding as the return trip begin above.
            ticketMeta.setReturnTripValidityEnd((cursor.getLong(idx) != -1) ? new Date(cursor.getLong(idx))
                    : null);
        }

        return ticketMeta;
    }

    @Override
    protected ContentValues putIntoContentValues(ContentValues initialValues, BaseTicketMeta data) {
        initialValues.put(Columns.META_ID.key, data.getMetaId());
        initialValues.put(Columns.PURCHASE_ID.key, data.getPurchaseId());
        // The backend key always comes from the current backend identifier, not from
        // data.getBackendKey(), so saving an object stamps it with the active backend.
        initialValues.put(Columns.BACKEND_KEY.key, BackendIdentifierFactory.INSTANCE.create().getBackendIdentifier());
        initialValues.put(Columns.TITLE.key, data.getTitle());
        initialValues.put(Columns.DESCRIPTION.key, data.getDescription());
        initialValues.put(Columns.ANONYMOUS.key, data.isAnonymous() ? 1 : 0);
        initialValues.put(Columns.CUSTOMER_CODE.key, data.getCustomerCode());
        initialValues.put(Columns.VU_NAME.key, data.getVUName());
        initialValues.put(Columns.VU_ROLE.key, data.getVURole());
        initialValues.put(Columns.VALIDITY_BEGIN.key, data.getValidityBegin());
        initialValues.put(Columns.VALIDITY_END.key, data.getValidityEnd());
        initialValues.put(Columns.DISPLAY_VALID_END.key, data.getDisplayValidEnd());
        initialValues.put(Columns.DISPLAY_TICKET_TEMPLATE_END.key, data.getDisplayTicketTemplateEnd());
        initialValues.put(Columns.VALID_DATETIME_STRING.key, data.getValidDatetimeString());
        initialValues.put(Columns.DISTRIBUTION_METHOD.key, data.getDistributionMethod());

        // When the object has no purchase date, the current timestamp is stored instead, so every
        // saved row has a value for the purchase-time sorts.
        if (data.getPurchaseDatetimeAsDate() == null) {
            initialValues.put(Columns.PURCHASE_DATETIME.key, ServiceUtils.getCurrentTimestamp());
        } else {
            initialValues.put(Columns.PURCHASE_DATETIME.key, data.getPurchaseDatetime());
        }

        initialValues.put(Columns.HAS_TEMPLATE.key, data.hasTemplate() ? 1 : 0);
        // Nested objects are stored as Gson JSON text and parsed back in getObjectFromCursor.
        initialValues.put(Columns.PARAMETERS.key, GsonUtils.getGson().toJson(data.getParameters()));
        initialValues.put(Columns.NEXT_ACTIONS.key, GsonUtils.getGson().toJson(data.getTicketActions()));
        // ticket type
        initialValues.put(Columns.MASTER_TYPE.key, data.getMasterType());
        // price
        initialValues.put(Columns.PRICE.key, data.getPriceString());
        // vat
        initialValues.put(Columns.VAT.key, data.getVatString());
        // currency
        initialValues.put(Columns.CURRENCY.key, data.getCurrency());
        // device identifier
        initialValues.put(Columns.DEVICE_IDENTIFIER.key, data.getDeviceIdentifier());
        // activation (optional)
        initialValues.put(Columns.ACTIVATION.key, GsonUtils.getGson().toJson(data.getActivation()));

        // A null return trip time is encoded as -1, which getObjectFromCursor turns back into
        // null. Otherwise the value is the Date's epoch milliseconds.
        long returnTripValBegin = (data.getReturnTripValidityBegin() != null) ? data.getReturnTripValidityBegin().getTime() : -1;
        initialValues.put(Columns.RETURN_TRIP_VALIDITY_BEGIN.key, returnTripValBegin);

        long returnTripValEnd = (data.getReturnTripValidityEnd() != null) ? data.getReturnTripValidityEnd().getTime() : -1;
        initialValues.put(Columns.RETURN_TRIP_VALIDITY_END.key, returnTripValEnd);
        return initialValues;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Maps each logical field to its column name in ticket_meta. The selections and the two
     * mapping methods use key, while the query-building code in getFutureTickets, getValidTickets,
     * getAllTickets and getAllTicketsSortByPurchaseDateTime concatenates constants without key.
     */
    public enum Columns {

        META_ID("meta_id"),

        PURCHASE_ID("purchase_id"),

        BACKEND_KEY("backend_key"),

        TITLE("title"),

        DESCRIPTION("description"),

        ANONYMOUS("anonymous"),

        CUSTOMER_CODE("customer_code"),

        VU_NAME("vu_name"),

        VU_ROLE("vu_role"),

        VALIDITY_BEGIN("validity_begin"),

        VALIDITY_END("validity_end"),

        DISPLAY_VALID_END("display_valid_end"),

        DISPLAY_TICKET_TEMPLATE_END("display_ticket_template_end"),

        VALID_DATETIME_STRING("valid_datetime_string"),

        HAS_TEMPLATE("has_template"),

        PURCHASE_DATETIME("purchase_datetime"),

        DISTRIBUTION_METHOD("distribution_method"),

        @Deprecated
        AZTEC_CONTENT("aztec_content"),

        @Deprecated
        PARAMETERS("parameters"),

        NEXT_ACTIONS("next_actions"),

        /**
         * optional
         */
        MASTER_TYPE("master_type"),

        /**
         * optional
         */
        PRICE("price"),

        /**
         * optional
         */
        VAT("vat"),

        /**
         * optional
         */
        CURRENCY("currency"),

        /**
         * optional
         */
        DEVICE_IDENTIFIER("device_identifier"),

        /**
         * optional
         */
        ACTIVATION("activation"),

        /**
         * optional
         */
        RETURN_TRIP_VALIDITY_BEGIN("return_trip_validity_begin"),

        /**
         * optional
         */
        RETURN_TRIP_VALIDITY_END("return_trip_validity_end");

        /**
         * key
         */
        public String key;

        /**
         * Each constant stores its SQL column name, which the peer reads through the key field.
         */
        Columns(String key) {
            this.key = key;
        }
    }

}
