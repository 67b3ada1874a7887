/*
 * Posts an empty JSON object to the active backend's customer-login-credentials-fields URL, with
 * authentication required, and uses Gson to map the reply onto
 * CustomerLoginCredentialsFieldsResponse.
 */
package de.rendavia.mticket.request.password;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.password.CustomerLoginCredentialsFieldsResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class CustomerLoginCredentialsFieldsRequest extends TickeosPostRequest<CustomerLoginCredentialsFieldsResponse>
{
    public CustomerLoginCredentialsFieldsRequest(Context context)
    {
        // The body is the fixed literal "{}", so only the Context varies between instances.
        super(context, BackendManager.getActiveBackend().getCustomerLoginCretentialsFieldsUrl(), "{}");
    }

    @Override
    protected CustomerLoginCredentialsFieldsResponse createResponseObject(BaseHttpResponse response)
    {
        // A reply that is not valid JSON makes fromJson throw, and this method does not catch it.
        return GsonUtils.getGson().fromJson(response.getBody(), CustomerLoginCredentialsFieldsResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return true;
    }

}
