/*
 * Checks a registration-done URL against the active backend and reads the registered username from
 * its query. The constructor rejects a URL whose path differs from the backend's registration done
 * path. getUsername looks up the backend-configured username key and URL-decodes its value as
 * UTF-8. The static getDoneURLWithPath builds the address prefix that callers use to recognize
 * such a URL.
 */
package de.rendavia.mticket.fragment.web.interaction;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public class RegistrationDoneUrlParser {
    private static final String TAG = "RegistrationDoneUrlParser";

    private URL mUrl;
    private Backend mBackend;

    public RegistrationDoneUrlParser(String url) throws UnknownRegistrationDoneUrlException, MalformedURLException {
        super();

        // Throws MalformedURLException for text that java.net.URL cannot parse.
        mUrl = new URL(url);
        mBackend = BackendManager.getActiveBackend();
        // Only the path is compared, and it must match exactly; host and query are not checked
        // here.
        if (!mUrl.getPath().equals(mBackend.getWebviewRegistrationDoneUrl()))
            throw new UnknownRegistrationDoneUrlException(url);

    }

   /**
    * Returns an empty string when baseUrl cannot be parsed; otherwise it returns protocol, "://",
    * host and then path, with no port.
    */
   public static String getDoneURLWithPath(String baseUrl, String path) {
        String out = "";
        try {
            URL url = new URL(baseUrl);
            out = url.getProtocol() + "://" + url.getHost() + path;
        } catch (MalformedURLException e) {
            LogCat.stackTrace(TAG, e);
        }

        return out;
    }

    public String getUsername() throws UsernameNotFoundInUrlException {
        // The query map is rebuilt from the stored URL on every call.
        Map<String, String> queryValue = UriHelper.convertUrlQueryToHashMap(mUrl.getQuery());
        if (!queryValue.containsKey(mBackend.getWebviewRegistrationKeyUsername()))
            throw new UsernameNotFoundInUrlException(mUrl.toString());
        try {
            // URLDecoder turns percent escapes and '+' into characters, so a raw value of "a+b%21"
            // becomes "a b!".
            return URLDecoder.decode(queryValue.get(mBackend.getWebviewRegistrationKeyUsername()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(TAG, "UnsupportedEncodingException ", e);
            return "";
        }
    }

    /**
     * Inner classes of the parser; the fragment's multi-catch relies on both exception types.
     */
    class UnknownRegistrationDoneUrlException extends Exception {
        private static final long serialVersionUID = -8825488614473094659L;

        public UnknownRegistrationDoneUrlException(String url) {
            super("The url called within the" +
                    "registration process differs from the done url stored in the app: " + url);
        }
    }

    class UsernameNotFoundInUrlException extends Exception {
        private static final long serialVersionUID = -8581719545381032036L;

        public UsernameNotFoundInUrlException(String url) {
            super("The url called after the registration does not contain an username: " + url);
        }
    }
}
