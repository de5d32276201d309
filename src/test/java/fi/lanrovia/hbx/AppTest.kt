/*
 * Gives every app test a fresh stub server before it runs and stops everything after it, through
 * AppRun's startServer and stopAll. startSignedIn launches from the launcher, signs in, and
 * follows the screen that started. It then waits for the translations before reading that screen.
 */
package fi.lanrovia.hbx

import android.app.Activity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the app's tests: a fresh stub server per test, the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest : AppRun() {
    @Before fun setUpServer() = startServer()
    @After fun tearDown() = stopAll()

    /** Starts the phone app from its launcher icon, signs in and returns the first screen it opens. */
    fun startSignedIn(user: String = "demo", password: String = "demo1234"): Activity {
        val main = launchFromLauncher().get()
        signIn(main, user, password)
        val first = followStarted(main)!!
        // The app's translations come in after sign-in, and the screen then shown is made again with them.
        check(runUntil { fi.lanrovia.hbx.api.hal.data.StringService.remoteStrings != null }) { "No translations came in" }
        // The screen is read only after the wait, so it is the one rebuilt with the translations.
        return first.get()
    }
}
