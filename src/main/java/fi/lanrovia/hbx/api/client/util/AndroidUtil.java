/*
 * Wraps the support-library permission check so callers get a boolean instead of comparing result
 * codes.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class AndroidUtil {

    /**
     * True when the permission has been granted to the app.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // Any result other than PERMISSION_GRANTED, such as a denial, gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
