/*
 * Looks up basic facts about the running app: its label and version name from the PackageManager
 * via the application context, the app name string resource, and a fixed build type.
 */
package de.rendavia.mticket.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import de.tickeos.mobile.android.R;

public class Helper {

    private static final String TAG = "Helper";

    public static String getHostAppName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // If looking up the own package throws, applicationInfo stays null and the label falls
            // back to an empty string.
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // getApplicationLabel returns a CharSequence, which is cast to String here.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
    }

    public static String getHostAppVersionName(Context context) {
        String appVersionName = "";
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            // "" is returned only when the lookup fails; otherwise the manifest's versionName
            // comes back as is, which may itself be null.
            appVersionName = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appVersionName;
    }

    public static String getMobileShopAppName(Context context) {
        return context.getResources().getString(R.string.tickeos_app_name);
    }

    public static String getBuildType() {
        // Always "release", whatever the build actually was.
        return "release";
    }

}
