/*
 * Case-insensitive store of HTTP header values. It is built either from a connection's header map
 * or from a Bundle, and getAsBundle turns it back into a Bundle so the headers can be passed
 * between components.
 */
package de.rendavia.mticket.network;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers by name; names are matched ignoring case. The status line, which
 * HttpURLConnection lists under the null name, is left out.
 */
public class HttpHeaderList
{
    /**
     * CASE_INSENSITIVE_ORDER makes "Content-Type" and "content-type" the same key. When a source
     * holds both spellings, the later one in iteration order replaces the earlier.
     */
    private final TreeMap<String, ArrayList<String>> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpHeaderList(Map<String, List<String>> headers)
    {
        if (headers != null)
        {
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
            {
                if (entry.getKey() != null && entry.getValue() != null)
                {
                    // Copies the list, so later changes to the source map do not reach this
                    // object. Entries with a null name or a null list are skipped.
                    mHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }
        }
    }

    public HttpHeaderList(Bundle bundle)
    {
        if (bundle != null)
        {
            for (String name : bundle.keySet())
            {
                ArrayList<String> values = bundle.getStringArrayList(name);
                // A key whose value is not a string list gives null here and is skipped.
                if (values != null)
                {
                    mHeaders.put(name, values);
                }
            }
        }
    }

    public boolean contains(String name)
    {
        // The null check keeps null away from the case-insensitive comparator, which would throw
        // on it.
        return name != null && mHeaders.containsKey(name);
    }

    /**
     * @return the first value of the header, or null if it is absent.
     */
    public String get(String name)
    {
        if (!contains(name))
        {
            return null;
        }
        ArrayList<String> values = mHeaders.get(name);
        // A header that is present with an empty list also gives null, so null does not prove
        // absence; use contains for that.
        return values.isEmpty() ? null : values.get(0);
    }

    public Bundle getAsBundle()
    {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ArrayList<String>> entry : mHeaders.entrySet())
        {
            bundle.putStringArrayList(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    @Override
    public String toString()
    {
        return mHeaders.toString();
    }
}
