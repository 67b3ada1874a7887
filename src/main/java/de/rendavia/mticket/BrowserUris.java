/*
 * Links each browser round-trip to the fragment that started it. generateUriPair mints a numeric
 * code and builds a done URI and a cancel URI that both carry it, each with a fallback web URL.
 * The caller registers the pending request with put. When the app is re-entered through one of
 * those URIs, get and remove find the request by the code that getCode extracts, and
 * uriToResultCode turns the URI host into an Activity result. saveInstanceState and
 * restoreInstanceState carry the counter and the pending requests through instance state,
 * resolving each request's fragment through EosFragmentManager.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.backend.BackendManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BrowserUris {

    private static final String TAG = "BrowserUris";

    /**
     * Host part of the re-entry URIs. getCode accepts only this host and TYPE_CANCEL, and
     * uriToResultCode maps this one to RESULT_OK and any other host to RESULT_CANCELED.
     */
    private static final String TYPE_DONE = "browser_done";

    private static final String TYPE_CANCEL = "browser_cancel";

    /**
     * Bundle key for the code counter. isInBundle also uses it as its marker, because
     * saveInstanceState writes it every time, even when no requests are pending.
     */
    private static final String KEY_REQUEST_CODE = BrowserUris.class.getName() + ".REQUEST_CODE";

    /**
     * Prefix of the per-request bundle keys: saveInstanceState writes PREFIX.count, PREFIX.key.i,
     * and the BrowserRequest values under PREFIX.i, for example PREFIX.0.REQUEST_CODE.
     */
    private static final String KEY_REQUESTS = BrowserUris.class.getName() + ".REQUESTS";

    /**
     * Static, so codes keep increasing across every BrowserUris instance in the process. It is
     * saved and restored with the instance state, so a restored request's code is not issued
     * again.
     */
    private static int mLastRequestCode = 0;

    private final Map<String, BrowserRequest> mRequests = new HashMap<>();

    private final Context mContext;
    private final EosFragmentManager mFragmentManager;


    public BrowserUris(final Context context, final EosFragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }


    /**
     * The intent URI is URL-encoded into the uri query parameter of the active backend's re-entry
     * fallback URL, then the whole string is URL-encoded again so it can sit as one value inside
     * the outer intent URI. The method returns null only if UTF-8 encoding throws.
     */
    private String buildFallbackUri(final String type, final String code) {
        String fallbackUri = null;
        try {
            fallbackUri = URLEncoder.encode(BackendManager.getActiveBackend().getReEntryFallbackUrl() +
                                            "?uri=" +
                                            URLEncoder.encode(buildIntentUri(type, code), "UTF-8") +
                                            "end", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            /* ignore */
        }
        return fallbackUri;
    }


    private String buildIntentUri(final String type,
                                  final String code) {
        final String scheme = mContext.getPackageName().toLowerCase(Locale.GERMAN) + ".mobileshop";
        return "intent://" + type + "/" + code + "#Intent;scheme=" + scheme + ";";
    }


    /**
     * Returns the single path segment as the code only when all of these hold: the scheme is the
     * app's .mobileshop scheme (compared case-insensitively) or exactly "intent", the host is
     * browser_done or browser_cancel, and the path has exactly one segment. Any other URI,
     * including null, gives null.
     */
    private static String getCode(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        final String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        if (!(context.getPackageName().toLowerCase(Locale.GERMAN) + ".mobileshop").equals(scheme.toLowerCase(Locale.GERMAN)) &&
                !"intent".equals(scheme)) {
            return null;
        }
        final String type = uri.getHost();
        if (type == null) {
            return null;
        }
        if (!TYPE_DONE.equals(type) && !TYPE_CANCEL.equals(type)) {
            return null;
        }
        final List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() != 1) {
            return null;
        }
        return segments.get(0);
    }


    public static boolean isInBundle(final Bundle bundle) {
        return bundle.containsKey(KEY_REQUEST_CODE);
    }


    /**
     * Checks only the host, so a URI with a null or unknown host also maps to RESULT_CANCELED.
     */
    public static int uriToResultCode(final Uri uri) {
        if (TYPE_DONE.equals(uri.getHost())) {
            return Activity.RESULT_OK;
        } else {
            return Activity.RESULT_CANCELED;
        }
    }


    /**
     * The counter is incremented before use, so the first code is "1". The done and cancel URIs
     * share that code, so whichever one the browser opens finds the same entry registered with
     * put. Each URI ends with the S.browser_fallback_url string extra and ";end".
     */
    public UriPair generateUriPair() {
        final String code = Integer.toString(++mLastRequestCode);
        final Uri done = Uri.parse(buildIntentUri(BrowserUris.TYPE_DONE, code) +
                                   "S.browser_fallback_url=" +
                                   buildFallbackUri(BrowserUris.TYPE_DONE, code) +
                                   ";end");
        final Uri cancel = Uri.parse(buildIntentUri(BrowserUris.TYPE_CANCEL, code) +
                                     "S.browser_fallback_url=" +
                                     buildFallbackUri(BrowserUris.TYPE_CANCEL, code) +
                                     ";end");
        return new UriPair(done, cancel);
    }


    /**
     * A non-static inner class, so each instance also holds a reference to its enclosing
     * BrowserUris.
     */
    public class UriPair {

        private Uri mDoneUri;
        private Uri mCancelUri;

        /**
         * public constructor
         *
         * @param done   URI for done
         * @param cancel URI for canceled
         */
        public UriPair(final Uri done, final Uri cancel) {
            mDoneUri = done;
            mCancelUri = cancel;
        }

        /**
         * getter
         *
         * @return cancel URI
         */
        public Uri getCancelUri() {
            return mCancelUri;
        }

        /**
         * getter
         *
         * @return done URI
         */
        public Uri getDoneUri() {
            return mDoneUri;
        }
    }

    /**
     * Attempt to retrieve a BrowserRequest instance matching an intent, i.e., having a URI that
     * matches the URI, with which the request was initialized.
     *
     * @param intent intent to match
     * @return BrowserRequest instance or null if no match could be found
     */
    public BrowserRequest get(final Intent intent) {
        if (intent == null) {
            return null;
        }
        return get(intent.getData());
    }

    /**
     * Stores the request under the code extracted from uri. A URI that getCode rejects gives a
     * null key, which HashMap accepts. A second put with the same code replaces the earlier
     * request.
     */
    public void put(
            final Uri uri,
            final Fragment fragment,
            final int requestCode,
            final Parcelable data
    ) {
        final String code = getCode(mContext, uri);
        final BrowserRequest request = new BrowserRequest(fragment, requestCode, data);
        mRequests.put(code, request);
    }

    public void remove(final Intent intent) {
        if (intent != null) {
            remove(intent.getData());
        }
    }

    /**
     * Replaces every pending request with those written by saveInstanceState. If the counter key
     * is absent, the current counter value is kept. Entries whose fragment cannot be resolved are
     * dropped.
     */
    public void restoreInstanceState(final Bundle bundle) {
        mLastRequestCode = bundle.getInt(KEY_REQUEST_CODE, mLastRequestCode);
        mRequests.clear();
        // A missing count reads as 0, which leaves the map empty.
        final int count = bundle.getInt(KEY_REQUESTS + ".count");
        for (int i = 0; i < count; i++) {
            final BrowserRequest request = BrowserRequest.fromBundle(
                    bundle,
                    mFragmentManager,
                    KEY_REQUESTS + "." + i
            );
            if (request != null) {
                final String code = bundle.getString(
                        KEY_REQUESTS + ".key." + i
                );
                mRequests.put(code, request);
            }
        }
    }

    /**
     * Requests whose fragment has been collected or detached are skipped without leaving a gap,
     * because count advances only after a successful write. For example, three requests with the
     * second one dropped are saved at indexes 0 and 1 with a count of 2.
     */
    public void saveInstanceState(final Bundle bundle) {
        bundle.putInt(KEY_REQUEST_CODE, mLastRequestCode);
        int count = 0;
        for (final Map.Entry<String, BrowserRequest> entry : mRequests.entrySet()) {
            final BrowserRequest request = entry.getValue();
            if (request.toBundle(bundle, mFragmentManager, KEY_REQUESTS + "." + count)) {
                bundle.putString(
                        KEY_REQUESTS + ".key." + count,
                        entry.getKey()
                );
                count++;
            }
        }
        bundle.putInt(KEY_REQUESTS + ".count", count);
    }

    /**
     * Attempt to retrieve a BrowserRequest instance matching a URI, i.e., having a URI that is
     * equal to the URI, with which the request was initialized.
     *
     * @param uri URI to match
     * @return BrowserRequest instance or null if no match could be found
     */
    public BrowserRequest get(final Uri uri) {
        return get(getCode(mContext, uri));
    }

    public void remove(final Uri uri) {
        remove(getCode(mContext, uri));
    }

    /**
     * The string lookup and removal go straight to the map. The argument is a code such as "3",
     * not a whole URI.
     */
    public void remove(final String uri) {
        mRequests.remove(uri);
    }

    public BrowserRequest get(final String uri) {
        return mRequests.get(uri);
    }

    /**
     * Class to encapsulate a pending browser request.
     */
    public static class BrowserRequest {

        private static final String KEY_DATA = ".DATA";

        private static final String KEY_FRAGMENT = ".FRAGMENT";

        private static final String KEY_REQUEST_CODE = ".REQUEST_CODE";

        /**
         * Held weakly, so a pending browser round-trip does not keep the fragment alive. toBundle
         * treats a cleared reference as nothing to save.
         */
        final WeakReference<Fragment> fragment;

        final int requestCode;

        final Parcelable data;

        public BrowserRequest(
                final Fragment fragment,
                final int requestCode,
                final Parcelable data
        ) {
            this.fragment = new WeakReference<>(fragment);
            this.requestCode = requestCode;
            this.data = data;
        }

        /**
         * Rebuilds a request written by toBundle under the same key prefix. Returns null when the
         * fragment manager gives no fragment for key.FRAGMENT, and a missing request code reads as
         * 0.
         */
        public static BrowserRequest fromBundle(
                final Bundle bundle,
                final EosFragmentManager fragmentManager,
                final String key
        ) {
            final Fragment fragment = fragmentManager.getFragment(bundle, key + KEY_FRAGMENT);
            if (fragment != null) {
                final int requestCode = bundle.getInt(key + KEY_REQUEST_CODE);
                final Parcelable data = bundle.getParcelable(key + KEY_DATA);
                return new BrowserRequest(fragment, requestCode, data);
            } else {
                return null;
            }
        }

        /**
         * Writes the fragment, request code and data under the key plus a suffix and returns true.
         * When the fragment has been collected or is not currently added, it writes nothing and
         * returns false.
         */
        public boolean toBundle(
                final Bundle bundle,
                final EosFragmentManager fragmentManager,
                final String key
        ) {
            final Fragment fragment = this.fragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(bundle, key + KEY_FRAGMENT, fragment);
                bundle.putInt(key + KEY_REQUEST_CODE, requestCode);
                bundle.putParcelable(key + KEY_DATA, data);
                return true;
            } else {
                return false;
            }
        }

    }
}
