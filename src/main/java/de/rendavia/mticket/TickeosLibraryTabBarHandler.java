package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplied by the host app to put its tab bar into the library's screens, see
 * {@link TickeosLibrary#setTabBarHandler(TickeosLibraryTabBarHandler)}.
 */
public interface TickeosLibraryTabBarHandler {

    /**
     * @return the view of the tab bar; it is added to the tabViewStub, null for none
     */
    View getTabBarLayout(Activity activity, ViewGroup tabViewStub);
}
