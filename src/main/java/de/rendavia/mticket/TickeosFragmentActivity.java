/*
 * Sets up every screen of the library: on creation it upgrades stored preferences, installs a
 * crash-reporting uncaught exception handler unless one is already in place, initialises the
 * library, and picks one of four layouts depending on which of the drawer and tab bar handlers the
 * library supplies. Toolbar, drawer, tab bar, fragment manager and navigation controller are then
 * wired into that layout, followed by cookie handling and the status bar background. The drawer
 * toggle is shared state that configuration changes, post-create sync and menu handling forward to
 * when it exists. Cookies are persisted on every pause.
 */
package de.rendavia.mticket;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.SharedPrefsUpgrade;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.network.MaintenanceCookieStore;
import de.rendavia.mticket.network.TickeosCookieManager;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.exceptionhandler.CrashReportHandler;
import de.rendavia.ticketkauf.exceptionhandler.DelegatingExceptionHandler;
import de.tickeos.mobile.android.R;

import java.net.CookieHandler;

/**
 *
 * A base class for all activities in the mTicket library. It automatically
 * installs a navigationDrawer if a {@link TickeosLibraryNavigationDrawerHandler}
 * is available and a tabBar if a {@link TickeosLibraryTabBarHandler} is available.
 *
 */
public abstract class TickeosFragmentActivity extends AppCompatActivity {
    public static final String TAG = "TickeosFragmentActivity";

    /**
     * Stays null when no drawer handler is supplied; onDrawerBackPressed relies on that to let the
     * back press through.
     */
    private DrawerLayout mDrawer;
    /**
     * May be null even when a drawer exists, because the handler decides whether to return a
     * toggle.
     */
    private ActionBarDrawerToggle mToggle;

    protected NavigationViewController mNavigationController;

    protected EosFragmentManager mFragmentManager;

    /**
     * Must run after the drawer layout is set and the toolbar is installed, otherwise the support
     * action bar and the drawer views are not found.
     */
    private void addDrawerLayout(final TickeosLibraryNavigationDrawerHandler handler) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Not null-checked, so the layout chosen for a drawer handler must contain this id.
        mDrawer = findViewById(R.id.tickeos_drawer_layout);
        mDrawer.setScrimColor(EosViewUtils.getThemeColor(this, R.attr.tickeos_drawer_scrim_color));
        ViewGroup navigationContainerView = findViewById(R.id.tickeos_navigation_container);
        final View navigationView = handler.getNavigationDrawerLayout(this, navigationContainerView, mDrawer);
        navigationContainerView.addView(navigationView);

