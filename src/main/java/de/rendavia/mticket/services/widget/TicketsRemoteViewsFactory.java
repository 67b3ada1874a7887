/*
 * Supplies the rows of a home-screen ticket list widget, on top of the shared base factory. On
 * each data change, onDataSetChanged sizes the visual helper, loads at most MAX_ITEMS unexpired
 * tickets whose validity starts within the next day, and decides whether a login hint row is
 * shown. getCount and getViewAt then read that cached list. The optional hint takes position 0 and
 * shifts every ticket row down by one. Each ticket row shows its title, a merged description and
 * validity text, and either a countdown to its start or the time left with a progress image.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.overview.TicketWidgetVisual;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.session.MobileShopSession;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public class TicketsRemoteViewsFactory extends BaseRemoteViewsFactory {

    /**
     * Row limit passed to the ticket query as a string, so the widget lists at most ten tickets.
     */
    public static final int MAX_ITEMS = 10;

    private static final String TAG = TicketsRemoteViewsFactory.class.getSimpleName();
    /**
     * Keep a single SpannableStringBuilder which we clear every time
     * and reuse for multiple row-content.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    /**
     * Tickets from the last onDataSetChanged; null until then, and replaced by an empty list in
     * getCount.
     */
    private List<BaseTicketMeta> mData;
    private TicketMetaPeer mTicketPeer;
    private TicketWidgetVisual mVisual;
    private boolean mLoginHint;

    /**
     * Constructs a widget factory
     *
     * @param context          Context
     * @param appWidgetPeer    app widget peer
     * @param appWidgetData    app widget data
     */
    public TicketsRemoteViewsFactory(final Context context, final AppWidgetPeer appWidgetPeer,
            final AppWidgetData appWidgetData) {
        super(context, appWidgetPeer, appWidgetData);
        mTicketPeer = new TicketMetaPeer(DatabaseProvider.getInstance(mContext));
    }

    /**
     * Selects unexpired tickets whose validity begins no later than one day from now, capped at
     * MAX_ITEMS rows. With now at 1,000 ms, the filter reads VALIDITY_BEGIN <= 86401000.
     */
    public static List<BaseTicketMeta> queryTickets(TicketMetaPeer ticketPeer) {

        final long endTimestamp = ServiceUtils.getCurrentTimestamp() + DateUtils.DAY_IN_MILLIS;
        return ticketPeer.getUnexpiredTickets(
                TicketMetaPeer.Columns.VALIDITY_BEGIN.key + " <= " + endTimestamp,
                null,
                String.valueOf(MAX_ITEMS),
                null // Use default order
        );
    }

    @Override
    public int getCount() {
        // getCount can run before any data load, so a null list is treated as empty.
        if (mData == null) {
            mData = Collections.emptyList();
        }

        // The hint row adds one, so three tickets plus the hint give a count of four.
        int count = mData.size();
        if (mLoginHint) {
            count++;
        }
        return count;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RemoteViews getViewAt(int idx) {
        // Shifting the index maps list position 0 to -1 for the hint row and position n to ticket
        // n-1. Without the shift, the last position would read past the end of mData.
        if (mLoginHint) {
            idx--;
        }

        if (mLoginHint && idx == -1) {
            RemoteViews row = new RemoteViews(mContext.getPackageName(),
                    R.layout.tickeos_row_widget_login);
            Intent intent = new Intent();
            // ITEMTYPE_LOGIN marks a hint-row click for the provider's fill-in intent.
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_LOGIN);
            row.setOnClickFillInIntent(R.id.tv_content, intent);
            return row;
        }

        // Ticket rows start from the RemoteViews built by the base factory, while the hint row
        // uses its own layout, which is why getViewTypeCount adds one.
        final RemoteViews row = super.getViewAt(idx);

        final BaseTicketMeta ticket = mData.get(idx);

        row.setTextViewText(R.id.tv_title, ticket.getTitle());

        // When neither text exists, the description view is hidden. Otherwise the two parts are
        // joined, with a line break only when both are present.
        if (ticket.getDescription() == null && ticket.getValidDatetimeString() == null) {
            row.setViewVisibility(R.id.tv_description, View.GONE);
        } else {
            // use spannable-builder to merge description and validity into one text
            final SpannableStringBuilder sb = SpanUtils.clear(mSpanBuilder);
            if (ticket.getDescription() != null) {
                sb.append(ticket.getDescription());
            }
            if (ticket.getValidDatetimeString() != null) {
                if (ticket.getDescription() != null) {
                    sb.append("\n");
                }
                sb.append(ticket.getValidDatetimeString());
            }
            sb.setSpan(SPAN_DESC, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(mSpanTextDesc, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The builder is shared across rows, so a SpannedString copy is handed to the row
            // before the builder is cleared for the next one.
            row.setTextViewText(R.id.tv_description, new SpannedString(sb));
            row.setViewVisibility(R.id.tv_description, View.VISIBLE);
        }

        final long now = ServiceUtils.getCurrentTimestamp();
        // A ticket whose validity has not yet begun shows the time until its start, with the
        // future-ticket icon.
        if (ticket.getValidityBegin() > now) {
            // start of validity in future
            final long remaining = ticket.getValidityBegin() - now;
            row.setTextViewText(R.id.tv_status, mVisual.formatDuration(remaining, false));

            row.setImageViewResource(R.id.img_status, R.drawable.tickeos_ic_future_ticket);
        } else {
            // query current validity
            final long remaining = ticket.getValidityEnd() - now;
            // Progress is the used share of the validity window. For example, begin 0, end 100 and
            // now 25 give remaining 75 and progress 1 - 75/100 = 0.25. Multiplying by 1f forces
            // float division.
            final float progress =
                    1f - remaining / ((ticket.getValidityEnd() - ticket.getValidityBegin()) * 1f);
            // Backends with this feature get a static image instead of the generated progress
            // bitmap, and no time-left text.
            if (BackendManager.getActiveBackend().hasFeatureDisableAppWidgetProgressBitmap()) {
                row.setViewVisibility(R.id.img_status, View.GONE);
                row.setImageViewResource(R.id.img_status,
                        R.drawable.ticket_widget_cell_purchase_static_image);
            } else {
                row.setTextViewText(R.id.tv_status, mVisual.formatDuration(remaining, true));
                row.setImageViewBitmap(R.id.img_status, mVisual.createProgressBitmap(progress));
            }
        }
        row.setViewVisibility(R.id.img_status, View.VISIBLE);
        row.setViewVisibility(R.id.btn_buy, View.GONE);


        // Only tickets with a template get a click intent; ITEMTYPE_TICKET carries the purchase id.
        if (ticket.hasTemplate()) {
            Intent intent = new Intent();
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_TICKET);
            intent.putExtra(TicketsAppWidgetProvider.EXTRA_TICKET_ID, ticket.getPurchaseId());
            row.setOnClickFillInIntent(R.id.tickeos_widget_listrow, intent);
        }

        return row;
    }

    /**
     * One extra view type for the login hint layout.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();

        // The visual is created once and later only told whether size mode SIZE_LARGE or more
        // counts as large.
        if (mVisual == null) {
            // setup visual generator
            mVisual = new TicketWidgetVisual(mContext, mSizeMode >= SIZE_LARGE);
        } else {
            mVisual.setLarge(mSizeMode >= SIZE_LARGE);
        }

        // Backends without the ticket widget feature get an empty list and no hint, so the widget
        // shows no rows.
        if (BackendManager.getActiveBackend().hasFeatureTicketsAppWidget()) {
            // query list of tickets using service helper
            mData = queryTickets(mTicketPeer);

            // The hint appears only when the user is not authenticated and the hint string is
            // non-empty.
            mLoginHint = MobileShopSession.isAuthenticated(mContext)
                    || mContext.getString(R.string.tickeos_widget_notloggedin_hint).length() <= 0 ?
                    false : true;
        } else {
            mData = Collections.emptyList();
            mLoginHint = false;
        }
    }
}
