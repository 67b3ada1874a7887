/*
 * Fills a list with every stored invocation event, newest first, and shows each row's time,
 * method, short argument text and short result text. The constructor queries all events through an
 * InvocationPeer and appends them to the list it was given. ArrayAdapter uses that list directly
 * as its backing store, so the caller's list and the adapter change together. Rows reuse a Holder
 * kept in the view tag; text color follows the result type, and bold marks activity calls.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.rendavia.mticket.peer.invocation.InvocationPeer;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Date;

public class InvocationListAdapter extends ArrayAdapter<InvocationEvent> {

    /**
     * Row layout id; the super constructor gets 0 as its resource because getView inflates this
     * layout itself and never calls the superclass getView.
     */
    private final int mResource;

    public InvocationListAdapter(Context context, int resource, ArrayList<InvocationEvent> objects) {
        super(context, 0, objects);

        mResource = resource;

        DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
        InvocationPeer peer = new InvocationPeer(context, dbProvider);

        // The "time desc" order puts the most recent event at position 0; anything already in
        // objects stays ahead of the queried events.
        objects.addAll(peer.queryAll(null, true, "time desc"));

        // Needed because the items went straight into the backing list, bypassing
        // ArrayAdapter.add, which would have notified by itself.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        // A missing view, or a recycled one whose tag is not a Holder, is treated as unusable, and
        // a fresh row is inflated.
        Object tag = (convertView == null) ? null : convertView.getTag();

        if (tag instanceof Holder) {
            holder = (Holder) tag;
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);

            holder = new Holder(convertView);

            convertView.setTag(holder);
        }

        InvocationEvent item = getItem(position);

        // getTime is used as milliseconds, since it goes to Date(long); Date.toString prints it in
        // the device's default time zone.
        holder.tvTime.setText("Time: " + new Date(item.getTime()));
        holder.tvMethod.setText("Method: " + item.getMethod());
        holder.tvArgs.setText(item.formatArgs(InvocationEvent.FORMAT_SHORT));
        holder.tvResult.setText(item.formatResult(InvocationEvent.FORMAT_SHORT));

        // RESULT_FAIL is shown gray, RESULT_EXCEPTION red, everything else black
        int color = Color.BLACK;
        switch (item.getResultType()) {
            case InvocationEvent.RESULT_EXCEPTION:
                color = Color.RED;
                break;
            case InvocationEvent.RESULT_FAIL:
                color = Color.GRAY;
                break;
        }
        // Color and typeface are set on every bind, not only for special rows, so a recycled row
        // never keeps a previous item's red, gray or bold.
        holder.setTextColor(color);

        // KIND_ACTIVITY is shown bold, every other kind normal.
        if (item.getKind() == InvocationEvent.KIND_ACTIVITY) {
            holder.setTypeface(null, Typeface.BOLD);
        } else {
            holder.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

    /**
     * Caches the four text views of one row so findViewById runs once per inflated view, and
     * applies a color or style to all four at once.
     */
    private static class Holder {

        final TextView tvTime;
        final TextView tvMethod;
        final TextView tvArgs;
        final TextView tvResult;

        public Holder(View v) {
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvMethod = (TextView) v.findViewById(R.id.tv_method);
            tvArgs = (TextView) v.findViewById(R.id.tv_args);
            tvResult = (TextView) v.findViewById(R.id.tv_result);
        }

        public void setTextColor(int color) {
            tvTime.setTextColor(color);
            tvMethod.setTextColor(color);
            tvArgs.setTextColor(color);
            tvResult.setTextColor(color);
        }

        /**
         * A null typeface with a style lets TextView pick the default family in that style.
         */
        public void setTypeface(Typeface tf, int style) {
            tvTime.setTypeface(tf, style);
            tvMethod.setTypeface(tf, style);
            tvArgs.setTypeface(tf, style);
            tvResult.setTypeface(tf, style);
        }
    }
}
