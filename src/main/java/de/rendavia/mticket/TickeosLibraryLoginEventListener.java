package de.rendavia.mticket;

/**
 * The class {@link TickeosLibraryLoginEventListener} defines the login
 * events.
 */
public interface TickeosLibraryLoginEventListener {

    /**
     * Called after a user has logged in.
     */
    void onUserLoggedIn();

    /**
     * Called after the user has logged out.
     */
    void onUserLoggedOut();
}
