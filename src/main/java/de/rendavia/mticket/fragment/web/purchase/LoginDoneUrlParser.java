/*
 * Reads login results from the query of a URL. getAuthorizations takes the authorization
 * parameter, URL-decodes it, Base64-decodes it as UTF-8 text and maps that JSON to a LoginResponse
 * to return its authorizations. It returns null when the parameter is absent or any step leaves an
 * empty string. getRememberLogin treats an absent parameter as true. getUsername throws when the
 * username parameter is absent. Each getter parses the query again from the stored URL.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.util.Base64;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.LoginResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class LoginDoneUrlParser {
    private static final String TAG = "LoginDoneUrlParser";
    private static final String AUTHHEADER = "authorization";
    private static final String REMEMBERLOGIN = "remember_login";
    private static final String USERNAME = "username";

    private URL mUrl;

    public LoginDoneUrlParser(String url) throws MalformedURLException {
        super();

        mUrl = new URL(url);

    }

    @Nullable
    public List<Authorization> getAuthorizations() throws AuthorizationNotFoundInUrlException {
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        // A missing authorization parameter yields null here rather than an exception.
        if (!queryValue.containsKey(AUTHHEADER))
            return null;

        String decodedAuthorization = "";
        try {
            decodedAuthorization = URLDecoder.decode(queryValue.get(AUTHHEADER), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
        }

        String decoded = "";
        // An empty value after URL decoding skips Base64 decoding and leads to the null return
        // below.
        if (decodedAuthorization.length() != 0) {
            try {
                // NO_WRAP decodes a single unbroken Base64 string; the bytes are read as UTF-8
                // text, which is expected to be JSON.
                decoded = new String(Base64.decode(decodedAuthorization, Base64.NO_WRAP), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (decoded.length() != 0) {
            // Gson maps the JSON to LoginResponse, and its authorization list is returned as it
            // is.
            LoginResponse mLoggedInUser = GsonUtils.getGson().fromJson(decoded, LoginResponse.class);
            return mLoggedInUser.getAuthorizations();
        }
        return null;
    }

    public boolean getRememberLogin() {
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        // With no remember_login parameter, the login is remembered.
        if (!queryValue.containsKey(REMEMBERLOGIN))
            return true;

        try {
            // Only the exact text "true" counts, so "TRUE" or "1" give false.
            return URLDecoder.decode(queryValue.get(REMEMBERLOGIN), "UTF-8").equals("true");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
            return false;
        }
    }

    public String getUsername() throws UsernameNotFoundInUrlException {
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        // Unlike getAuthorizations, a missing key here throws, with the full URL in the message.
        if (!queryValue.containsKey(USERNAME))
            throw new UsernameNotFoundInUrlException(mUrl.toExternalForm());
        try {
            return URLDecoder.decode(queryValue.get(USERNAME), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
            return null;
        }
    }
    /**
     * Extends Throwable rather than Exception, so a catch of Exception does not catch it.
     */
    class AuthorizationNotFoundInUrlException extends Throwable {
        public AuthorizationNotFoundInUrlException(String url) {
            super("The url called after the login does not contain a Authorization Header: " + url);
        }
    }

    class UsernameNotFoundInUrlException extends Exception {

        public UsernameNotFoundInUrlException(String url) {
            super ("The url called after the registration does not contain an username: " + url);
        }
    }
}
