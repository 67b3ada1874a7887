/*
 * Answers permission questions for the app. It checks contacts access, checks whether a permission
 * is declared in the app's own manifest, and checks a runtime grant, requesting the permission
 * from a fragment when it is missing.
 */
package de.rendavia.mticket.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils
{
    private static final String TAG = "PermissionUtils";

    /**
     * private constructor to prevent object creation of this utility class
     */
    private PermissionUtils()
    {
    }

    public static boolean hasContactsPermission(Context context)
    {
        // From Android M on, this only checks that READ_CONTACTS is listed among the app's
        // requested permissions. On earlier versions it asks the package manager whether the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionUtils.hasManifestPermission(context, Manifest.permission.READ_CONTACTS);
        } else {
            return context.getPackageManager()
                    .checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Compares by exact string against the app's own requestedPermissions, which is null when the
     * manifest declares none. A failed package lookup is logged and gives false.
     */
    public static boolean hasManifestPermission(Context context, String permission)
    {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo =
                    pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String p : permissions) {
                    if (permission.equals(p)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogCat.stackTrace(TAG, e);
        }
        return result;
    }

    /**
     * Returns true at once when the permission is granted. Otherwise it starts a request and
     * returns false, and the user's answer arrives later in the fragment's
     * onRequestPermissionsResult under requestCode. The fragment must be attached so that its
     * context is available for the check.
     */
    public static boolean isPermissionGranted(Fragment fragment, String permission, int requestCode)
    {
        boolean granted = true;
        // check whether a permission is granted to the app
        int permissionResult = ContextCompat.checkSelfPermission(fragment.getContext(), permission);
        // if not
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // request missing permission
            fragment.requestPermissions(
                    new String[]{permission},
                    requestCode);
            // permission is not granted yet
            granted = false;
        }
        return granted;
    }
}
