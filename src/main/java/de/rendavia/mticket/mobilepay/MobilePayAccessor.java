/*
 * Decides whether app payment can be offered, and builds the intents that launch or install the
 * payment app. The active backend drives both steps: its feature flag gates availability, and its
 * live-environment flag picks which of two package names is checked and put in the install link.
 * isAvailable yields code 0 when the flag is set and the app is installed, code 4 with an install
 * hint when it is missing, and code 3 when the backend lacks the feature.
 */
package de.rendavia.mticket.mobilepay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import de.rendavia.mticket.FeatureAccessor;
import de.rendavia.mticket.FeatureCheckerResult;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.payment.app.AppMobilePay;
import de.tickeos.mobile.android.R;

public class MobilePayAccessor implements FeatureAccessor {

    private static final String TAG = MobilePayAccessor.class.getSimpleName();

    private static final String PACKAGE_NAME = "dk.danskebank.mobilepay";
    private static final String PACKAGE_NAME_SANDBOX = "dk.danskebank.mobilepay.vendor.sprint";


    /**
     * Read on every call, so a change of active backend switches the package without recreating
     * this object.
     */
    private String getPackageName() {
        if (BackendManager.getActiveBackend().isLiveEnvironment()) {
            return PACKAGE_NAME;
        } else {
            return PACKAGE_NAME_SANDBOX;
        }
    }

    @Override
    public FeatureCheckerResult isAvailable(Context ctx) {
        if (BackendManager.getActiveBackend().hasFeatureMobilePay()) {
            // if installed
            if (isMobilePayAppInstalled(ctx)) {
                return new FeatureCheckerResult(0);
            } else {
                return new FeatureCheckerResult(4, R.string.eos_ms_tickeos_payment_not_available_app_install_mobilepay);
            }
        }
        return new FeatureCheckerResult(3);
    }

    public boolean isMobilePayAppInstalled(@NonNull Context ctx) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // final return means it is installed; flags 0 request no extra details.
            ctx.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }


    public Intent getStartIntent(Context ctx, AppMobilePay mobilePayData) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a redirect URI the intent is returned with no data set.
        if (mobilePayData.getInitParameters().getMobilePayAppRedirectUri() != null) {
            intent.setData(Uri.parse(mobilePayData.getInitParameters().getMobilePayAppRedirectUri()));
        }
        return intent;
    }

    public Intent getInstallIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens the store's detail page for whichever package getPackageName
        // selected.
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        return intent;
    }



}
