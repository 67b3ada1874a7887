package de.rendavia.mticket.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * contains methods that are relevant for all or a subset of service implementations.
 */
public class ServiceUtils
{

    /**
     * defines the minimum change of the real time offset in milliseconds at which the registered listeners are notified.
     */
    private static final int SERVER_TIME_OFFSET_NOTIFICATION_THRESHOLD = 600000;

    /**
     * Log tag passed to LogCat by every message from this class.
     */
    private static final String TAG = "ServiceUtils";

    /**
     * Copy-on-write set, so listeners can be added or removed while updateServerTime iterates it
     * on the main thread without a concurrent modification error; duplicates are stored once.
     */
    private static CopyOnWriteArraySet<ServerTimeOffsetChangedListener> sServerTimeOffsetChangedListener;

    /**
     * holds the results of the time server (timeReceivedFromServer, elapsedSystemTime), where elapsedSystemTime is with {@link SystemClock#elapsedRealtime()}.
     * Needed for the offset calculation, to determine it based on elapsed (not hackable) time, rather than the current time (vulnerable to changes).
     */
    private static TimeIndex lastServerTime = new TimeIndex(0, 0);

    /**
     * Filled once at class load, so the add and remove methods never see a null set.
     */
    static
    {
        sServerTimeOffsetChangedListener = new CopyOnWriteArraySet<>();
    }

    private ServiceUtils()
    {

    }

    /**
     * Registers a {@link ServerTimeOffsetChangedListener}.
     * The Interface will be called when the time offset between the current system time and the last received server time was changed by a threshold value {@link #SERVER_TIME_OFFSET_NOTIFICATION_THRESHOLD}.
     *
     * @param listener The listener to be registered
     * @return True if the listener was added
     */
    public static boolean addServerTimeOffsetListener(ServerTimeOffsetChangedListener listener)
    {
        // Null listeners are rejected rather than stored, because the notify loop would call a
        // method on each entry.
        if (listener == null)
        {
            return false;
        }

        return sServerTimeOffsetChangedListener.add(listener);
    }

    /**
     * checks if the host (online shop), the customer language or the login state has changed and clears the stored data accordingly.
     *
     * @param context The application context.
     */
    public static void clearDataIfNecessary(Context context, String customerLanguage)
    {
        // Reset the sync timestamps
        boolean userLoggedOut = isUserLoggedOut(context);
        // Must run before hasVersionChanged below: it reads the stored TICKEOS_VERSION, which must
        // still be the previous value and not the one the version check is about to write.
        boolean languageChanged = ServiceUtils.hasLanguageChanged(context, customerLanguage);
        // This call also stores the new host, so a second call with the same backend returns
        // false.
        boolean hostChanged = ServiceUtils.hasHostChanged(context);
        // The result is ignored; the call is kept only to store the current API version.
        ServiceUtils.hasVersionChanged(context);

        // A logout covers both the host and the login change; tickets are only cleared on their
        // own when the language alone changed.
        if (hostChanged || userLoggedOut)
        {
            MobileShopSession.logout(context);
        }
        else if (languageChanged)
        {
            // if the host hasn't changed, we can simply reset the ticket sync timestamp to receive all tickets with the correct product name language
            clearTickets(context);
        }
        // Checked separately from the branch above, because products must go for both a host and a
        // language change, even when a logout already happened.
        if (languageChanged || hostChanged)
        {
            // clear the products, because otherwise unused products will be in the database and no other workflow will delete them.
            clearProducts(context);
        }
    }

