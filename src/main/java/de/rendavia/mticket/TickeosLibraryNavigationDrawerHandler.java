package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Supplied by the host app to put its navigation drawer into the library's screens, see
 * {@link TickeosLibrary#setNavigationDrawerHandler(TickeosLibraryNavigationDrawerHandler)}.
 */
public interface TickeosLibraryNavigationDrawerHandler {

    /**
     * @return the view of the drawer; it is added to the navigationContainer
     */
    View getNavigationDrawerLayout(Activity activity, ViewGroup navigationContainer, DrawerLayout drawerLayout);

    /**
     * @return the toggle for the drawer, or null
     */
    ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout);
}
