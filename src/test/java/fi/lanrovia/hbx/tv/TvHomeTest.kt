/*
 * Checks that starting from the leanback launcher while signed out gives the TV main activity,
 * which then starts the login screen; it extends AppTest directly, so none of TvTest's sign-in
 * runs.
 */
package fi.lanrovia.hbx.tv

import android.content.Intent
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHomeTest : AppTest() {

    @Test fun leanbackLauncherShowsTheLoginScreenWhenSignedOut() {
        val main = launchFromLauncher(Intent.CATEGORY_LEANBACK_LAUNCHER).get()
        assertTrue(main is TVMainActivityBase)
        assertTrue(followStarted(main)!!.get() is LoginActivity)
    }
}