    /**
     * Performs the deletion of all products in the local DB.
     *
     * @param context The application context.
     */
    public static void clearProducts(Context context)
    {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
        new ProductPeer(dbProvider).deleteAll();
        // Removing the sync key makes getLastManifestSyncDate return -1, so isFirstManifestSync is
        // true again and the next sync starts from scratch.
        SharedPrefs.removeValue(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefs.removeValue(context, MobileShopPrefKey.PRODUCT_HASH);
    }

    /**
     * Performs the deletion of all tickets in the local DB.
     *
     * @param context The application context.
     */
    public static void clearTickets(Context context)
    {
        DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
        new TicketPeer(dbProvider).deleteAll();
        // Removing the key makes isFirstTicketSync true again, so the next sync fetches every
        // ticket.
        SharedPrefs.removeValue(context, MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    /**
     * Get the type for anonymous ticket creation.
     * Returns "none" if no type is stored.
     */
    public static String getAnonymousType(Context context)
    {
        return SharedPrefs.readString(context, MobileShopPrefKey.ANONYMOUS_TYPE, "none");
    }

    /**
     * Determines the current time (either system or server time, as configured) according to the active backend.
     *
     * @return The current time as {@link Calendar} object.
     */
    public static Calendar getCurrentCalendar()
    {
        Backend activeBackend = BackendManager.getActiveBackend();
        return getCurrentCalendar(activeBackend.getTimeZone());
    }

    /**
     * Determines the current time (either system or server time, as configured) in Local Time.
     *
     * @return The current time as {@link Date} object.
     */
    public static Date getCurrentDate()
    {
        return new Date(getRealTime());
    }

    /**
     * Determines the current time (either system time + server time offset or server time, as configured) in UTC
     *
     * @return Unix timestamp of current UTC time
     * @deprecated Use {@link #getRealTime()} instead
     */
    @Deprecated
    public static long getCurrentTimestamp()
    {
        return getRealTime();
    }

    public static long getLastManifestSyncDate(Context context)
    {
        // -1 means no sync is stored; isFirstManifestSync relies on any negative value.
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1);
    }

    public static long getLastTicketSyncDate(Context context)
    {
        // -1 means no sync is stored; isFirstTicketSync relies on any negative value.
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1);
    }

    /**
     * @return The current server time offset in milliseconds
     */
    public static long getRealTimeOffset()
    {
        // Positive when the server is ahead of the device clock. Example: real time 1,000,500 and
        // device clock 1,000,000 give 500.
        return getRealTime() - System.currentTimeMillis();
    }

    /**
     * Calculates the real time from the last received server time and the time elapsed since then.
     * <ul>
     * <li>{@link MobileShopPrefKey#SERVER_TIME "SERVER_TIME"} - holds the timestamp of the time server at the time of the
     * last refresh of data, it doesn't represent the current timestamp.</li>
     * <li>{@link MobileShopPrefKey#SERVER_TIME_ELAPSED_SYSTEM "SERVER_TIME_ELAPSED_SYSTEM"} - holds the elapsed time (from
     * SystemClock.elapsedRealtime()) at the time when SERVER_TIME was successfully received. This time is not prone to
     * manual user actions such as changing the clock of the device via OS settings.</li>
     * </ul>
     * If no server time is known, <tt>System.currentTimeMillis()</tt> is returned.
     *
     * @return The current unix timestamp in UTC
     */
    public static long getRealTime()
    {
        // A server time of 0 means none was received or loaded, so the device clock is the only
        // source.
        if (lastServerTime.getServerTime() == 0)
        {
            return System.currentTimeMillis();
        }

        long serverTime = lastServerTime.getServerTime();
        // Uses the time since boot, not the wall clock, so changing the device clock does not move
        // the result. Example: server time 1,000,000 received at elapsed 5,000; now elapsed is
        // 65,000, so real time is 1,060,000.
        long elapsedSystemTime = SystemClock.elapsedRealtime() - lastServerTime.getElapsedTime();
        return serverTime + elapsedSystemTime;
    }

    /**
     * Does some backwards compatibility for previous version usage
     *
     * @return The current server time offset in milliseconds
     * @deprecated Use {@link #getRealTimeOffset()} instead
     */
    @Deprecated
    public static long getServerTimeOffset()
    {
        return getRealTimeOffset();
    }

    public static long getTimeZoneDifference()
    {
        Backend activeBackend = BackendManager.getActiveBackend();
        TimeZone timeZone = activeBackend.getTimeZone();
        // Offset of the backend's zone at the real time, including daylight saving, in
        // milliseconds.
        return timeZone.getOffset(getRealTime());
    }

    /**
     * check if the host (online shop) was changed.
     */
    private static boolean hasHostChanged(Context context)
    {
        final Backend activeBackend = BackendManager.getActiveBackend();

        final String newHost = activeBackend.getHost();
        // An empty default means the first call always counts as a host change and stores the
        // host.
        final String oldHost = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_INSTANCE, "");

        if (!oldHost.equals(newHost))
        {
            SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, newHost);
            return true;
        }

