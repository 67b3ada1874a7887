/*
 * Singleton cookie manager that accepts every cookie and leaves storage to the maintenance cookie
 * store. It adds calls to persist or wipe what that store holds.
 */
package de.rendavia.mticket.network;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide cookie handler of the app's HTTP requests, backed by the
 * {@link MaintenanceCookieStore}. Accepts all cookies.
 */
public class TickeosCookieManager extends CookieManager
{
    private static TickeosCookieManager sInstance;

    private final MaintenanceCookieStore mCookieStore;

    private TickeosCookieManager(MaintenanceCookieStore cookieStore)
    {
        super(cookieStore, CookiePolicy.ACCEPT_ALL);
        mCookieStore = cookieStore;
    }

    /**
     * The first call fixes the store; later calls return the same manager.
     */
    public static synchronized TickeosCookieManager getInstance(MaintenanceCookieStore cookieStore)
    {
        if (sInstance == null)
        {
            sInstance = new TickeosCookieManager(cookieStore);
        }
        return sInstance;
    }

    /**
     * Persists the current cookies.
     */
    public void storeCookies()
    {
        mCookieStore.save();
    }

    public void deleteAllCookies()
    {
        // Clears memory first and then saves, so the stored list becomes empty. Before the store's
        // init has run, save writes nothing and the file keeps its cookies.
        mCookieStore.removeAll();
        mCookieStore.save();
    }
}
