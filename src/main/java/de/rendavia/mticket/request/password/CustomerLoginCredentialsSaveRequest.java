/*
 * Sends a caller-built JSON object to the active backend's customer-login-credentials-save URL,
 * with authentication required, and uses Gson to map the reply onto
 * CustomerLoginCredentialsSaveResponse.
 */
package de.rendavia.mticket.request.password;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.password.CustomerLoginCredentialsSaveResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class CustomerLoginCredentialsSaveRequest extends TickeosPostRequest<CustomerLoginCredentialsSaveResponse>
{
    public CustomerLoginCredentialsSaveRequest(Context context, JsonObject credentials)
    {
        // The credentials object is turned into a string here, so changes the caller makes to it
        // later do not affect the body.
        super(context, BackendManager.getActiveBackend().getCustomerLoginCredentialsSaveUrl(), credentials.toString());
    }

    @Override
    protected CustomerLoginCredentialsSaveResponse createResponseObject(BaseHttpResponse response)
    {
        // A reply that is not valid JSON makes fromJson throw, and this method does not catch it.
        return GsonUtils.getGson().fromJson(response.getBody(), CustomerLoginCredentialsSaveResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return true;
    }

}
