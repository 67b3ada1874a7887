/*
 * Saves one MessageHistory through MessageHistoryPeer on an AsyncTask background thread, as a
 * fire-and-forget write with no result or callback. The context is held weakly and is used only to
 * look up the DatabaseProvider. It pairs with MessageHistoryUpdateDBTask, which calls update
 * instead of save.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.MessageHistory;
import de.rendavia.mticket.peer.manifest.MessageHistoryPeer;

import java.lang.ref.WeakReference;

public class MessageHistorySaveDBTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> applicationContext;
    private MessageHistory messageHistory;

    public MessageHistorySaveDBTask(Context context, MessageHistory messageHistory) {
        this.applicationContext = new WeakReference<>(context);
        this.messageHistory = messageHistory;
    }

    private void saveMessage(MessageHistory messageHistory) {
        // The peer is built for each call from the DatabaseProvider instance for the stored
        // context.
        MessageHistoryPeer messagePeer = new MessageHistoryPeer(DatabaseProvider.getInstance(applicationContext.get()));
        messagePeer.save(messageHistory);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancelling the task before it starts skips the save.
        if (isCancelled()) {
            return null;
        }

        saveMessage(messageHistory);

        return null;
    }
}
