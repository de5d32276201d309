// Stands in for the end of the app's process when the app runs on Robolectric: a device ends the
// process without calling Application.onTerminate (only an emulator may call it), while Robolectric
// calls it after every test. This shadow leaves the app's onTerminate out there, as on a device, and
// lets go of what the ending process takes with it: the JVM and LocaleHelper outlive the test, so the
// ended app leaves LocaleHelper's observers (else later locale changes still reach it and its strings).
package host;

import android.app.Application;

import fi.lanrovia.hbx.api.client.util.LocaleHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

@Implements(className = "fi.lanrovia.hbx.api.app.LanroviaMobileApplication")
public class ShadowLanroviaMobileApplication extends ShadowApplication {

    @RealObject private Application app;

    @Implementation
    protected void onTerminate() {
        LocaleHelper.INSTANCE.removeCurrentLocaleObserver((LocaleHelper.CurrentLocaleObserver) app);
    }
}
