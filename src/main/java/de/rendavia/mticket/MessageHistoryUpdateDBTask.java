/*
 * Updates one existing MessageHistory through MessageHistoryPeer on an AsyncTask background
 * thread, with no result or callback. It mirrors MessageHistorySaveDBTask and differs only in
 * calling update rather than save. The context is held weakly and is used only to look up the
 * DatabaseProvider.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.MessageHistory;
import de.rendavia.mticket.peer.manifest.MessageHistoryPeer;

import java.lang.ref.WeakReference;

public class MessageHistoryUpdateDBTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> applicationContext;
    private MessageHistory messageHistory;

    public MessageHistoryUpdateDBTask(Context context, MessageHistory messageHistory) {
        this.applicationContext = new WeakReference<>(context);
        this.messageHistory = messageHistory;
    }

    private void updateMessage(MessageHistory messageHistory) {
        // A new peer is created on each run from the DatabaseProvider instance for the stored
        // context.
        MessageHistoryPeer messagePeer = new MessageHistoryPeer(DatabaseProvider.getInstance(applicationContext.get()));
        messagePeer.update(messageHistory);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A task cancelled before it starts does not touch the database.
        if (isCancelled()) {
            return null;
        }

        updateMessage(messageHistory);

        return null;
    }
}
