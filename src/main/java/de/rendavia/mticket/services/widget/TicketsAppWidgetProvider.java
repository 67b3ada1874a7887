/*
 * App widget provider for the ticket list widgets. updateTickets refreshes every placed tickets
 * widget when the backend offers the feature, and it runs when the first widget is enabled. A tap
 * on a row arrives in onItemClick, where EXTRA_TYPE selects the ticket screen for an
 * EXTRA_TICKET_ID or the login screen, and anything else is ignored. The reload button's broadcast
 * carries ACTION_RELOAD_TICKETS, and the empty view shows the tickets message.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

/**
 * Broadcast receiver to add app widgets showing the user's tickets.
 */
public class TicketsAppWidgetProvider extends BaseAppWidgetProvider {
    private static final String TAG = TicketsAppWidgetProvider.class.getSimpleName();

    public static final String ACTION_RELOAD_TICKETS = TicketsAppWidgetProvider.class.getName() + ".ACTION_RELOAD_TICKETS";
    public static final String EXTRA_TYPE = TicketsAppWidgetProvider.class.getName() + ".TYPE";
    public static final String EXTRA_TICKET_ID = TicketsAppWidgetProvider.class.getName() + ".TICKET_ID";

    /**
     * onItemClick compares EXTRA_TYPE with these values; any other value, including the -1 default
     * for a missing extra, starts nothing.
     */
    public static final int ITEMTYPE_LOGIN = 0x01;
    public static final int ITEMTYPE_TICKET = 0x02;

    @Override
    public int getType() {
        return TYPE_TICKETS;
    }

    /**
     * Refresh all tickets inside the ticket list widgets.
     *
     * @param context app or service context
     */
    public static void updateTickets(Context context) {
        // Without the feature, no tickets widget is refreshed.
        if (!BackendManager.getActiveBackend().hasFeatureTicketsAppWidget()) {
            return;
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, TicketsAppWidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

        // refreshList runs only when at least one tickets widget is placed.
        if (widgetIds.length > 0) {
            refreshList(widgetManager, widgetIds);
        }
    }

    @NonNull
    @Override
    protected PendingIntent createPendingIntentForBroadcast(Context context) {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        intent.setAction(ACTION_RELOAD_TICKETS);
        // The request code combines PI_BTN_RELOAD with this provider's type, so it differs from
        // the product provider's and the two broadcast PendingIntents stay distinct.
        return PendingIntent.getBroadcast(context, PI_BTN_RELOAD | getType(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, AppWidgetData widgetData) {
        RemoteViews rv = super.onCreateViews(context, widgetData);
        // Replaces the empty-view text from the base views with the tickets message.
        rv.setTextViewText(R.id.tickeos_tv_empty, context.getText(R.string.tickeos_widget_empty_tickets));
        return rv;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled runs when the first widget of this provider is added, so its list is loaded
        // right away.
        updateTickets(context);
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        Intent startIntent = null;
        if (type == ITEMTYPE_TICKET) {
            String ticketId = intent.getStringExtra(EXTRA_TICKET_ID);
            // A ticket row without an id starts nothing.
            if (ticketId == null) {
                return;
            }
            startIntent = new Intent(context, TickeosTicketActivity.class);
            startIntent.putExtra(TickeosTicketActivity.TICKET_ID, ticketId);
        } else if (type == ITEMTYPE_LOGIN) {
            startIntent = new TickeosIntentBuilder().showLogin().create(context);
        } else {
            return;
        }

        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP closes
        // activities above an existing instance of the target in its task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startIntent);
    }
}
