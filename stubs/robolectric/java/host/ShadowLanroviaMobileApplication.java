// Stands in for the end of the app's process when the app runs on Robolectric: a device ends the
// process without calling Application.onTerminate (only an emulator may call it), while Robolectric
// calls it after every test. This shadow leaves the app's onTerminate out there, as on a device.
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(className = "fi.lanrovia.hbx.api.app.LanroviaMobileApplication")
public class ShadowLanroviaMobileApplication extends ShadowApplication {

    @Implementation
    protected void onTerminate() {
    }
}
