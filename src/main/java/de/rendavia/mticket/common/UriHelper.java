package de.rendavia.mticket.common;

import android.annotation.SuppressLint;
import android.net.Uri;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UriHelper
{

    public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    public static final String TAG = "UriHelper";

    private UriHelper()
    {

    }

    /**
     * Converts a given unicode host to its ascii (puny code) form
     *
     * @param unicodeHost the host to convert
     * @return the converted string
     */
    public static String convertHostToAscii(String unicodeHost)
    {
        // Throws IllegalArgumentException for a host that cannot be converted, for example one
        // with a label longer than 63 characters.
        return IDN.toASCII(unicodeHost);
    }

    /**
     * Converts a puny coded host string to a human-readable string
     *
     * @param punyHostString The string to convert
     * @return The original string
     */
    @SuppressLint("NewApi")
    public static String convertHostToUnicode(String punyHostString)
    {
        return IDN.toUnicode(punyHostString);
    }

    /**
     * @param parameterMap A Map of parameters to be posted
     * @return String containing the URL encoded parameter list
     */
    public static String convertMapToUrlEncodedParams(Map<String, String> parameterMap)
    {
        StringBuilder encodedParamsBuilder = new StringBuilder();
        // Empty before the first written pair, so no leading "&" is produced.
        String concatenator = "";
        for (Map.Entry<String, String> entry : parameterMap.entrySet())
        {
            // Pairs with a null key or value are skipped and logged, not encoded.
            if (entry.getKey() != null && entry.getValue() != null)
            {
                try
                {
                    encodedParamsBuilder.append(concatenator);
                    encodedParamsBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    encodedParamsBuilder.append("=");
                    encodedParamsBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

                    // prepare for next iteration
                    concatenator = "&";
                }
                catch (UnsupportedEncodingException e)
                {
                    LogCat.stackTrace(TAG, e);
                }
            }
            else
            {
                LogCat.w(TAG, "convertMapToUrlEncodedParams found invalid entry key=" + entry.getKey() + " value=" + entry.getValue());
            }
        }

        return encodedParamsBuilder.toString();
    }

    /**
     * Convers the query part from an URL as HashMap<String,String>
     * IMPORTANT: this method currently can't handle different values for the same key.
     * If a key is multiple times contained in the URL, only the last value wins.
     *
     * @param query The query part from an URL
     * @return a Map filled with the parameter from the given url
     */
    public static Map<String, String> convertUrlQueryToHashMap(String query)
    {
        Map<String, String> paramsMap = new HashMap<>();
        // A query without "=" yields an empty map, never null.
        if (query != null && query.contains("="))
        {
            String[] urlParams = query.split("&");
            for (String urlParam : urlParams)
            {
                // Only pairs with exactly one "=" are kept: "a=1&b&c=x=y" yields only a=1. Keys
                // and values are not URL-decoded.
                String[] parts = urlParam.split("=");
                if (2 == parts.length)
                {
                    paramsMap.put(parts[0], parts[1]);
                }
            }
        }
        return paramsMap;

    }

    /**
     * compares if two Objects are equal
     *
     * @return true, if T a is equals T b
     */
    public static <T> boolean eq(T a, T b)
    {
        if (null == a)
            return b == null;
        return a.equals(b);
    }

    /**
     * compares two strings case insensitive
     *
     * @return true, if String a is equals String b
     */
    public static boolean eqIcase(String a, String b)
    {
        if (a == null)
            return b == null;
        return a.equalsIgnoreCase(b);
    }

    /**
     * Creates a fully qualified URL for a service API from a given url
     *
     * @param url The base url from which the backend URL for an service API will be created.
     * @return The backend url to access the ticketeos API
     */
    public static String formatUrl(String url)
    {
        String formatedUrl = url;

        // Only relative paths are joined with the backend; any value containing "://" is returned
        // unchanged.
        if (!url.contains("://"))
        {
            try
            {
                // build the URL from protocol and host of the currently active backend
                Backend backend = BackendManager.getActiveBackend();

                // Adds a "/" so that host and path are not glued together. An empty url throws
                // StringIndexOutOfBoundsException here.
                if (!"/".equals(backend.getHost().substring(backend.getHost().length() - 1)) && !"/".equals(url.substring(0, 1)))
                {
                    url = "/" + url;
                }

                formatedUrl = new URL(backend.getProtocol(), backend.getHost(), url).toString();
            }
            catch (MalformedURLException e)
            {
                LogCat.e(TAG, "MalformedURLException in UriHelper.formatUrl() url=" + url);
                formatedUrl = url;
            }
        }
        return formatedUrl;
    }

    public static String getHost(String url)
    {
        try
        {
            return new URL(url).getHost();
        }
        catch (MalformedURLException e)
        {
            // An empty host signals a malformed URL to callers.
            return "";
        }
    }

    public static int getPort(URI uri)
    {
        int port = uri.getPort();
        // -1 means no port was given; the default port is filled in only for http and https, and
        // other schemes stay at -1.
        if (port == -1)
        {
            if ("https".equalsIgnoreCase(uri.getScheme()))
                port = 443;
            else if ("http".equalsIgnoreCase(uri.getScheme()))
            {
                port = 80;
            }
        }
        return port;
    }

    public static URI getPunyCodeUri(String urlString)
    {
        if (null == urlString)
            return null;
        try
        {
            URI url = new URI(urlString);

            // Only the host is converted; the other parts are copied from the parsed URI. Where
            // java.net.URL finds no host (a scheme it doesn't know), the parsed URI is kept.
            final String host = IDN.toASCII(getHost(urlString));
            if (host.isEmpty())
                return url;

            final StringBuilder rebuilt = new StringBuilder(new URI(url.getScheme(), url.getUserInfo(), host, url.getPort(), null, null, null).toString());
            if (url.getRawPath() != null)
                rebuilt.append(url.getRawPath());
            if (url.getRawQuery() != null)
                rebuilt.append('?').append(url.getRawQuery());
            if (url.getRawFragment() != null)
                rebuilt.append('#').append(url.getRawFragment());
            return new URI(rebuilt.toString());
        }
        catch (URISyntaxException e)
        {
            LogCat.v(TAG, "URISyntaxException for url " + urlString + ": " + e.getMessage());
        }
        return null;
    }

    public static String getSecondLevelDomainName(String url)
    {
        final String host = getHost(url);
        String domain = host.substring(0, host.lastIndexOf('.'));
        final int idx = domain.lastIndexOf('.');
        if (idx > -1)
        {
            domain = domain.substring(idx + 1);
        }
        return domain;
    }

    public static String getVoucherCodeID(Uri uri)
    {
        final List<String> paths = uri.getPathSegments();
        // Throws IndexOutOfBoundsException for a URI without path segments.
        return paths.get(paths.size() - 1);
    }

    public static boolean hasVoucherCodeUri(Uri uri, String voucherDeepLinkIdentifier)
    {
        final List<String> segments = uri.getPathSegments();
        for (String segment : segments)
        {
            if (voucherDeepLinkIdentifier.equals(segment))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isAsciiDomainName(String domain)
    {
        // Matches one label only; a domain containing "." does not match.
        return domain.matches("[-a-zA-Z0-9]+");
    }

    public static boolean isBackendMatchingUriHost(Uri uri, String backendHost)
    {
        return backendHost.equals(uri.getHost());
    }

    public static boolean isSameLocation(URI url1, URI url2)
    {
        boolean result = true;

        if (null == url1)
        {
            result = null == url2;
        }
        else
        {
            if (null == url2)
            {
                result = false;
            }
            else
            {
                // Host and scheme are compared ignoring case, the path exactly; query and fragment
                // are not compared. Without a host (e.g. intent://browser_done/1) the authority is.
                result = eqIcase(url1.getHost(), url2.getHost())
                        && (url1.getHost() != null || eqIcase(url1.getAuthority(), url2.getAuthority()));
                if (result)
                {
                    result = getPort(url1) == getPort(url2);
                    if (result)
                    {
                        result = eqIcase(url1.getScheme(), url2.getScheme());
                        if (result)
                            result = eq(url1.getPath(), url2.getPath());
                    }
                }
            }
        }
        return result;
    }
}
