/*
 * Wraps a JDK in-memory cookie store as a process-wide singleton, passing every CookieStore call
 * through to it while recording when each cookie was added. init must run once with a context
 * before save can persist anything. init restores the cookies that have not expired, rebuilding
 * each max age from a stored absolute expiry time. save turns max ages back into absolute expiry
 * times using the recorded receipt times, so a cookie keeps its real lifetime across restarts.
 */
package de.rendavia.mticket.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.common.LogCat;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie store of the app's HTTP requests (e.g. the backend's maintenance cookie). Cookies are
 * held in memory and written to a private preferences file by {@link #save()}, so they survive a
 * restart; {@link #init(Context)} loads them back.
 */
public class MaintenanceCookieStore implements CookieStore
{
    private static final String TAG = "MaintenanceCookieStore";
    private static final String PREFS_NAME = "mTicketCookies";
    private static final String KEY_COOKIES = "cookies";

    private static MaintenanceCookieStore sInstance;

    /**
     * The default store of a new CookieManager serves as the container; the matching of cookies to
     * URIs is its own.
     */
    private final CookieStore mStore = new CookieManager().getCookieStore();
    /**
     * Receipt time in milliseconds for each cookie, needed to turn a relative max age into an
     * absolute expiry. The map is synchronized because add runs outside the synchronized methods.
     * HttpCookie equality covers name, domain and path, so a cookie received again replaces its
     * older entry and time.
     */
    private final Map<HttpCookie, Long> mReceived = Collections.synchronizedMap(new HashMap<HttpCookie, Long>());
    /**
     * Application context, set by the first init. While it is null, init has not run and save does
     * nothing.
     */
    private Context mContext;

    private MaintenanceCookieStore()
    {
    }

    /**
     * Lazy singleton; synchronized so two threads cannot create two stores.
     */
    public static synchronized MaintenanceCookieStore getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new MaintenanceCookieStore();
        }
        return sInstance;
    }

    /**
     * Loads the stored cookies once; later calls keep the cookies in memory.
     */
    public synchronized void init(Context context)
    {
        // A second call returns at once, so stored cookies are never loaded again over the ones
        // already in memory.
        if (mContext != null)
        {
            return;
        }
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held for the life of the singleton.
        mContext = context.getApplicationContext();
        String json = getPrefs(mContext).getString(KEY_COOKIES, null);
        if (json == null)
        {
            return;
        }
        try
        {
            long now = System.currentTimeMillis();
            // Expects the array written by save. A malformed entry throws a runtime exception that
            // ends the loop, and the cookies added before it are kept.
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray())
            {
                JsonObject o = element.getAsJsonObject();
                // A negative expiry marks a session cookie with no max age; a non-negative one is
                // an absolute time in milliseconds.
                long expiry = o.get("expiry").getAsLong();
                // Skips cookies whose expiry time has passed, e.g. expiry 1000 with now 2000.
                if (expiry >= 0 && expiry <= now)
                {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(o.get("name").getAsString(), o.get("value").getAsString());
                cookie.setDomain(getString(o, "domain"));
                cookie.setPath(getString(o, "path"));
                cookie.setSecure(o.get("secure").getAsBoolean());
                cookie.setVersion(o.get("version").getAsInt());
                // Turns the absolute expiry back into seconds left: expiry 90000 with now 30000
                // gives (90000 - 30000) / 1000 = 60 seconds. Integer division drops any part of a
                // second.
                cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
                String uri = getString(o, "uri");
                // A stored uri that cannot be parsed throws URISyntaxException, which is caught
                // below and stops loading, like a parse error.
                mStore.add(uri == null ? null : new URI(uri), cookie);
                // Records now as the receipt time, matching the max age just computed from now, so
                // a later save writes the same expiry again.
                mReceived.put(cookie, now);
            }
        }
        catch (RuntimeException | URISyntaxException e)
        {
            LogCat.stackTrace(TAG, "init() stored cookies unreadable", e);
        }
    }

    /**
     * Writes the cookies held in memory to the preferences file.
     */
    public synchronized void save()
    {
        // Before init there is no context, so nothing is written and the file keeps its previous
        // content.
        if (mContext == null)
        {
            return;
        }
        long now = System.currentTimeMillis();
        JsonArray array = new JsonArray();
        // Walks the cookies per URI so each saved entry keeps the URI it was stored under.
        for (URI uri : mStore.getURIs())
        {
            for (HttpCookie cookie : mStore.get(uri))
            {
                Long received = mReceived.get(cookie);
                // A cookie with no recorded receipt time is treated as received now.
                array.add(toJson(uri, cookie, received == null ? now : received));
            }
        }
        // apply writes asynchronously, so the file can lag briefly behind this method's return.
        getPrefs(mContext).edit().putString(KEY_COOKIES, array.toString()).apply();
    }

    /**
     * Removes all cookies from memory and from the preferences file.
     */
    public synchronized void delete(Context context)
    {
        // Unlike save, this works without init, because the context is passed in.
        mStore.removeAll();
        getPrefs(context).edit().remove(KEY_COOKIES).apply();
    }

    private static JsonObject toJson(URI uri, HttpCookie cookie, long received)
    {
        JsonObject o = new JsonObject();
        o.addProperty("uri", uri.toString());
        o.addProperty("name", cookie.getName());
        o.addProperty("value", cookie.getValue());
        o.addProperty("domain", cookie.getDomain());
        o.addProperty("path", cookie.getPath());
        o.addProperty("secure", cookie.getSecure());
        o.addProperty("version", cookie.getVersion());
        // Stores an absolute expiry: received at 1000000 ms with a max age of 60 s gives 1000000 +
        // 60 * 1000 = 1060000. A negative max age, meaning a session cookie, is stored as -1.
        o.addProperty("expiry", cookie.getMaxAge() < 0 ? -1 : received + cookie.getMaxAge() * 1000);
        return o;
    }

    private static String getString(JsonObject o, String name)
    {
        JsonElement element = o.get(name);
        // Gives null both for a missing key and for an explicit JSON null, which addProperty
        // writes for a null domain or path.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void add(URI uri, HttpCookie cookie)
    {
        mStore.add(uri, cookie);
        // Records the time of every added cookie so that save can compute its absolute expiry.
        mReceived.put(cookie, System.currentTimeMillis());
    }

    @Override
    public List<HttpCookie> get(URI uri)
    {
        return mStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies()
    {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs()
    {
        return mStore.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie)
    {
        // Removes the cookie only from memory; call save to make the removal last.
        return mStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll()
    {
        // Clears memory only; the preferences file changes only when save runs.
        return mStore.removeAll();
    }
}