        return false;
    }

    private static boolean hasLanguageChanged(Context context, String customerLanguage)
    {
        String oldLanguage = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "");
        boolean languageChanged = !oldLanguage.equals(customerLanguage);

        boolean usePerTicketLanguage = false;

        if (languageChanged)
        {
            SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, customerLanguage);

            // Still the previous version here, because hasVersionChanged runs after this in
            // clearDataIfNecessary.
            String storedVersion = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_VERSION, null);

            // a stored version greater or equal to 3.7 always uses the per ticket name language
            if (storedVersion != null && versionCompare(storedVersion, "3.7") >= 0)
            {
                // The new language has already been saved above, so returning early skips only the
                // legacy check below.
                return true;
            }

            // otherwise determine usePerTicketNameLanguage from the old language setting (which may be stored as name instead of shortCode)
            if ("de".equalsIgnoreCase(customerLanguage) && !"Deutsch".equalsIgnoreCase(oldLanguage))
            {
                usePerTicketLanguage = true;
            }
        }

        return usePerTicketLanguage;
    }

    /**
     * Check if the current version from server differs from version-value which is stored in SharedPrefs.
     * if the two values are not equal, then the value in SharedPrefs will be replaced and the method will return true, otherwise false.
     *
     * @return true if version has changed or was previously not set, otherwise false.
     */
    private static boolean hasVersionChanged(Context context)
    {
        String oldVersion = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_VERSION, null);
        String newVersion = BackendManager.getActiveBackend().getAPIVersion();

        // check if versions are identical
        if (oldVersion != null && oldVersion.equals(newVersion))
        {
            return false;
        }

        SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_VERSION, newVersion);

        return true;
    }

    /**
     * Reads time values from shared prefs and stores it in memory
     *
     * @param context The application context.
     */
    public static void initStoredTime(Context context)
    {
        // Both values default to 0 when nothing was stored yet, so getRealTime falls back to the
        // device clock.
        lastServerTime.setElapsedTime(SharedPrefs.readLong(context, MobileShopPrefKey.SERVER_TIME_ELAPSED_SYSTEM, 0));
        lastServerTime.setServerTime(SharedPrefs.readLong(context, MobileShopPrefKey.SERVER_TIME, 0));
    }

    public static boolean isFirstManifestSync(Context context)
    {
        return getLastManifestSyncDate(context) < 0;
    }

    public static boolean isFirstTicketSync(Context context)
    {
        return getLastTicketSyncDate(context) < 0;
    }

    /**
     * Checks if an authentication type that uses a user account is configured but no customer session is authenticated.
     *
     * @param context The application context.
     * @return true if the auth type is registered but the session is not authenticated, false otherwise.
     */
    private static boolean isUserLoggedOut(Context context)
    {
        return MobileShopSession.isCurrentAuthTypeRegistered(context) && !MobileShopSession.isAuthenticated(context);
    }

    /**
     * Unregisters a {@link ServerTimeOffsetChangedListener}.
     *
     * @param listener The listener to be removed
     * @return True if the listener was removed
     */
    public static boolean removeServerTimeOffsetListener(ServerTimeOffsetChangedListener listener)
    {
        if (listener == null)
        {
            return false;
        }

        return sServerTimeOffsetChangedListener.remove(listener);
    }

    /**
     * Updates stored time in the memory and shared prefs
     *
     * @param context            The application context.
     * @param timeFromServer     The unix epoch timestamp in UTC from server (e.g. 1465551308000).
     * @param elapsedSystemClock The elapsed time since boot in milliseconds, including deep sleep ({@link SystemClock#elapsedRealtime()}).
     */
    public static void updateServerTime(Context context, long timeFromServer, long elapsedSystemClock)
    {
        LogCat.v(TAG, "updateServerTime timeReceivedFromServer=" + timeFromServer + " elapsedSystemTime=" + elapsedSystemClock);

        // Taken before the new values are applied, so the two offsets can be compared.
        long realTimeOffset = getRealTimeOffset();

        lastServerTime.setServerTime(timeFromServer);
        lastServerTime.setElapsedTime(elapsedSystemClock);

        SharedPrefs.saveLong(context, MobileShopPrefKey.SERVER_TIME, lastServerTime.getServerTime());
        SharedPrefs.saveLong(context, MobileShopPrefKey.SERVER_TIME_ELAPSED_SYSTEM, lastServerTime.getElapsedTime());

        final long newRealTimeOffset = getRealTimeOffset();
        // Absolute value, so a server jump in either direction can trigger the notification.
        final long diff = Math.abs(newRealTimeOffset - realTimeOffset);

        LogCat.v(TAG, "updateServerTime oldRealTimeOffset=" + realTimeOffset + " newRealTimeOffset=" + newRealTimeOffset + " diff=" + diff);

        // The threshold is 600000 ms, which is ten minutes.
        if (diff >= SERVER_TIME_OFFSET_NOTIFICATION_THRESHOLD)
        {
            // Listeners always run on the main thread, after this method has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ServerTimeOffsetChangedListener serverTimeOffsetChangedListener : sServerTimeOffsetChangedListener)
                {
                    // Calling external code which could block the thread. But the elapsedSystemClock and timeFromServer are already saved to SharedPreferences and real time is not blocked.
                    serverTimeOffsetChangedListener.onServerTimeOffsetChanged(newRealTimeOffset);
                }
            });
        }
    }

    /**
     * Compares two version strings. Use this instead of {@link String#compareTo(String)} for correctly comparing
     * version strings. e.g. "1.10" compared to "1.9"
     *
     * @param str1 string 1
     * @param str2 string 2
     * @return -1 if str1<str2, 0 if str1==str2, 1 if str1>str2
     */
    private static Integer versionCompare(String str1, String str2)
    {
        // Each part must be a decimal integer; a part such as "7a" makes Integer.valueOf throw
        // NumberFormatException.
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinate or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]))
        {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length)
        {
            // Numeric comparison, so "3.10" is greater than "3.7": the first difference is at
            // index 1, and 10 > 7 gives 1.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        else
        {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * Calculates the {@link Calendar} instance with the <b>current</b> time according the time zone set by the passed argument.
     *
     * @param tz the {@link TimeZone} for which the the corresponding <i>current</i> date time will be calculated.
     * @return {@link Calendar} with the current time set for the specified time zone.
     */
    private static Calendar getCurrentCalendar(TimeZone tz)
    {
        final Calendar calendar = Calendar.getInstance(tz);
        // The zone only changes how fields are read; the instant is always getRealTime.
        calendar.setTimeInMillis(getRealTime());
        return calendar;
    }

}
