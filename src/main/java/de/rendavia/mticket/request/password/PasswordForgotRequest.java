/*
 * Posts a username to the active backend's forgot-password URL without authentication and uses
 * Gson to map the reply onto PasswordForgotResponse.
 */
package de.rendavia.mticket.request.password;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.password.PasswordForgotResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class PasswordForgotRequest extends TickeosPostRequest<PasswordForgotResponse>
{
  public PasswordForgotRequest(Context context, String username)
  {
    // The body comes from a static helper because an argument to super() runs before the object
    // exists, so it cannot call instance methods.
    super(context, BackendManager.getActiveBackend().getCustomerForgotPasswordUrl(), makeJSONRequestFromUsername(username));
  }

  private static String makeJSONRequestFromUsername(final String username)
  {
    // JsonObject escapes the value, so "anna" gives {"username":"anna"} and a quote inside a name
    // is escaped rather than breaking the JSON.
    JsonObject usernameJSON = new JsonObject();
    usernameJSON.addProperty("username", username);
    return usernameJSON.toString();
  }

    @Override
    protected PasswordForgotResponse createResponseObject(BaseHttpResponse response) {
        // A reply that is not valid JSON makes fromJson throw, and nothing here catches it.
        return GsonUtils.getGson().fromJson(response.getBody(), PasswordForgotResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }
}
