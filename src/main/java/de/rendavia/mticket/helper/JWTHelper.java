package de.rendavia.mticket.helper;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.AuthorizationHeader;
import de.rendavia.mticket.session.MobileShopSession;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

public class JWTHelper {

    private static final String TAG = "JWTHelper";

    private static final String KEY_EXPIRATION_TIME = "exp";

    // java "Date" has millisecond while getTime of JWT is seconds
    private static final long SECONDS_TO_MILLIS_MULTIPLIER = 1000L;

    // 14 days
    private static final long FOURTEEN_DAYS_IN_MILLIS = 14L * 24L * 60L * 60L * SECONDS_TO_MILLIS_MULTIPLIER;

    private JWTHelper() {

    }

    /**
     * The payload portion can be obtained by element 1 and if this is further Base64 decoded, the JSON should be returned.
     */
    private static String getPayloadJSON(final String[] segments) {
        // Base64.DEFAULT also accepts URL-safe input only if it is plain base64; a segment holding
        // '-' or '_' can make decode throw. A token with fewer than two segments throws here.
        byte[] decodedTokenBytes = Base64.decode(segments[1], Base64.DEFAULT);
        return newStringUTF8(decodedTokenBytes);
    }

    /**
     * Check if JWT has a validity more then 14 days
     *
     * @param customerJWT JWT string
     * @param tsNow       timestamp now
     * @return true if JWT is valid for more then 14 days
     */
    public static boolean isJWT14DaysValid(final String customerJWT, final long tsNow) {
        if (customerJWT != null) {
            // Example: exp 1,000,000 seconds is 1,000,000,000 ms; minus 14 days (1,209,600,000 ms)
            // gives a negative time, so this is false for any positive now.
            return JWTHelper.isJWTLongerValidThanPeriod(tsNow, JWTHelper.FOURTEEN_DAYS_IN_MILLIS, customerJWT);
        }
        return false;
    }

    /**
     * Check if all TICKeos JWTs of the session have a validity more then 14 days
     *
     * @param context context of the application
     * @return true if there are authorizations and all TICKeos JWTs are valid for more then 14 days
     */
    public static boolean isJWTLongLasting(Context context) {
        final List<Authorization> authorizationList = MobileShopSession.getAuthorization(context);
        if (authorizationList == null || authorizationList.isEmpty()) {
            return false;
        }

        final long tsNow = ServiceUtils.getCurrentTimestamp();
        boolean allConfirmationsLongLasting = true;
        for (final Authorization authorization : authorizationList) {
            final AuthorizationHeader authHeader = authorization.getHeader();

            // Only TICKeos headers are checked; any other type never makes the result false.
            if ("TICKeos".equals(authHeader.getType()) && !JWTHelper.isJWT14DaysValid(authHeader.getValue(), tsNow)) {
                allConfirmationsLongLasting = false;
            }
        }

        return allConfirmationsLongLasting;
    }

    /**
     * @param now                       Now-ish
     * @param isLongerValidThanMillisec How long the JWT has to be still valid
     * @param jwt                       The Token in JSON Web Token Format
     * @return True - if JWT is longer valid than isLongerValidThanMillisec from now on.
     */
    public static boolean isJWTLongerValidThanPeriod(long now, long isLongerValidThanMillisec,
            @NonNull String jwt) {

        final String[] segments = splitToken(jwt);
        String decodedTokenJSON = getPayloadJSON(segments);

        if (decodedTokenJSON == null) {
            return false;
        }

        Gson gson = new Gson();
        JsonObject decodedTokenObject = gson.fromJson(decodedTokenJSON, JsonObject.class);

        if (decodedTokenObject.has(KEY_EXPIRATION_TIME)) {
            JsonElement jsonElement = decodedTokenObject.get(KEY_EXPIRATION_TIME);

            if (jsonElement.isJsonPrimitive()
                    && jsonElement.getAsJsonPrimitive().isNumber()) {

                long tokenExpireTime = jsonElement.getAsJsonPrimitive().getAsLong();
                // exp is in seconds since the epoch and Date takes milliseconds.
                Date dateExpirationTime = new Date(tokenExpireTime * SECONDS_TO_MILLIS_MULTIPLIER);

                Date dateExpirationTimeAdjusted =
                        new Date(dateExpirationTime.getTime() - isLongerValidThanMillisec);

                Date dateNow = new Date(now);

                // Strictly after: exactly the period remaining counts as not long enough. A
                // missing or non-numeric exp gives false.
                return dateExpirationTimeAdjusted.after(dateNow);
            }
        }

        return false;
    }

    /**
     * Creates a UTF-8 string from the given bytes, or null if bytes are null.
     */
    private static String newStringUTF8(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String[] splitToken(String token) {
        // String.split drops trailing empty strings, so "a.b." splits into two parts; the empty
        // signature is restored here.
        String[] parts = token.split("\\.");
        if (parts.length == 2 && token.endsWith(".")) {
            //Tokens with alg='none' have empty String as Signature.
            parts = new String[]{parts[0], parts[1], ""};
        }
        return parts;
    }
}
