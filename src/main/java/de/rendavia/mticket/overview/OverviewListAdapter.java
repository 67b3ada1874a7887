/*
 * Fills a list view with at most ten rows: unexpired tickets first, then stored widget items after
 * them. reload() refills both lists from the database when the active backend offers the overview
 * list, and empties them when it does not; either way it calls notifyDataSetChanged. getItem maps
 * each position onto the ticket list first and the item list second. getView binds a recycled row
 * according to the item's type. Ticket rows show a countdown with a progress circle or a
 * future-ticket icon. Item rows show a price and a buy button.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.SpanUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.services.widget.AppWidgetItemPeer;
import de.rendavia.mticket.services.widget.BaseRemoteViewsFactory;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public class OverviewListAdapter extends BaseAdapter {
    private static final String TAG = "OverviewListAdapter";
    /**
     * Caps both the number of rows reported to the list and the row limit of the ticket query in
     * reload().
     */
    private static final int MAX_COUNT = 10;

    private final Context mContext;
    private final TicketWidgetVisual mVisual;
    private final AppWidgetItemPeer mDataPeer;
    private final TicketMetaPeer mMetaPeer;

    /**
     * Both lists start empty so getCount and getItem work before the first reload().
     */
    private List<BaseTicketMeta> mMetas = Collections.emptyList();
    private List<AppWidgetItem> mItems = Collections.emptyList();
    private ForegroundColorSpan mSpanTextDesc;
    /**
     * One builder is reused for every ticket row rather than allocating one per bind;
     * SpanUtils.clear hands back the builder that is then filled.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

    public OverviewListAdapter(final Context context) {
        mContext = context;
        mDataPeer = new AppWidgetItemPeer(context);
        mMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(context));
        mVisual = new TicketWidgetVisual(context, true);

        final int textColorDesc = EosViewUtils.getThemeColor(context, R.attr.tickeos_text_color_description);
        mSpanTextDesc = new ForegroundColorSpan(textColorDesc);
    }

    /**
     * Tickets and items share the cap: 4 tickets and 8 items give min(10, 12) = 10 rows, so the
     * last two items are not shown; 10 tickets leave no room for any item.
     */
    @Override
    public int getCount() {
        // Take no more than MAX_COUNT items
        return Math.min(MAX_COUNT, mMetas.size() + mItems.size());
    }

    @Override
    public Object getItem(final int position) {
        // Positions below the ticket count are tickets; the rest are offset into the items, so
        // with 3 tickets position 5 returns item index 2.
        if (position < mMetas.size()) {
            return mMetas.get(position);
        } else {
            return mItems.get(position - mMetas.size());
        }
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so they change whenever reload() changes the lists.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v;
        Holder holder;
        final Object tag = convertView == null ? null : convertView.getTag();
        // Inflate a new row when there is no convert view or when its tag is not a Holder;
        // otherwise reuse the row and its cached views.
        if (!(tag instanceof Holder)) {
            v = LayoutInflater.from(mContext).inflate(R.layout.tickeos_row_widget, parent, false);
            holder = new Holder(v);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (Holder) tag;
        }

        final Object item = getItem(position);
        if (item instanceof BaseTicketMeta) {
            final BaseTicketMeta meta = (BaseTicketMeta) item;

            holder.tvTitle.setText(meta.getTitle());
            // Description and validity text share one line block, joined by a newline only when
            // both exist; with neither, the view is hidden so a recycled row does not keep old
            // text.
            if ((meta.getDescription() != null) || (meta.getValidDatetimeString() != null)) {
                final SpannableStringBuilder sb = SpanUtils.clear(mSpanBuilder);
                if (meta.getDescription() != null) {
                    sb.append(meta.getDescription());
                }
                if (meta.getValidDatetimeString() != null) {
                    if (meta.getDescription() != null) {
                        sb.append("\n");
                    }
                    sb.append(meta.getValidDatetimeString());
                }
                // Both spans cover the whole text, from 0 to its current length.
                sb.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(mSpanTextDesc, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvDesc.setText(sb);
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
            }

            final long now = ServiceUtils.getCurrentTimestamp();
            // A ticket that has not begun shows time until start with the future icon. Otherwise
            // the circle fills with elapsed share: begin 0, end 60 min, now 45 min gives timeToEnd
            // 15 min and 1 - 15/60 = 0.75.
            if (meta.getValidityBegin() > now) {
                final long timeToBegin = meta.getValidityBegin() - now;
                holder.tvStatus.setText(mVisual.formatDuration(timeToBegin, false /*useDuration*/));
                holder.imgStatus.setImageResource(R.drawable.tickeos_ic_future_ticket);
            } else {
                final long timeToEnd = meta.getValidityEnd() - now;
                final float percentTotal = 1 - (float) timeToEnd / (float) (meta.getValidityEnd() - meta.getValidityBegin());
                holder.tvStatus.setText(mVisual.formatDuration(timeToEnd, true /*useDuration*/));
                holder.imgStatus.setImageBitmap(mVisual.createProgressBitmap(percentTotal));
            }
            // Visibility is set on every bind because a row may have last shown the other kind of
            // entry.
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.imgStatus.setVisibility(View.VISIBLE);
            holder.btnBuy.setVisibility(View.GONE);
        } else if (item instanceof AppWidgetItem) {
            final AppWidgetItem appWidgetItem = (AppWidgetItem) item;

            holder.tvTitle.setText(appWidgetItem.getTitle());
            if (appWidgetItem.getSubtitle() != null) {
                final SpannableString sb = new SpannableString(appWidgetItem.getSubtitle());
                sb.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(mSpanTextDesc, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvDesc.setText(sb);
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
            }

            // A null price hides tvStatus, so a recycled row never keeps its earlier text.
            final String price = appWidgetItem.getPrice();
            if (price != null) {
                holder.tvStatus.setText(price);
                holder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                holder.tvStatus.setVisibility(View.GONE);
            }

            // Item rows hide the progress image and show the buy button, the reverse of ticket
            // rows.
            holder.imgStatus.setVisibility(View.GONE);
            holder.btnBuy.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * The fragment uses this to decide whether to schedule its one-minute ticket refresh.
     */
    public boolean hasTickets() {
        return !mMetas.isEmpty();
    }

    /**
     * Must run on the thread that owns the list, since it swaps the lists and notifies the view.
     */
    public void reload() {
        // With the overview feature off, both lists are emptied and the change is announced to the
        // list.
        if (!BackendManager.getActiveBackend().hasFeatureOverviewList()) {
            mMetas = Collections.emptyList();
            mItems = Collections.emptyList();
            notifyDataSetChanged();
            return;
        }

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so only tickets whose validity begins within the
        // next day are selected, with at most MAX_COUNT rows.
        final long earliest = ServiceUtils.getCurrentTimestamp() + (24 * 60 * 60 * 1000);
        if (BackendManager.getActiveBackend().hasFeatureOverviewList()) {
            mMetas = mMetaPeer.getUnexpiredTickets(
                    TicketMetaPeer.Columns.VALIDITY_BEGIN.key + " <= " + earliest,
                    null,
                    String.valueOf(MAX_COUNT),
                    null);
            // Widget items are loaded in full, sorted by their position column.
            mItems = mDataPeer.queryAll(null,
                    true, /*order*/
                    AppWidgetItemPeer.COLUMN_POSITION /*sortByColumn*/);

            notifyDataSetChanged();
        }
    }


    /**
     * Caches the row's child views once per inflation so rebinding skips findViewById.
     */
    private class Holder {
        private final TextView tvTitle;
        private final TextView tvDesc;
        private final TextView tvStatus;
        private final ImageView imgStatus;
        private final View btnBuy;

        public Holder(final View v) {
            tvTitle = v.findViewById(R.id.tv_title);
            tvDesc = v.findViewById(R.id.tv_description);
            tvStatus = v.findViewById(R.id.tv_status);
            imgStatus = v.findViewById(R.id.img_status);
            btnBuy = v.findViewById(R.id.btn_buy);
        }
    }
}
