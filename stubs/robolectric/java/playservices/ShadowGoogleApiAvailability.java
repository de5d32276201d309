// Stands in for the host's Google Play services when the app runs on Robolectric (tests and the
// start commands): Play services are part of the device, not of this app, and Robolectric has no
// working shadow for them at 4.18.1 (shadows-playservices stops at 4.13, whose provider no longer
// loads). This shadow only reports them as available; it does nothing else.
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // The minimum version is ignored, where GoogleApiAvailability reports
        // SERVICE_VERSION_UPDATE_REQUIRED if the installed Play services are older.
        return ConnectionResult.SUCCESS;
    }
}
