package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.JsonProductIdentifierTickeos;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.manifest.HolidayPeer;
import de.rendavia.mticket.peer.manifest.HtaccessStoragePeer;
import de.rendavia.mticket.peer.manifest.MessageHistoryPeer;
import de.rendavia.mticket.peer.manifest.MessagePeer;
import de.rendavia.mticket.peer.manifest.SemesterPeer;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.PersonalTopSellerPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.product.ProductPresetPeer;
import de.rendavia.mticket.peer.storage.StoragePeer;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A process-wide singleton obtained through getInstance. Its close is a no-op, so one connection
 * stays open and is shared by every caller.
 */
public class DatabaseProvider extends SQLiteOpenHelper {
    public static final int ID_NONE = -1;

    private static final String TAG = "DatabaseProvider";
    private static final String DATABASE_NAME = "mTicket.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion. The switch there needs a case for the previous value, or existing installs fall
     * into the default branch and lose all data. onConfigure also compares the stored version
     * against this value.
     */
    private static final int DATABASE_VERSION = 51;

    private static final String TABLE_NAME_BLOCK = "layout_block";
    private static final String TABLE_NAME_FIELD = "layout_field";

    /**
     * Built once, under the class lock in getInstance, and never replaced.
     */
    private static DatabaseProvider sInstance;
    /**
     * Holds the application context weakly. Migration steps read it to clear SharedPrefs entries.
     * It is set in getInstance before the helper can open the database, so it is already filled
     * when any upgrade step runs.
     */
    private static WeakReference<Context> sContext;
    /**
     * Only ever assigned true, in onUpgrade and onDowngrade. Once set, it stays true for the rest
     * of the process. On a fresh install, where only onCreate runs, it stays false.
     */
    private static boolean sDatabaseChanged;

    /**
     * Private so that getInstance is the only way to build the helper. The null cursor factory
     * selects the framework's default cursors.
     */
    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Removes the manifest sync timestamp and the product hash to force reloading the manifest.
     * Deletes, drops and re-creates the product, widget item, personal_top_seller and credit
     * tables with the product identifier schema.
     */
    private static void addProductIdentifier(SQLiteDatabase db) {
        // remove timestamp hence we just added productIdentifier
        SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);

        // Runs only during the version 40 step. Each of the four tables must exist at that point:
        // a missing one makes DELETE or DROP throw SQLException, and onUpgrade answers that by
        // rebuilding the whole database.
        db.delete("product", null, null);
        db.delete("widgetitem", null, null);
        db.delete("personal_top_seller", null, null);
        db.delete("credit", null, null);

        // Plain DROP TABLE, without IF EXISTS, fails on an absent table; that failure falls into
        // the same catch-and-rebuild path in onUpgrade.
        db.execSQL("DROP TABLE product");
        db.execSQL("DROP TABLE widgetitem");
        db.execSQL("DROP TABLE personal_top_seller");
        db.execSQL("DROP TABLE credit");

        // The tables are recreated with the current full schema, including columns added by later
        // versions. As a result, later steps on these tables find their columns present and skip.
        // For example, the version 41 step finds the html ticket description column already there,
        // so it deletes no products and clears no preferences.
        createTableProduct(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableCredit(db);
    }

