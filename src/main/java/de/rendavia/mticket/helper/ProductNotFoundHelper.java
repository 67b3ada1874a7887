/*
 * Shows an error dialog when a response status is HTTP not-found, and when the user confirms,
 * resets the cart and moves the fragment back stack back to a starting screen. Callers pass each
 * response status to handleResponseStatus. A true result means the status was handled here: a
 * dialog was shown and the error was tracked. False means the caller must handle it. The context,
 * fragment manager and cart context provider given to the constructor are kept and used later,
 * when the dialog button is clicked.
 */
package de.rendavia.mticket.helper;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class ProductNotFoundHelper {

    private static final String TAG = "ProductNotFoundHelper";

    private Context mContext;

    private EosFragmentManager mFragmentManager;
    private CartContextProvider mContextProvider;

    public ProductNotFoundHelper(Context context,
                                 EosFragmentManager fragmentManager,
                                 CartContextProvider contextProvider) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mContextProvider = contextProvider;
    }

    /**
     * Returns true only for a non-null status whose code is NOT_FOUND. Any other status, including
     * null, returns false and has no side effects.
     */
    public boolean handleResponseStatus(final HttpResponseStatus status) {
        if (status != null && status.getStatusCode() == HttpResponseStatus.NOT_FOUND) {

            AlertDialog.Builder builder = CustomErrorDialog.build(mContext);

            String errorMessage;
            // A message sent by the server takes priority over the localized fallback text.
            // Whichever is chosen is both displayed and tracked.
            if (status.hasServerMessage()) {
                errorMessage = status.getServerMessage();
            } else {
                errorMessage = mContext.getString(R.string.error_not_found);
            }

            builder.setMessage(errorMessage);
            builder.setNeutralButton(de.tickeos.mobile.android.R.string.dialog_set,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cart data is cleared before either back-stack branch runs.
                            mContextProvider.getCartContext().clearData();
                            /* back to the dashboard */
                            if (BackendManager.getActiveBackend().hasFeatureDashboard()) {
                                // POP_BACK_STACK_INCLUSIVE with a null name pops the whole
                                // stack back to the dashboard.
                                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } else {
                                // Without the dashboard feature, navigation goes back through
                                // EosFragmentManager to the back-stack entry named
                                // "ProductListFragment".
                                mFragmentManager.popBackStack("ProductListFragment");
                            }
                        }
                    });

            // The method does not wait for the click: it returns right after showing the dialog,
            // and the navigation happens later in the listener.
            AlertDialog dialog = builder.create();
            dialog.show();

            Tracking.getTracker().trackErrorEvent("global", errorMessage);

            return true;
        }
        return false;
    }

}