        mToggle = handler.getActionBarDrawerToggle(this, mDrawer);
        if (mToggle != null) {
            // In back-button mode the hamburger indicator is hidden and the toggle is not
            // registered as a drawer listener; the home click is handled in onOptionsItemSelected
            // instead.
            if (TickeosLibraryInternal.sActionBarDrawerToggleIsBackButton) {
                mToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawer.addDrawerListener(mToggle);
            }
        }
    }

    private void addTabBarLayout(TickeosLibraryTabBarHandler tabBarHandler) {
        ViewGroup tabViewStub = findViewById(R.id.tabViewStub);

        // A missing stub or handler is logged and the tab bar is skipped rather than failing the
        // activity.
        if (tabViewStub == null || tabBarHandler == null) {
            LogCat.e(TAG, "ERROR " + "tabViewStub == " + tabViewStub + " or ERROR " + "tabBarHandler == " + tabBarHandler);
            return;
        }

        View tabBarLayout = tabBarHandler.getTabBarLayout(this, tabViewStub);
        if (tabBarLayout == null) {
            LogCat.e(TAG, "ERROR tabBarHandler.getTabBarLayout(this, tabView) == null");
            return;
        }

        tabViewStub.addView(tabBarLayout);

        // The pan soft-input mode is applied only when a tab bar was actually added.
        final Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void setExceptionHandler() {
        // Skipping when a delegating handler is already installed keeps repeated activity creation
        // from stacking new handlers.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof DelegatingExceptionHandler) {
            return;
        }
        final Thread.UncaughtExceptionHandler handler = new DelegatingExceptionHandler();
        ((DelegatingExceptionHandler) handler).addHandler(new CrashReportHandler(getApplicationContext()));
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @CallSuper
    @Override
    public void applyOverrideConfiguration(final Configuration overrideConfiguration) {
        // Only uiMode survives from the requested override; everything else is reset to the base
        // context's configuration, so the override changes at most the night mode.
        if (overrideConfiguration != null) {
            final int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(newBase);
        // Called after super.attachBaseContext because applyOverrideConfiguration reads
        // getBaseContext().
        applyOverrideConfiguration(new Configuration());
    }

    @CallSuper
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mToggle != null) {
            mToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are upgraded before the library is initialised, and the crash handler is
        // installed early so failures later in onCreate are reported.
        SharedPrefsUpgrade.doPrefUpgrade(this);
        setExceptionHandler();

        TickeosLibraryInternal.init(getApplicationContext());

        final TickeosLibraryNavigationDrawerHandler drawerHandler = TickeosLibrary.getNavigationDrawerHandler();
        final TickeosLibraryTabBarHandler tabBarHandler = TickeosLibrary.getTabBarHandler();

        // pick the layout matching the available drawer and tab bar handlers
        if (tabBarHandler != null && drawerHandler != null) {
            setContentView(R.layout.tickeos_activity_drawer_and_tabbar);
        } else if (tabBarHandler != null) {
            setContentView(R.layout.tickeos_activity_tabbar);
        } else if (drawerHandler != null) {
            setContentView(R.layout.tickeos_activity_drawer);
        } else {
            setContentView(R.layout.tickeos_activity);
        }

        // The toolbar is optional; when present it becomes the action bar before addDrawerLayout
        // asks for it.
        final Toolbar toolbar = findViewById(R.id.tickeos_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (drawerHandler != null) {
            addDrawerLayout(drawerHandler);
        }

        if (tabBarHandler != null) {
            addTabBarLayout(tabBarHandler);
        }

        // Created after setContentView so the fragment container id exists in the chosen layout.
        mFragmentManager = new EosFragmentManager(this, getSupportFragmentManager(), R.id.tickeos_fragment_container);

        mNavigationController = new NavigationViewController(this, findViewById(R.id.tickeos_fragment_container));

        // prepare cookie store and cookie manager
        CookieSyncManager.createInstance(getApplicationContext());
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        final MaintenanceCookieStore cookieStore = MaintenanceCookieStore.getInstance();
        cookieStore.init(getApplicationContext());
        // Java-level HTTP cookie handling goes through the library's cookie manager, backed by the
        // store initialised just above with the application context.
        CookieHandler.setDefault(TickeosCookieManager.getInstance(cookieStore));

        setStatusBarGradiant();
    }

    /**
     * Returns false when it consumed the back press by closing an open drawer, true when the
     * caller should continue with normal back handling.
     */
    public boolean onDrawerBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawers();
            return false;
        }
        return true;
    }

    @CallSuper
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // In back-button mode the home item acts as back and is checked before the toggle, which
        // was never registered as a drawer listener in that mode.
        if (TickeosLibraryInternal.sActionBarDrawerToggleIsBackButton
                && item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (mToggle != null && mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @CallSuper
    @Override
    protected void onPause() {
        // Fetches the same singleton store and manager set up in onCreate and writes cookies out
        // before the activity is paused.
        final MaintenanceCookieStore cookieStore = MaintenanceCookieStore.getInstance();
        final TickeosCookieManager cookieManager = TickeosCookieManager.getInstance(cookieStore);
        cookieManager.storeCookies();

        super.onPause();
    }

    @CallSuper
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mToggle != null) {
            // Syncing after state restore makes the indicator match whether the drawer was left
            // open or closed.
            mToggle.syncState();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarGradiant() {
        // Does nothing below Lollipop; above it the window background is resolved by name from the
        // active backend's status bar drawable, and the flag makes the window draw the system bar
        // backgrounds itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            final Drawable background = getResources().getDrawable(
                    ResourceUtils.getIdentifier(getResources(),
                            BackendManager.getActiveBackend().getStatusBarFile(), "drawable"));

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setBackgroundDrawable(background);
        }
    }
}