    /**
     * Most columns are declared without a type, so SQLite gives them no type affinity and stores
     * each value as it was bound. _ID INTEGER PRIMARY KEY is an alias of the rowid and is assigned
     * automatically when omitted.
     */
    private static void createTableAppWidgetItem(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE widgetitem (");
        query.append("_ID INTEGER PRIMARY KEY, ");

        query.append("position, ");
        query.append("type, ");
        query.append("state, ");
        query.append("title, ");
        query.append("subtitle, ");
        query.append("object_identifier, ");
        query.append("price, ");
        query.append("locname, ");
        query.append("data");

        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * Recreated empty in the version 40 step, so credit rows never survive that migration.
     */
    private static void createTableCredit(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE credit (");
        query.append("_ID INTEGER PRIMARY KEY, ");

        query.append("backend TEXT, ");
        query.append("product_identifier TEXT, ");
        query.append("name TEXT, ");
        query.append("credit_text TEXT, ");
        query.append("desc TEXT");

        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * The product identifier column is NOT NULL, so every insert has to supply it; the version 40
     * migration fills it for each copied row. This definition already contains product_ref,
     * product_path and both next action columns, so the later column-adding steps for favorite
     * find nothing to do on a table built here.
     */
    private static void createTableFavorite(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE favorite( ");
        query.append(FavoritePeer.PRIMARY_KEY).append(" INTEGER PRIMARY KEY, ");
        query.append(FavoritePeer.Columns.BACKEND_KEY.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.FAVORITE_ORDER.key).append(" INTEGER, ");

        query.append(FavoritePeer.Columns.FAVORITE_NAME.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.FAVORITE_PRODUCT_IDENTIFIER.key)
                .append(" TEXT NOT NULL, ");
        query.append(FavoritePeer.Columns.PRODUCT_REF.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.PRODUCT_PATH.key).append(" TEXT, ");

        query.append(FavoritePeer.Columns.FAVORITE_FIELD_VALUES.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.FAVORITE_FIELD_SUMMARY.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.NEXT_ACTION_TYPE.key).append(" TEXT, ");
        query.append(FavoritePeer.Columns.NEXT_ACTION.key).append(" TEXT ");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * A single TEXT column per row, plus an integer key that aliases the rowid.
     */
    private static void createTableHoliday(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE holidays( ");
        query.append("holidays_id INTEGER PRIMARY KEY, ");

        query.append(HolidayPeer.Columns.HOLIDAYS.key).append(" TEXT);");
        db.execSQL(query.toString());
    }

    /**
     * The port is stored as INTEGER and the remaining connection fields as TEXT, one row per
     * stored entry.
     */
    private static void createTableHtaccessStorage(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE htaccess_storage( ");
        query.append(HtaccessStoragePeer.PRIMARY_KEY).append(" INTEGER PRIMARY KEY, ");
        query.append(HtaccessStoragePeer.Columns.PROTOCOL.key).append(" TEXT, ");
        query.append(HtaccessStoragePeer.Columns.PORT.key).append(" INTEGER, ");

        query.append(HtaccessStoragePeer.Columns.HOST.key).append(" TEXT, ");
        query.append(HtaccessStoragePeer.Columns.REALM.key).append(" TEXT, ");
        query.append(HtaccessStoragePeer.Columns.USERNAME.key).append(" TEXT, ");
        query.append(HtaccessStoragePeer.Columns.PASSWORD.key).append(" TEXT ");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * Time, type and kind are integer columns; method, args, result and exception are stored as
     * text.
     */
    private static void createTableInvocation(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE invocation (");
        query.append("_ID INTEGER PRIMARY KEY, ");

        query.append("time INTEGER, ");
        query.append("type INTEGER, ");
        query.append("kind INTEGER, ");
        query.append("method TEXT, ");
        query.append("args TEXT, ");
        query.append("result TEXT, ");
        query.append("exception TEXT");

        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * Keyed by a TEXT id, so inserting an id that already exists violates the primary key. Fresh
     * installs get the backend column here; older installs receive it from
     * upgradeTableLocationAddBackendColumn.
     */
    private static void createTableLocation(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE location ");
        query.append("(");
        query.append("id").append(" ").append("TEXT PRIMARY KEY, ");

        query.append("type").append(" ").append("INTEGER, ");
        query.append("name").append(" ").append("TEXT, ");
        query.append("region").append(" ").append("TEXT, ");

        query.append("complete_name").append(" ").append("TEXT, ");
        query.append("lat").append(" ").append("REAL, ");
        query.append("lon").append(" ").append("REAL, ");
        query.append("time").append(" ").append("INTEGER, ");

        query.append("backend").append(" ").append("TEXT");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * The error count and retry date are INTEGER; all other fields, the date among them, are TEXT.
     */
    private static void createTableLogMessages(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE log_messages( ");
        query.append(LogMessagePeer.PRIMARY_KEY).append(" INTEGER PRIMARY KEY, ");
        query.append(LogMessagePeer.Columns.BACKEND_KEY.key).append(" TEXT, ");
        query.append(LogMessagePeer.Columns.MESSAGE_CODE.key).append(" TEXT, ");

        query.append(LogMessagePeer.Columns.MESSAGE.key).append(" TEXT, ");
        query.append(LogMessagePeer.Columns.DATE.key).append(" TEXT, ");
        query.append(LogMessagePeer.Columns.PARAMS.key).append(" TEXT, ");
        query.append(LogMessagePeer.Columns.ERRORCOUNT.key).append(" INTEGER, ");

        query.append(LogMessagePeer.Columns.RETRYDATE.key).append(" INTEGER ");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * Keyed by a TEXT message id. The from and to column names are wrapped in double quotes, so
     * SQLite parses them as identifiers even if they match SQL keywords.
     */
    private static void createTableMessage(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();

        query.append("CREATE TABLE message (");
        query.append(MessagePeer.Columns.ID.key).append(" TEXT PRIMARY KEY, \"");
        query.append(MessagePeer.Columns.FROM.key).append("\" INTEGER, \"");
        query.append(MessagePeer.Columns.TO.key).append("\" INTEGER, ");
        query.append(MessagePeer.Columns.TYPE.key).append(" TEXT, ");
        query.append(MessagePeer.Columns.INTERVAL.key).append(" TEXT, ");
        query.append(MessagePeer.Columns.TITLE.key).append(" TEXT, ");
        query.append(MessagePeer.Columns.CONTENT.key).append(" TEXT, ");
        query.append(MessagePeer.Columns.ACTIONS.key).append(" TEXT);");

        db.execSQL(query.toString());
    }

    /**
     * One row per message id. The shown and cancel dates are INTEGER, the session ids TEXT, and
     * the never-show-again value is an INTEGER.
     */
    private static void createTableMessageHistory(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();

        query.append("CREATE TABLE message_history (");
        query.append(MessageHistoryPeer.Columns.ID.key)
                .append(" TEXT PRIMARY KEY, ");
        query.append(MessageHistoryPeer.Columns.LAST_SHOWN_DATE.key)
                .append(" INTEGER, ");
        query.append(MessageHistoryPeer.Columns.LAST_SHOWN_SESSION_ID.key)
                .append(" TEXT, ");
        query.append(MessageHistoryPeer.Columns.LAST_CANCEL_DATE.key)
                .append(" INTEGER, ");
        query.append(MessageHistoryPeer.Columns.LAST_CANCEL_SESSION_ID.key)
                .append(" TEXT, ");
        query.append(MessageHistoryPeer.Columns.NEVER_SHOW_AGAIN.key)
                .append(" INTEGER);");

        db.execSQL(query.toString());
    }

    /**
     * Includes both next action columns, so upgradeTablePersonalTopSellerAddNextAction does
     * nothing on a table built here. The product identifier is NOT NULL.
     */
    private static void createTablePersonalTopSeller(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE personal_top_seller( ");
        query.append(PersonalTopSellerPeer.PRIMARY_KEY).append(" INTEGER PRIMARY KEY, ");

        query.append(PersonalTopSellerPeer.Columns.BACKEND_KEY.key).append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.CUSTOMER_CODE.key).append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_ORDER.key)
                .append(" INTEGER, ");

        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_NAME.key)
                .append(" TEXT, ");

        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.key)
                .append(" TEXT NOT NULL, ");
        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.key)
                .append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_PARAMETERS.key)
                .append(" TEXT, ");

        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_PARAMETERS_HASH.key)
                .append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.PERSONAL_TOP_SELLER_WEIGHT.key)
                .append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.NEXT_ACTION_TYPE.key).append(" TEXT, ");
        query.append(PersonalTopSellerPeer.Columns.NEXT_ACTION.key).append(" TEXT ");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * The primary key is a TEXT product identifier, written as a literal rather than a peer
     * constant. This schema already contains every column that the product upgrade steps add.
     */
    private static void createTableProduct(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE product( ");
        query.append("product_identifier").append(" ").append("TEXT PRIMARY KEY, ");

        query.append(ProductPeer.Columns.TICKET_NAME.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.TICKET_MATCHING_NAME.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.TICKET_DESCRIPTION.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.TICKET_DESCRIPTION_HTML.key).append(" ").append("TEXT, ");

        query.append(ProductPeer.Columns.VU_NAME.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.VU_ROLE.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.SORT_ORDER.key).append(" ").append("INTEGER, ");

        query.append(ProductPeer.Columns.VISIBLE.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.SALE_DATE_FROM.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.SALE_DATE_TO.key).append(" ").append("INTEGER, ");

        query.append(ProductPeer.Columns.ANONYMOUS.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.IS_UNSALEABLE.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.INSTANTLY_VALIDITY_HINT.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.DIVERGENT_PRICE_HINT.key).append(" ").append("TEXT, ");
        query.append(ProductPeer.Columns.PURCHASABLE_VIA_TIMETABLE.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.VISIBLE_IN_PRODUCTLIST.key).append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.key)
                .append(" ").append("INTEGER, ");
        query.append(ProductPeer.Columns.EXTERNAL_ID.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.PROCESS_CHANGE_RELATION.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.STORABLE_AS_FAVORITE.key).append(" INTEGER, ");
        query.append(ProductPeer.Columns.NEEDS_AUTHENTICATION.key).append(" INTEGER, ");
        query.append(ProductPeer.Columns.SEMESTER_TYPE.key).append(" INTEGER, ");

        query.append(ProductPeer.Columns.TOP_SELLER.key).append(" INTEGER, ");
        query.append(ProductPeer.Columns.TOP_SELLER_SORT_ORDER.key).append(" INTEGER, ");
        query.append(ProductPeer.Columns.TOP_SELLER_CATEGORY_NAME.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.STARTING_PRICE.key).append(" TEXT,");
        query.append(ProductPeer.Columns.CURRENCY.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.BLOCKS.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.NEEDS_CONTINGENTATION_REQUEST.key).append(" INTEGER, ");

        query.append(ProductPeer.Columns.NEXT_ACTION.key).append(" TEXT, ");
        query.append(ProductPeer.Columns.MASTER_TYPE.key).append(" TEXT");
        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * Maps an identifier to a CartProduct stored as text, one row per identifier.
     */
    private static void createTableProductPresets(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE product_presets (");
        query.append(ProductPresetPeer.Columns.IDENTIFIER.key).append(" TEXT PRIMARY KEY, ");
        query.append(ProductPresetPeer.Columns.CART_PRODUCT.key).append(" TEXT");
        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * There is no primary key; the table-level UNIQUE constraint allows at most one row per
     * (backend, identifier) pair. An insert that repeats a pair violates that constraint.
     */
    private static void createTableResource(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE resource (");
        query.append("backend TEXT, ");
        query.append("identifier TEXT, ");
        query.append("hash TEXT, ");
        query.append("mimetype TEXT, ");
        query.append("size INTEGER, ");
        query.append("url TEXT, ");
        query.append("UNIQUE (").append("backend").append(", ");
        query.append("identifier").append(")");
        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * Holds one hash per backend, because backend is the primary key.
     */
    private static void createTableResourceHash(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE resource_hash (");
        query.append("backend TEXT PRIMARY KEY, ");
        query.append("hash TEXT");
        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * The name is declared VARCHAR(255), which SQLite treats as TEXT affinity and does not
     * truncate to 255 characters.
     */
    private static void createTableSemester(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE semester( ");
        query.append("semester_id INTEGER PRIMARY KEY, ");

        query.append(SemesterPeer.Columns.SEMESTER_TYPE.key).append(" INTEGER, ");
        query.append(SemesterPeer.Columns.NAME.key).append(" VARCHAR(255), ");
        query.append(SemesterPeer.Columns.BEGIN.key).append(" INTEGER, ");
        query.append(SemesterPeer.Columns.END.key).append(" INTEGER");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * Called both from onCreate and from the version 49 upgrade step. An existing storage table
     * makes the CREATE throw, which onUpgrade turns into a full rebuild.
     */
    private void createTableStorage(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();

        query.append("CREATE TABLE storage (");
        query.append(StoragePeer.Columns.ID.key).append(" TEXT PRIMARY KEY, ");
        query.append(StoragePeer.Columns.STORAGE_NAME.key).append(" TEXT, ");
        query.append(StoragePeer.Columns.STORAGE_KEY.key).append(" TEXT, ");
        query.append(StoragePeer.Columns.STORAGE_VALUE.key).append(" TEXT, ");
        query.append(StoragePeer.Columns.STORAGE_UPDATED_AT.key).append(" INTEGER ");
        query.append(");");

        db.execSQL(query.toString());
    }

    /**
     * Only the exact spelling INTEGER PRIMARY KEY makes a column a rowid alias in SQLite. With
     * int, _ID is an ordinary unique key and is not filled in automatically. The other columns
     * have no declared type, and UNIQUE (backend, server_id) allows one row per server within a
     * backend.
     */
    private static void createTableTConnectServers(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE tconnect_server ");
        query.append("(");
        query.append("_ID int PRIMARY KEY, ");

        query.append("backend, ");
        query.append("server_id, ");
        query.append("label, ");
        query.append("auth_uri, ");
        query.append("done_uri, ");

        query.append("registration_done_uri, ");
        query.append("request_code_param, ");
        query.append("request_error_param, ");
        query.append("request_error_desc_param, ");
        query.append("logo_ident, ");

        query.append("UNIQUE (backend, server_id)");
        query.append(")");

        db.execSQL(query.toString());
    }

    /**
     * The UNIQUE (purchase_id, backend_key) constraint is what allows ticket_meta to reference
     * this column pair: SQLite requires a foreign key's parent columns to be a primary key or
     * carry a unique index.
     */
    private static void createTableTicket(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ticket( ");
        query.append(TicketPeer.Columns.TICKET_ID.key).append(" TEXT PRIMARY KEY, ");
        query.append(TicketPeer.Columns.PURCHASE_ID.key).append(" TEXT NOT NULL, ");

        query.append(TicketPeer.Columns.BACKEND_KEY.key).append(" TEXT NOT NULL, ");
        query.append(TicketPeer.Columns.META.key).append(" TEXT, ");
        query.append(TicketPeer.Columns.META_SIGNATURE.key).append(" TEXT, ");

        query.append(TicketPeer.Columns.TEMPLATE.key).append(" TEXT, ");
        query.append(TicketPeer.Columns.TEMPLATE_SIGNATURE.key).append(" TEXT, ");
        query.append(TicketPeer.Columns.CERTIFICATE.key).append(" TEXT, ");
        query.append(TicketPeer.Columns.AZTEC_CONTENT.key).append(" TEXT, ");

        query.append("UNIQUE (").append(TicketPeer.Columns.PURCHASE_ID.key).append(", ");
        query.append(TicketPeer.Columns.BACKEND_KEY.key).append(")");

        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * The composite foreign key cascades. Deleting a ticket removes its meta rows, and changing a
     * ticket's purchase id or backend key updates them. This happens only while foreign keys are
     * enabled, which onConfigure and onOpen arrange for non-downgrade opens.
     */
    private static void createTableTicketMeta(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ticket_meta( ");
        query.append(TicketMetaPeer.Columns.META_ID.key).append(" TEXT PRIMARY KEY, ");
        query.append(TicketMetaPeer.Columns.PURCHASE_ID.key).append(" TEXT NOT NULL, ");

        query.append(TicketMetaPeer.Columns.BACKEND_KEY.key).append(" TEXT NOT NULL, ");
        query.append(TicketMetaPeer.Columns.TITLE.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.DESCRIPTION.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.ANONYMOUS.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.CUSTOMER_CODE.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.VU_NAME.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.VU_ROLE.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.VALIDITY_BEGIN.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.VALIDITY_END.key).append(" INTEGER, ");

        query.append(TicketMetaPeer.Columns.DISPLAY_VALID_END.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.DISPLAY_TICKET_TEMPLATE_END.key)
                .append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.VALID_DATETIME_STRING.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.HAS_TEMPLATE.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.PURCHASE_DATETIME.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.DISTRIBUTION_METHOD.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.PARAMETERS.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.NEXT_ACTIONS.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.MASTER_TYPE.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.PRICE.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.VAT.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.CURRENCY.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.DEVICE_IDENTIFIER.key).append(" TEXT, ");
        query.append(TicketMetaPeer.Columns.ACTIVATION.key).append(" TEXT, ");

        query.append(TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_BEGIN.key).append(" INTEGER, ");
        query.append(TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_END.key).append(" INTEGER, ");

        query.append("FOREIGN KEY (").append(TicketMetaPeer.Columns.PURCHASE_ID.key).append(", ");
        query.append(TicketMetaPeer.Columns.BACKEND_KEY.key).append(") REFERENCES ");
        query.append("ticket(");
        query.append(TicketPeer.Columns.PURCHASE_ID.key).append(", ");
        query.append(TicketPeer.Columns.BACKEND_KEY.key).append(") ");
        query.append("ON UPDATE CASCADE ON DELETE CASCADE");
        query.append(");");
        db.execSQL(query.toString());
    }

    /**
     * AUTOINCREMENT makes SQLite keep the sqlite_sequence table. getTableNames leaves that table
     * out, because it cannot be dropped.
     */
    private static void createTableTicketUser(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE ticketuser (");
        query.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        query.append("backend_key TEXT, ");
        query.append("first_name TEXT, ");
        query.append("last_name TEXT, ");
        query.append("birthday INTEGER, ");
        query.append("icon BLOB, ");
        query.append("data TEXT");
        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * Keyed by widget_id. No column declares a type, so widget_id is an ordinary unique key rather
     * than a rowid alias.
     */
    private static void createTableWidget(SQLiteDatabase db) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE appwidget (");
        query.append("widget_id PRIMARY KEY, ");
        query.append("width, ");
        query.append("height, ");
        query.append("type");
        query.append(')');
        db.execSQL(query.toString());
    }

    /**
     * Drops the tables in the reverse of the order in which sqlite_master lists them.
     */
    private static void dropAllTables(SQLiteDatabase db) {
        List<String> tables = getTableNames(db);
        dropTables(db, tables);
    }

    /**
     * Every caller runs this before dropAllTables.
     */
    private static void dropAllTriggers(SQLiteDatabase db) {
        List<String> triggers = getTriggerNames(db);
        dropTriggers(db, triggers);
    }

    @SuppressLint("NewApi")
    private static void dropTables(SQLiteDatabase db, List<String> tables) {
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    /**
     * Like dropTables, IF EXISTS makes a trigger name that isn't present a no-op.
     */
    private static void dropTriggers(SQLiteDatabase db, List<String> triggers) {
        for (String trigger : triggers) {
            db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
        }
    }

    /**
     * Only the first call's context matters: it is reduced to the application context and kept
     * weakly, and later calls ignore their argument. Because the method is synchronized,
     * concurrent first calls still build a single instance.
     */
    public static synchronized DatabaseProvider getInstance(Context context) {
        if (sInstance == null) {
            sContext = new WeakReference<>(context.getApplicationContext());
            sInstance = new DatabaseProvider(sContext.get());
        }
        return sInstance;
    }

    public static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return columns;
    }

    /**
     * Leaves out android_metadata and sqlite_sequence. The framework maintains the first, and
     * SQLite refuses to drop the second.
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
            // List.remove(Object) quietly ignores a name that isn't present, so a database without
            // AUTOINCREMENT tables is handled as well.
            names.remove("android_metadata");
            names.remove("sqlite_sequence");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The list is reversed so that tables created later, which may reference earlier ones, are
        // dropped first. For example, ticket_meta appears after ticket in the creation order and
        // is therefore dropped before it.
        Collections.reverse(names);
        return names;
    }

    /**
     * Reads trigger names from sqlite_master the same way getTableNames reads table names, but
     * without exclusions or reordering.
     */
    private static List<String> getTriggerNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'", null);
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return names;
    }

    /**
     * This method will return {@code true} if the database was upgraded or downgraded.
     * In any of those cases the schema of the database was changed
     * and maybe we need to adapt other stuff arround the tables.
     *
     * @return <code>true</code> if database schema has changed, <code>false</code> otherwise
     */
    public static boolean hasDatabaseStructureChanged() {
        // Reads the static flag that onUpgrade and onDowngrade set.
        return sDatabaseChanged;
    }

    /**
     * Runs only in the version 40 step, after addProductIdentifier. The trigger is dropped again
     * in the version 44 step, and IF EXISTS keeps both drops harmless when the trigger is absent.
     */
    private static void updateProductIdentifierInFavorites(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");

        // SQLite's ALTER TABLE cannot add a NOT NULL column without a default or remove the old
        // product id column. The table is therefore renamed, rebuilt from the current schema,
        // refilled row by row, and the old copy is dropped.
        String oldFavoriteTableName = "favorite_old";
        // rename table to add new column
        db.execSQL("ALTER TABLE favorite RENAME TO " + oldFavoriteTableName);

        // create new table
        createTableFavorite(db);

        // copy previous state from old table
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(FavoritePeer.Columns.FAVORITE_ID.key).append(", ");
        query.append(FavoritePeer.Columns.BACKEND_KEY.key).append(", ");
        query.append(FavoritePeer.Columns.FAVORITE_ORDER.key).append(", ");

        query.append(FavoritePeer.Columns.FAVORITE_NAME.key).append(", ");
        query.append(FavoritePeer.Columns.FAVORITE_PRODUCT_ID_OLD.key).append(", ");
        query.append(FavoritePeer.Columns.PRODUCT_REF.key).append(", ");
        query.append(FavoritePeer.Columns.PRODUCT_PATH.key).append(", ");

        query.append(FavoritePeer.Columns.FAVORITE_FIELD_VALUES.key).append(", ");
        query.append(FavoritePeer.Columns.FAVORITE_FIELD_SUMMARY.key).append(" ");

        query.append("FROM ").append(oldFavoriteTableName);

        // Reads the old integer product id column, which exists only in favorite_old; the rebuilt
        // table replaces it with the product identifier column.
        Cursor c = db.rawQuery(query.toString(), null);

        ContentValues values = new ContentValues();
        while (c.moveToNext()) {
            values.clear();

            // For example, an old product id of 17 becomes an identifier with id 17, type
            // "TICKeos" and service "tickeos". Its serialized JSON is written into the NOT NULL
            // identifier column.
            int productId = c.getInt(c.getColumnIndex(FavoritePeer.Columns.FAVORITE_PRODUCT_ID_OLD.key));
            JsonProductIdentifierTickeos productIdentifier = new JsonProductIdentifierTickeos(productId);
            productIdentifier.setType("TICKeos");
            productIdentifier.setService("tickeos");

            String serializedJsonString = c.getString(c.getColumnIndex(FavoritePeer.Columns.FAVORITE_FIELD_VALUES.key));
            // String.valueOf turns a null column into the text "null", and Gson parses that as
            // null. A favorite without field values therefore keeps a null field values column.
            CartProduct product = GsonUtils.getGson().fromJson(String.valueOf(serializedJsonString), CartProduct.class);
            // The saved cart product gets an identifier built from its own product id, in the same
            // way as the favorite itself.
            if (product != null) {
                product.setProductIdentifier(new JsonProductIdentifierTickeos(product.getProductId()));
            }

            // Each sub-product value is parsed, given an identifier from its product id and
            // written back into the same entry. setValue replaces the element inside the
            // JsonObject that is later reattached to the product. A value that parses to null is
            // left unchanged.
            JsonObject subProducts = product != null ? product.getSubProducts() : null;
            if (subProducts != null) {
                Set<Map.Entry<String, JsonElement>> entrySet = subProducts.entrySet();
                for (Map.Entry<String, JsonElement> productEntry : entrySet) {
                    CartProduct subProduct =
                            GsonUtils.getGson().fromJson(productEntry.getValue(), CartProduct.class);
                    if (subProduct != null) {
                        subProduct
                                .setProductIdentifier(new JsonProductIdentifierTickeos(subProduct.getProductId()));
                        productEntry.setValue(
                                GsonUtils.getGson().toJsonTree(subProduct, CartProduct.class));
                    }
                }
            }

            // Puts the rewritten sub-product object back on the product before the product is
            // serialized into the field values column.
            if (product != null) {
                product.setSubProducts(subProducts);
            }

            // The old favorite id is copied, so each favorite keeps the primary key it had before
            // the migration.
            String columnKey = FavoritePeer.Columns.FAVORITE_ID.key;
            values.put(columnKey, c.getInt(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.BACKEND_KEY.key;
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.FAVORITE_ORDER.key;
            // The order is read as a string, but the new column is declared INTEGER. Its affinity
            // stores numeric text such as "3" as the integer 3.
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.FAVORITE_NAME.key;
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.FAVORITE_PRODUCT_IDENTIFIER.key;
            values.put(columnKey, productIdentifier.getSerializedJsonString());

            columnKey = FavoritePeer.Columns.PRODUCT_REF.key;
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.PRODUCT_PATH.key;
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            columnKey = FavoritePeer.Columns.FAVORITE_FIELD_VALUES.key;
            // A favorite whose field values were null, or parsed to null, keeps a null field
            // values column.
            values.put(columnKey, product != null ? GsonUtils.getGson().toJson(product) : null);

            columnKey = FavoritePeer.Columns.FAVORITE_FIELD_SUMMARY.key;
            values.put(columnKey, c.getString(c.getColumnIndex(columnKey)));

            // SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing, so a
            // row that can't be inserted is dropped without ending the migration.
            db.insert("favorite", null, values);
        }
        c.close();

        // delete old table
        db.execSQL("DROP TABLE " + oldFavoriteTableName);
    }

    /**
     * Each of the three columns is checked separately, so a table that already has some of them
     * gets only the missing ones. The column list is read once, before any column is added.
     */
    private void updateTableBaseTicketMetaAddActivationAndReturnTripValidity(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket_meta");
        if (!tableColumns.contains(TicketMetaPeer.Columns.ACTIVATION.key)) {
            String query = "ALTER TABLE ticket_meta ADD COLUMN " +
                    TicketMetaPeer.Columns.ACTIVATION.key + " TEXT;";
            db.execSQL(query);
        }
        if (!tableColumns.contains(TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_BEGIN.key)) {
            String query = "ALTER TABLE ticket_meta ADD COLUMN " +
                    TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_BEGIN.key + " INTEGER;";
            db.execSQL(query);
        }
        if (!tableColumns.contains(TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_END.key)) {
            String query = "ALTER TABLE ticket_meta ADD COLUMN " +
                    TicketMetaPeer.Columns.RETURN_TRIP_VALIDITY_END.key + " INTEGER;";
            db.execSQL(query);
        }
    }

    /**
     * This method updates the table
     * {@link de.rendavia.mticket.peer.ticket.TicketMetaPeer} by adding the next actions column.
     * If the column was added, it removes the last ticket sync timestamp.
     *
     * @param db - Reference of SQLite database
     */
    private void updateTableBaseTicketMetaAddNextActions(SQLiteDatabase db) {
        // The last ticket sync time is cleared only if this call actually adds the column, so
        // running the step on a table that already has the column changes no preferences.
        List<String> tableColumns = getTableColumns(db, "ticket_meta");
        if (!tableColumns.contains(TicketMetaPeer.Columns.NEXT_ACTIONS.key)) {
            String query = "ALTER TABLE ticket_meta ADD COLUMN " +
                    TicketMetaPeer.Columns.NEXT_ACTIONS.key + " TEXT;";
            db.execSQL(query);

            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_TICKET_SYNC);
        }
    }

    /**
     * This method updates the table
     * {@link de.rendavia.mticket.peer.product.FavoritePeer} by adding the next action columns.
     *
     * @param db - Reference to SQLite database
     */
    private void updateTableFavoriteAddNextAction(SQLiteDatabase db) {
        // The two columns are checked independently against one column list read beforehand.
        // Tables built by createTableFavorite already contain both.
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoritePeer.Columns.NEXT_ACTION_TYPE.key)) {
            String query = "ALTER TABLE favorite ADD COLUMN " +
                    FavoritePeer.Columns.NEXT_ACTION_TYPE.key + " TEXT;";
            db.execSQL(query);
        }
        if (!tableColumns.contains(FavoritePeer.Columns.NEXT_ACTION.key)) {
            String query = "ALTER TABLE favorite ADD COLUMN " +
                    FavoritePeer.Columns.NEXT_ACTION.key + " TEXT;";
            db.execSQL(query);
        }
    }

    /**
     * A no-op for tables recreated by the version 40 step or built by onCreate, because
     * createTablePersonalTopSeller already defines both columns.
     */
    private void updateTablePersonalTopSellerAddNextAction(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "personal_top_seller");
        if (!tableColumns.contains(PersonalTopSellerPeer.Columns.NEXT_ACTION_TYPE.key)) {
            String query = "ALTER TABLE personal_top_seller ADD COLUMN " +
                    PersonalTopSellerPeer.Columns.NEXT_ACTION_TYPE.key + " TEXT;";
            db.execSQL(query);
        }
        if (!tableColumns.contains(PersonalTopSellerPeer.Columns.NEXT_ACTION.key)) {
            String query = "ALTER TABLE personal_top_seller ADD COLUMN " +
                    PersonalTopSellerPeer.Columns.NEXT_ACTION.key + " TEXT;";
            db.execSQL(query);
        }
    }

    /**
     * Only request_error_param is checked; when it is missing, both error columns are added
     * together, without declared types. Tables built by createTableTConnectServers already have
     * both.
     */
    private void upgradeTConnectServerErrorParameters(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "tconnect_server");
        if (tableColumns.contains("request_error_param")) {
            return;
        }

        db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_param");
        db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_desc_param");
    }

    /**
     * Each of the two columns is added only if it is missing. Existing favorites get null in both.
     */
    private static void upgradeTableFavoritesAddProductRefAndPath(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "favorite");
        if (!tableColumns.contains(FavoritePeer.Columns.PRODUCT_REF.key)) {
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + FavoritePeer.Columns.PRODUCT_REF.key + " TEXT;");
        }
        if (!tableColumns.contains(FavoritePeer.Columns.PRODUCT_PATH.key)) {
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + FavoritePeer.Columns.PRODUCT_PATH.key + " TEXT;");
        }
    }

    /**
     * The early return keeps the update below from running twice. That matters because the update
     * relabels every row whose backend is null.
     */
    private static void upgradeTableLocationAddBackendColumn(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "location");
        if (tableColumns.contains("backend")) {
            return;
        }

        db.execSQL("ALTER TABLE location ADD COLUMN backend TEXT;");
        // existing locations belong to the currently active backend
        ContentValues values = new ContentValues();
        // Needs an active backend from BackendManager at the time of the upgrade. Because the
        // column was just added, "backend ISNULL" matches every existing row, so all of them are
        // assigned to that backend.
        values.put("backend", BackendManager.getActiveBackend().getKey());
        db.update("location", values, "backend ISNULL", null);
    }

    /**
     * This method alters table {@link de.rendavia.mticket.peer.product.ProductPeer}
     * by adding a new column to it.
     * If the column was added, it deletes all products and removes the element with key
     * {@link MobileShopPrefKey#LAST_MANIFEST_SYNC} from SharedPreferences
     *
     * @param db - Reference to SQLite database
     */
    private static void upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(SQLiteDatabase
                                                                                          db) {
        // Get all column names from product table
        List<String> tableColumns = getTableColumns(db, "product");
        // Set only when the ALTER runs, so product rows are deleted and the manifest sync time
        // cleared only on the upgrade that actually adds the column.
        boolean updated = false;
        StringBuilder query = new StringBuilder();

        // The ALTER prefix is always built, but it is executed only after a column name has been
        // appended.
        query.append("ALTER TABLE ");
        query.append("product");
        query.append(" ADD COLUMN ");
        if (!tableColumns.contains(ProductPeer.Columns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.key)) {
            query.append(ProductPeer.Columns.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.key)
                    .append(" INTEGER;");
            db.execSQL(query.toString());
            updated = true;

        }

        if (updated) {
            db.execSQL("DELETE FROM product");
            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * This method alters table {@link de.rendavia.mticket.peer.product.ProductPeer}
     * by adding a new column to it.
     *
     * @param db - Reference to SQLite database
     */
    private void upgradeTableProductAddContingentationRequired(SQLiteDatabase db) {
        // Get all column names from product table
        List<String> tableColumns = getTableColumns(db, "product");
        // The ALTER prefix is built regardless and executed only when the column is missing.
        // Existing products get null in the new column.
        StringBuilder query = new StringBuilder();

        query.append("ALTER TABLE ");
        query.append("product");
        query.append(" ADD COLUMN ");
        if (!tableColumns.contains(ProductPeer.Columns.NEEDS_CONTINGENTATION_REQUEST.key)) {
            query.append(ProductPeer.Columns.NEEDS_CONTINGENTATION_REQUEST.key)
                    .append(" INTEGER;");
            db.execSQL(query.toString());
        }
    }

    /**
     * This method deletes all product records to force reloads, removes the element with key
     * {@link MobileShopPrefKey#LAST_MANIFEST_SYNC} from SharedPreferences and adds the
     * divergent price hint column to the product table.
     *
     * @param db - Reference to SQLite database
     */
    private void upgradeTableProductAddDivergentPriceHint(SQLiteDatabase db) {
        // Get all column names from product table
        List<String> tableColumns = getTableColumns(db, "product");
        // Unlike most steps, this one deletes all products and clears the manifest sync time
        // before checking the column. It does so on every upgrade that passes through version 35,
        // even if the column already exists.
        db.execSQL("DELETE FROM product");
        SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        StringBuilder query = new StringBuilder();

        query.append("ALTER TABLE ")
                .append("product")
                .append(" ADD COLUMN ");

        if (!tableColumns.contains(ProductPeer.Columns.DIVERGENT_PRICE_HINT.key)) {

            query.append(ProductPeer.Columns.DIVERGENT_PRICE_HINT.key)
                    .append(" TEXT;");
            db.execSQL(query.toString());
        }
    }

    /**
     * This method deletes all products, removes the elements with keys
     * {@link MobileShopPrefKey#LAST_MANIFEST_SYNC} and {@link MobileShopPrefKey#PRODUCT_HASH}
     * from SharedPreferences and alters table
     * {@link de.rendavia.mticket.peer.product.ProductPeer} by adding new columns to it.
     *
     * @param db - Reference to SQLite database
     */
    private void upgradeTableProductAddExternalIdAndProcessChangeRelation(SQLiteDatabase db) {
        // Get all column names from product table
        List<String> tableColumns = getTableColumns(db, "product");
        // Deletes all products and clears both the manifest sync time and the product hash
        // unconditionally, before either column check.
        db.execSQL("DELETE FROM product");
        SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        StringBuilder query = new StringBuilder();

        query.append("ALTER TABLE ").append("product").append(" ADD COLUMN ");
        if (!tableColumns.contains(ProductPeer.Columns.EXTERNAL_ID.key)) {

            query.append(ProductPeer.Columns.EXTERNAL_ID.key)
                    .append(" TEXT;");

            db.execSQL(query.toString());
            query.setLength(0);
            query.append("ALTER TABLE ").append("product")
                    .append(" ADD COLUMN ");

        }
        if (!tableColumns.contains(ProductPeer.Columns.PROCESS_CHANGE_RELATION.key)) {
            query.append(ProductPeer.Columns.PROCESS_CHANGE_RELATION.key)
                    .append(" TEXT;");
            db.execSQL(query.toString());
        }
    }

    /**
     * Adds the master type column only when it is missing, leaving existing product rows in place
     * with null there.
     */
    private void upgradeTableProductAddMasterType(SQLiteDatabase db) {
        // Get all column names from product table
        List<String> tableColumns = getTableColumns(db, "product");
        StringBuilder query = new StringBuilder();

        query.append("ALTER TABLE ").append("product").append(" ADD COLUMN ");
        if (!tableColumns.contains(ProductPeer.Columns.MASTER_TYPE.key)) {
            query.append(ProductPeer.Columns.MASTER_TYPE.key)
                    .append(" TEXT;");
            db.execSQL(query.toString());
        }
    }

    /**
     * Adds the next action column to the product table. If the column was added, all products
     * are deleted and the manifest sync timestamp and product hash are removed.
     *
     * @param db - Reference to SQLite database
     */
    private static void upgradeTableProductAddNextAction(SQLiteDatabase db) {
        // Deleting products and clearing the manifest time and product hash happen only when this
        // call adds the column. The step therefore does nothing after version 40 has already
        // recreated the product table.
        List<String> tableColumns = getTableColumns(db, "product");
        if (!tableColumns.contains(ProductPeer.Columns.NEXT_ACTION.key)) {
            String query = "ALTER TABLE product ADD COLUMN " +
                    ProductPeer.Columns.NEXT_ACTION.key + " TEXT;";
            db.execSQL(query);

            db.execSQL("DELETE FROM product");
            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }

    /**
     * Only the starting price column is checked; currency is assumed to be missing along with it.
     * Both are added without declared types. If currency already existed on its own, its ALTER
     * throws, and onUpgrade rebuilds the database.
     */
    private void upgradeTableProductAddStartingPrice(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "product");
        if (!tableColumns.contains(ProductPeer.Columns.STARTING_PRICE.key)) {
            db.execSQL("ALTER TABLE product ADD COLUMN " + ProductPeer.Columns.STARTING_PRICE.key);
            db.execSQL("ALTER TABLE product ADD COLUMN " + ProductPeer.Columns.CURRENCY.key);
        }
    }

    /**
     * Adds the html ticket description column to the product table. If the column was added,
     * all products are deleted and the manifest sync timestamp and product hash are removed.
     *
     * @param db - Reference to SQLite database
     */
    private static void upgradeTableProductAddTicketDescriptionHtml(SQLiteDatabase db) {
        // Deleting products and clearing the manifest time and product hash happen only when this
        // call adds the column. The step is skipped after version 40 has recreated the product
        // table.
        List<String> tableColumns = getTableColumns(db, "product");
        if (!tableColumns.contains(ProductPeer.Columns.TICKET_DESCRIPTION_HTML.key)) {
            String query = "ALTER TABLE product ADD COLUMN " +
                    ProductPeer.Columns.TICKET_DESCRIPTION_HTML.key + " TEXT;";
            db.execSQL(query);

            db.execSQL("DELETE FROM product");
            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }

    /**
     * Called after the switch for every upgrade that doesn't take the default branch, so it must
     * stay idempotent. The early return on an existing column ensures that.
     */
    private static void upgradeTableTConnectServersAddRegistrationDoneUri(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "tconnect_server");
        if (tableColumns.contains("registration_done_uri")) {
            return;
        }

        db.execSQL("ALTER TABLE tconnect_server ADD COLUMN registration_done_uri TEXT;");
    }

    /**
     * This method alters table ticket_meta by adding a new column
     * {@link de.rendavia.mticket.peer.ticket.TicketMetaPeer.Columns#MASTER_TYPE} to it.
     *
     * @param db - Reference to SQLite database
     */
    private void upgradeTableTicketMetaColumnMastertype(SQLiteDatabase db) {
        // Get all column names from ticket_meta table
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        // The column is added without a declared type, so values are stored as bound, with no
        // affinity conversion.
        if (!tableColumns.contains(TicketMetaPeer.Columns.MASTER_TYPE.key)) {

            StringBuilder query = new StringBuilder();
            query.append("ALTER TABLE ").append("ticket_meta");
            query.append(" ADD COLUMN ");
            query.append(TicketMetaPeer.Columns.MASTER_TYPE.key);
            db.execSQL(query.toString());
        }
    }

    private void upgradeTableTicketMetaColumnDeviceIdentifier(SQLiteDatabase db) {
        // Get all column names from ticket_meta table
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        // Returns early when the column exists; otherwise it adds the column without a declared
        // type.
        if (tableColumns.contains(TicketMetaPeer.Columns.DEVICE_IDENTIFIER.key)) {
            return;
        }

        StringBuilder query = new StringBuilder();
        query.append("ALTER TABLE ").append("ticket_meta").append(" ADD COLUMN ");
        query.append(TicketMetaPeer.Columns.DEVICE_IDENTIFIER.key);
        db.execSQL(query.toString());
    }

    /**
     * Price, VAT and currency are checked and added separately, each without a declared type. A
     * fresh builder is used for each ALTER, so statements never concatenate.
     */
    private void upgradeTableTicketMetaPriceVatCurrency(SQLiteDatabase db) {
        List<String> tableColumns = getTableColumns(db, "ticket_meta");

        StringBuilder query = new StringBuilder();
        if (!tableColumns.contains(TicketMetaPeer.Columns.PRICE.key)) {
            query.append("ALTER TABLE ").append("ticket_meta").append(" ADD COLUMN ");
            query.append(TicketMetaPeer.Columns.PRICE.key);
            db.execSQL(query.toString());
        }

        if (!tableColumns.contains(TicketMetaPeer.Columns.VAT.key)) {
            query = new StringBuilder();
            query.append("ALTER TABLE ").append("ticket_meta").append(" ADD COLUMN ");
            query.append(TicketMetaPeer.Columns.VAT.key);
            db.execSQL(query.toString());
        }

        if (!tableColumns.contains(TicketMetaPeer.Columns.CURRENCY.key)) {
            query = new StringBuilder();
            query.append("ALTER TABLE ").append("ticket_meta").append(" ADD COLUMN ");
            query.append(TicketMetaPeer.Columns.CURRENCY.key);
            db.execSQL(query.toString());
        }
    }

    /**
     * This method alters table ticketuser by adding a new column backend_key to it.
     *
     * @param db - Reference to SQLite database
     */
    private static void upgradeTableTicketUserAddBackendKey(SQLiteDatabase db) {
        // Get all column names from ticketUser table
        List<String> tableColumns = getTableColumns(db, "ticketuser");

        // Returns early when the column exists; existing users get a null backend key after the
        // ALTER.
        if (tableColumns.contains("backend_key")) {
            return;
        }

        db.execSQL("ALTER TABLE ticketuser ADD COLUMN backend_key TEXT;");
    }

    /**
     * A no-op, so a caller's close doesn't end the connection that other users of the singleton
     * share.
     */
    @Override
    public synchronized void close() {
        // don't close connection
    }

    /**
     * Synchronized on the helper, so concurrent first opens don't run onCreate or onUpgrade twice.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    /**
     * Synchronized on the helper like the readable variant, and for the same reason: concurrent
     * first opens must not run onCreate or onUpgrade twice.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * The framework calls this before onCreate, onUpgrade or onDowngrade. A stored version above
     * 51 means a downgrade is coming. Foreign keys are then turned off, so dropping tables doesn't
     * cascade deletes between them. Every other open enables them, which the ticket_meta cascade
     * needs.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (db.getVersion() > DATABASE_VERSION) {
            // disable foreign key constraints when downgrading
            db.setForeignKeyConstraintsEnabled(false);
        } else {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Runs only on a fresh database. sDatabaseChanged stays false here. Tables are created parents
     * first, so ticket exists before the ticket_meta table that references it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableSemester(db);
        createTableHoliday(db);
        createTableProduct(db);
        createTableFavorite(db);
        createTableTicket(db);
        createTableTicketMeta(db);
        createTableHtaccessStorage(db);
        createTableLogMessages(db);
        createTableResource(db);
        createTableLocation(db);
        createTableResourceHash(db);
        createTableInvocation(db);
        createTableTicketUser(db);
        createTableProductPresets(db);
        createTableCredit(db);
        createTableTConnectServers(db);
        createTableWidget(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableMessage(db);
        createTableMessageHistory(db);
        createTableStorage(db);
    }

    /**
     * Discards all data: triggers are dropped first, then every user table, and the schema is
     * rebuilt at version 51 with empty tables. Foreign keys were already disabled by onConfigure
     * for this case.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sDatabaseChanged = true;

        dropAllTriggers(db);
        dropAllTables(db);
        onCreate(db);
    }

    @Override
    @SuppressLint("NewApi")
    public void onOpen(SQLiteDatabase db) {
        // The base onOpen runs first; this helper then adds its own step for writable connections.
        super.onOpen(db);

        db.needUpgrade(DATABASE_VERSION);

        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Set before any work, so a failed upgrade that ends in a full rebuild still reports a
            // changed structure.
            sDatabaseChanged = true;

            // If the stored version is higher than the target, the whole downgrade path runs and
            // the upgrade chain is skipped.
            if (oldVersion > newVersion) {
                onDowngrade(db, oldVersion, newVersion);
                return;
            }

            // each case migrates from its version to the next one and falls through
            switch (oldVersion) {
                // No case has a break until 49, so entering at the stored version runs every later
                // step in order. For example, stored version 47 runs the steps for 47, 48 and 49,
                // leaves the switch, and then runs the registration done uri step.
                case 24:
                    // add backend key to ticket users
                    upgradeTableTicketUserAddBackendKey(db);
                case 25:
                    // add table for tconnect servers
                    createTableTConnectServers(db);
                case 26:
                    // add widget tables and product_ref and product_path to favorites
                    createTableWidget(db);
                    createTableAppWidgetItem(db);
                    upgradeTableFavoritesAddProductRefAndPath(db);
                case 27:
                    // add master type to ticket meta
                    upgradeTableTicketMetaColumnMastertype(db);
                case 28:
                    // add request error parameter
                    upgradeTConnectServerErrorParameters(db);
                // Only clears the manifest sync time in shared preferences; the schema is
                // unchanged.
                case 29:
                    // remove last sync timestamp
                    SharedPrefs.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
                case 30:
                    // add starting price
                    upgradeTableProductAddStartingPrice(db);
                case 31:
                    // add backend key to location
                    upgradeTableLocationAddBackendColumn(db);
                case 32:
                    // ticket meta add price, vat and currency
                    upgradeTableTicketMetaPriceVatCurrency(db);
                // Deletes products and clears the manifest sync time only if the voucher column is
                // actually added.
                case 33:
                    // product add purchase only with product voucher
                    upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(db);
                case 34:
                    // add personal top seller
                    createTablePersonalTopSeller(db);
                // The product deletion in this step is unconditional. The two message tables are
                // plain CREATE statements and throw if they already exist.
                case 35:
                    // product add divergentPriceHint, add message tables
                    upgradeTableProductAddDivergentPriceHint(db);
                    createTableMessage(db);
                    createTableMessageHistory(db);
                case 36:
                    // add product externalId and processChangeRelation
                    upgradeTableProductAddExternalIdAndProcessChangeRelation(db);
                case 37:
                    // add product contingentationRequired
                    upgradeTableProductAddContingentationRequired(db);
                case 38:
                    // add device identifier
                    upgradeTableTicketMetaColumnDeviceIdentifier(db);
                case 39:
                    // add product master type
                    upgradeTableProductAddMasterType(db);
                // Product, widgetitem, personal_top_seller and credit are recreated empty with
                // today's schema, and favorites are migrated to JSON product identifiers. Because
                // of this, the product and personal top seller steps at 41, 42 and 48 find their
                // columns present and do nothing.
                case 40:
                    // add product identifier to different tables
                    addProductIdentifier(db);
                    updateProductIdentifierInFavorites(db);
                case 41:
                    // add ticket description html
                    upgradeTableProductAddTicketDescriptionHtml(db);
                case 42:
                    // add product next action
                    upgradeTableProductAddNextAction(db);
                // Uses dropTables, whose IF EXISTS covers databases that never had these tables.
                case 43:
                    // drop unneeded category tables
                    dropTables(db, Arrays.asList("category", "category_product_relation"));
                // The favorite trigger in this list was already removed for databases that passed
                // through version 40; IF EXISTS makes the second drop a no-op.
                case 44:
                    // drop unneeded category triggers
                    dropTriggers(db, Arrays.asList("fk_check_category_product_relation",
                            "fk_delete_category",
                            "fk_delete_category_product_relation_by_product_identifier",
                            "fk_delete_category_product_relation_by_product_id",
                            "fk_insert_category_product_relation_category",
                            "fk_insert_category_product_relation_product",
                            "fk_insert_favorite_favorite_product_id"));
                case 45:
                    updateTableBaseTicketMetaAddNextActions(db);
                case 46:
                    updateTableFavoriteAddNextAction(db);
                case 47:
                    updateTableBaseTicketMetaAddActivationAndReturnTripValidity(db);
                case 48:
                    updateTablePersonalTopSellerAddNextAction(db);
                case 49:
                    // The break ends the fall-through here, so upgrades never reach the default
                    // branch from a known version.
                    createTableStorage(db);
                    break;
                // Moving from 50 to 51 needs only the registration done uri step that runs after
                // the switch.
                case 50:
                    break;
                // A stored version below 24, or any other value without a case, is not migrated.
                // Everything is dropped and rebuilt, and the return skips the step after the
                // switch, because onCreate already includes that column.
                default:
                    dropAllTriggers(db);
                    dropAllTables(db);
                    onCreate(db);
                    return;
            }
            // Runs after every migrated version. For databases that went through
            // createTableTConnectServers the column already exists and the step returns early.
            upgradeTableTConnectServersAddRegistrationDoneUri(db);
        } catch (SQLException e) {
            // clean up all tables if original upgrade command failed
            dropAllTriggers(db);
            // Any SQLException from a step ends in this full rebuild, which loses all stored rows.
            // Only SQLException is caught, so other exceptions propagate out of onUpgrade.
            dropAllTables(db);
            onCreate(db);
        }
    }
}
