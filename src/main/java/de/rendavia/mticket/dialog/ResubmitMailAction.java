/*
 * Resends the registration e-mail for the stored session username when its dialog button is
 * clicked, firing an asynchronous request whose result is ignored.
 */
package de.rendavia.mticket.dialog;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.email.EmailSendRequestBody;
import de.rendavia.mticket.request.email.EmailSendRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.RequestResult;

public class ResubmitMailAction extends DialogAction {

    private static final String TAG = "ResubmitMailAction";

    ResubmitMailAction(Context context) {
        super(context);
    }

    @Override
    protected void execute(DialogInterface dialog) {
        try {
            // Throws NoUsernameException when no username is stored; the request is then never
            // sent and only a log line is written.
            String username = MobileShopSession.getUsername(getContext());
            EmailSendRequestBody emailSendRequestBody = new EmailSendRequestBody(username);
            EmailSendRequest request = new EmailSendRequest(getContext(), emailSendRequestBody);
            // The listener discards the result and only logs when authentication is required, so
            // the user gets no feedback either way.
            new HttpRequestTask<>(new HttpRequestTask.RequestListener<Void>() {
                @Override
                public void onRequestResult(RequestResult<Void> result) {
                    // nothing to do here

                }

                @Override
                public void onAuthRequired() {
                    LogCat.e(TAG, "onAuthRequired");
                }
            }).execute(request);
        } catch (NoUsernameException e) {
            LogCat.e(TAG, "onClick: no username");
        }

    }
}
