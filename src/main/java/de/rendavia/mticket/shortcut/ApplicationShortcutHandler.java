/*
 * Keeps up to two dynamic launcher shortcuts under fixed IDs, one for tickets and one for the
 * product list. updateTicketShortcuts stores the context weakly and starts a database task for
 * unexpired tickets, whose result goes to createTicketShortcuts, which rebuilds the ticket
 * shortcut and then clears that reference. updateProductListShortcut rebuilds the product list
 * shortcut at once. Every shortcut change needs API level 25 or higher and the active backend's
 * shortcut feature, and each kind can be switched off with a static flag.
 */
package de.rendavia.mticket.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.dashboard.UnexpiredTicketsDbTask;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * This handler provides functions for the creation of application shortcuts in the home screen
 * functions in this class just make sense on Version >= SDK 25 (Nougat)
 */
public class ApplicationShortcutHandler {


    /**
     * Action strings placed on the shortcut intents; MY_TICKET also gets ":" and the purchase id
     * appended.
     */
    public static final String MY_TICKET = "MYTICKET";
    public static final String PRODUCT_LIST = "PRODUCT_LIST";
    public static final String TICKET_LIST = "TICKETLIST";

    private static final String ID_TICKET_SHORTCUT = "ticketShortcut";
    private static final String ID_PRODUCT_LIST_SHORTCUT = "productShortcut";
    private static final String TAG = "ApplicationShortcutHand";

    /**
     * Held weakly so this static field does not keep the context alive; set by
     * updateTicketShortcuts and cleared after each createTicketShortcuts run.
     */
    private static WeakReference<Context> weakContext;
    /**
     * Both flags start true and are read only before an update, so turning one off stops later
     * updates but leaves an existing shortcut in place.
     */
    private static boolean mMyTicketShortcutActive = true;
    private static boolean mProductListShortcutActive = true;
    /**
     * The latest ticket query, kept so that a newer update can cancel it.
     */
    private static AsyncTask<?, ?, ?> mUnexpiredTicketsDbTask;

    private ApplicationShortcutHandler() {
        //this is a static class
    }

    public static void createTicketShortcuts(List<BaseTicketMeta> ticketMetas) {
        // Needs an earlier updateTicketShortcuts call to have set weakContext; if that context has
        // since been collected, all shortcut work is skipped.
        Context context = weakContext.get();
        if (isMethodCallValid() && context != null) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // Removing the old shortcut first means it disappears when no ticket remains and is
            // otherwise replaced with the new intent.
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(ID_TICKET_SHORTCUT));
            int ticketCount = ticketMetas.size();

            Intent intent = null;
            // One ticket opens that ticket directly, more than one open the list in
            // TickeosActivity, and zero leaves no ticket shortcut; for example, two unexpired
            // tickets give a TICKET_LIST intent.
            if (ticketCount == 1) {
                intent = new Intent(context, TickeosTicketActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(TickeosTicketActivity.TICKET_ID, ticketMetas.get(0).getPurchaseId());
                // ShortcutInfo rejects an intent without an action, and putting the purchase id
                // into the action gives each ticket its own intent.
                intent.setAction(MY_TICKET + ":" + ticketMetas.get(0).getPurchaseId());
            } else if (ticketCount > 1) {
                intent = new Intent(TICKET_LIST, null, context, TickeosActivity.class);
            } else {
                removeTicketShortcut(context);
            }

            if (intent != null) {
                shortcutManager
                        .addDynamicShortcuts(Collections.singletonList
                                (new ShortcutInfo.Builder(context, ID_TICKET_SHORTCUT)
                                        .setShortLabel(
                                                context.getResources().
                                                        getString(R.string.
                                                                tickeos_btn_show_ticket))
                                        .setIntent(intent)
                                        .setIcon(Icon
                                                .createWithResource(context,
                                                        R.drawable.tickeos_icon_purchases)).build()));
            }
        }
        // After this, a repeated callback without a new updateTicketShortcuts call finds no
        // context and does nothing.
        weakContext.clear();
    }

    private static boolean isMethodCallValid() {
        // N_MR1 is API level 25, the first with ShortcutManager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && BackendManager.getActiveBackend().hasFeatureAppShortcuts();
    }

    public static boolean isMyTicketShortcutActive() {
        return mMyTicketShortcutActive;
    }


    public static boolean isProductListShortcutActive() {
        return mProductListShortcutActive;
    }

    /**
     * Start an AsynTask that queries the database for all unexpired tickets
     */
    private static void loadValidTickets() {
        // Cancelling the running query before starting another keeps only the newest request
        // active when updates come quickly.
        if (mUnexpiredTicketsDbTask != null) {
            mUnexpiredTicketsDbTask.cancel(true);
        }
        if (weakContext.get() != null) {
            // The task gets the application context, while createTicketShortcuts reads the given
            // context back from weakContext.
            mUnexpiredTicketsDbTask =
                    new UnexpiredTicketsDbTask(ApplicationShortcutHandler::createTicketShortcuts,
                            weakContext.get().getApplicationContext())
                            .execute();
        }
    }

    /**
     * Needs a non-null context; does nothing when isMethodCallValid fails.
     */
    public static void removeTicketShortcut(Context context) {
        if (!isMethodCallValid()) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(ID_TICKET_SHORTCUT));
    }

    public static void setMyTicketShortcutActive(boolean myTicketShortcutActive) {
        mMyTicketShortcutActive = myTicketShortcutActive;
    }

    public static void setProductListShortcutActive(boolean productListShortcutActive) {
        mProductListShortcutActive = productListShortcutActive;
    }

    public static void updateProductListShortcut(Context context) {
        if (!isMethodCallValid() || !mProductListShortcutActive) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(ID_PRODUCT_LIST_SHORTCUT));

        Intent intent = new Intent(PRODUCT_LIST, null,
                context, TickeosActivity.class);
        shortcutManager
                .addDynamicShortcuts(Collections.singletonList
                        (new ShortcutInfo.Builder(context, ID_PRODUCT_LIST_SHORTCUT)
                                .setShortLabel(context.getResources()
                                        .getString(R.string.button_buy_start))
                                .setIntent(intent)
                                .setIcon(Icon.createWithResource(context,
                                        R.drawable.tickeos_icon_buy)).build()));
    }

    public static void updateTicketShortcuts(Context context) {
        weakContext = new WeakReference<>(context);
        // With the flag off no query runs, but the context is still stored.
        if (mMyTicketShortcutActive) {
            loadValidTickets();
        }
    }
}
