/*
 * Covers the hidden server setting on the login screen. Tapping the logo the number of times given
 * by num_clicks_to_enable_developer_mode reveals the change-server link, and the link opens the
 * preferences screen where server_url is edited. The first test starts a second stub server, saves
 * its URL and checks that sign-in reaches only that server. The second test checks that the
 * revealed state carries over to the next login screen and that the same count of taps hides it
 * again.
 */
package fi.lanrovia.hbx.phone

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.app.ServicePreferences
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.LoginPreferenceActivity
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import halstub.HalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import java.nio.file.Paths

class ServerSettingTest : AppTest() {

    /**
     * Launching with no session leads to the login activity; the cast fails if anything else was
     * started.
     */
    private fun loginScreen() = followStarted(launchFromLauncher().get())!!.get() as LoginActivity

    private fun tapLogo(login: LoginActivity, times: Int) =
        repeat(times) { login.findViewById<View>(R.id.login_logo).performClick() }

    @Test fun logoTapsOpenTheServerSettingAndTheNextRequestGoesToTheNewServer() {
        val login = loginScreen()
        val changeServer = login.findViewById<View>(R.id.change_server_url)
        assertEquals(View.GONE, changeServer.visibility)
        // The tap count comes from resources, so the test follows whatever count the app is
        // configured with.
        tapLogo(login, login.resources.getInteger(R.integer.num_clicks_to_enable_developer_mode))
        assertEquals(View.VISIBLE, changeServer.visibility)

        changeServer.performClick()
        val settings = followStarted(login)!!.get() as LoginPreferenceActivity
        val preferences = settings.supportFragmentManager.fragments.filterIsInstance<ServicePreferences>().single()
        // Started inside the try's scope, with the stop in finally, so a failing assertion does
        // not leave the second server running.
        val other = HalServer.start(0, Paths.get("stubs/halserver/data.json"))
        try {
            // Koin context captured before the edit; assertNotSame below shows that confirming the
            // URL replaced it.
            val koin = KoinContextHandler.get()
            // The person edits the URL in the preference's dialog and confirms it.
            preferences.findPreference<EditTextPreference>("server_url")!!.performClick()
            idleUntil { settings.supportFragmentManager.fragments.any { it is DialogFragment } }
            // single() fails if no dialog fragment or more than one is open.
            val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
            dialog.findViewById<EditText>(android.R.id.edit)!!.setText(other.baseUrl())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { !dialog.isShowing }
            assertNotSame(koin, KoinContextHandler.get())

            login.findViewById<EditText>(R.id.username).setText("demo")
            login.findViewById<EditText>(R.id.password).setText("demo1234")
            login.findViewById<View>(R.id.sign_in_button).performClick()
            assertTrue(idleUntil { login.isFinishing })
            // The sign-in POST must reach the new server and, as the next line checks, not the old
            // one.
            assertTrue(other.requestLog().contains("POST /api/auth/client"))
            assertFalse(server.requestLog().contains("POST /api/auth/client"))
        } finally {
            other.stop()
        }
    }

    @Test fun developerModeIsKeptForTheNextLoginScreenAndTheSameTapsTurnItOff() {
        val clicks = app.resources.getInteger(R.integer.num_clicks_to_enable_developer_mode)
        // One tap short of the count does not enable it: the next login screen still hides the
        // link.
        tapLogo(loginScreen(), clicks - 1)
        assertEquals(View.GONE, loginScreen().findViewById<View>(R.id.change_server_url).visibility)
        val first = loginScreen()
        tapLogo(first, clicks)
        val again = loginScreen()
        // A full count of taps on one screen is kept, so a newly opened login screen shows the
        // link.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.change_server_url).visibility)
        tapLogo(again, clicks)
        // The same count on a screen where the link is shown hides it in place, and the following
        // login screen keeps it hidden too.
        assertEquals(View.GONE, again.findViewById<View>(R.id.change_server_url).visibility)
        assertEquals(View.GONE, loginScreen().findViewById<View>(R.id.change_server_url).visibility)
    }
}
