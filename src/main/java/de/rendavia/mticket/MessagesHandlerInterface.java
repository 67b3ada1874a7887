/*
 * Callbacks for closing inline or fullscreen messages and for opening web or store links.
 */
package de.rendavia.mticket;

public interface MessagesHandlerInterface {
    void notifyMessageInlineDialogCancelClick();
    void notifyMessageFullscreenDialogCancelClick();
    void notifyMessageOpenWebLinkClicked(String url);
    void notifyMessageOpenStoreLinkClicked(String url);
}
