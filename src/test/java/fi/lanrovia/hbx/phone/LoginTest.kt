/*
 * Checks the login screen the launcher reaches when no one is signed in, and how that screen
 * reports refusals. submit launches from the launcher, follows the started login activity, fills
 * both fields and presses sign in. Each test then reads the error set on one field. Server
 * refusals appear only once idleUntil lets the request finish. The empty-password check must
 * happen during the click, with no /auth/ request reaching the server.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.widget.EditText
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test fun launcherShowsTheLoginScreenWhenSignedOut() {
        val main = launchFromLauncher().get()
        val next = followStarted(main)!!.get()
        assertTrue(next is LoginActivity)
        assertTrue(screenTexts(next).contains("Username"))
    }

    /**
     * Returns right after the click, before any server reply, so callers wait for errors
     * themselves.
     */
    private fun submit(user: String, password: String): LoginActivity {
        val main = launchFromLauncher().get()
        val login = followStarted(main)!!.get() as LoginActivity
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<android.view.View>(R.id.sign_in_button).performClick()
        return login
    }

    @Test fun wrongPasswordShowsTheServersMessageUnderThePassword() {
        val login = submit("demo", "nope")
        val password = login.findViewById<EditText>(R.id.password)
        assertTrue(idleUntil { password.error != null })
        assertEquals("Invalid username or password", password.error.toString())
        assertFalse(login.isFinishing)
    }

    @Test fun userWithoutTheServiceGetsTheAppsOwnRefusal() {
        val login = submit("guest", "guest1234")
        val username = login.findViewById<EditText>(R.id.username)
        assertTrue(idleUntil { username.error != null })
        // This refusal comes from the app's own string resource, not from the server's message
        // text.
        assertEquals(login.getString(R.string.error_service_required), username.error.toString())
        assertFalse(login.isFinishing)
    }

    @Test fun emptyPasswordIsRefusedByTheFormWithoutAskingTheServer() {
        // No idleUntil here: the form's own check must set the error within the click.
        val login = submit("demo", "")
        val password = login.findViewById<EditText>(R.id.password)
        assertEquals(login.getString(R.string.error_field_required), password.error.toString())
        // Any /auth/ request in the log would mean the form let an empty password through to the
        // server.
        assertFalse(server.requestLog().any { it.contains("/auth/") })
    }
}
