/*
 * Queries the messages of one type from the database on an AsyncTask background thread and
 * delivers them to a MessageListLoadedCallback on the main thread. MessagesChecker starts it with
 * an application context, which is held weakly here. A null query result is replaced with an empty
 * list, so the callback never receives null, and no callback happens after cancellation.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.peer.manifest.MessagePeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageListDBTask extends AsyncTask<Void, Void, List<Message>> {

    private MessageListLoadedCallback messageListLoadedCallback;
    private WeakReference<Context> applicationContext;
    private String messageType;

    public MessageListDBTask(MessageListLoadedCallback messageListLoadedCallback, Context context, String messageType) {
        this.messageListLoadedCallback = messageListLoadedCallback;
        this.applicationContext = new WeakReference<>(context);
        this.messageType = messageType;
    }

    private List<Message> getMessageList() {
        // The messageType given to the constructor selects which messages the peer query returns.
        MessagePeer messagePeer = new MessagePeer(DatabaseProvider.getInstance(applicationContext.get()));

        return messagePeer.query(messageType);
    }

    @Override
    protected List<Message> doInBackground(Void... params) {
        if (isCancelled()) {
            // Cancellation before the query starts yields an empty list without touching the
            // database.
            return new ArrayList<>();
        }

        return getMessageList();
    }

    @Override
    protected void onPostExecute(List<Message> messageList) {
        if (isCancelled()) {
            return;
        }

        // A null result becomes an empty list before it reaches the callback.
        if (messageList == null) {
            messageListLoadedCallback.onMessageListLoaded(new ArrayList<Message>());
        } else {
            messageListLoadedCallback.onMessageListLoaded(messageList);
        }
    }
}
