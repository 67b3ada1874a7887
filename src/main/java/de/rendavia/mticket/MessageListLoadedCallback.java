/*
 * Receives the loaded messages of one type, never null from MessageListDBTask.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.model.manifest.Message;

import java.util.List;

public interface MessageListLoadedCallback {
        void onMessageListLoaded(List<Message> messageList);
}
