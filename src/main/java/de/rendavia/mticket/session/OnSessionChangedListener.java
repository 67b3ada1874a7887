package de.rendavia.mticket.session;

/**
 * Listeners can be attached to a session.
 * They will be notified on certain state changes.
 */
public interface OnSessionChangedListener {

    void onUserLoggedIn();

    /**
     * Called by MobileShopSession.callOnSessionChangedListenersOnUserLoggedOut.
     */
    void onUserLoggedOut();
}
