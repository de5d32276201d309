/*
 * Checks the navigation drawer built from the server's menu, and sign-out. The first test compares
 * the drawer's entry names in order. It then taps each entry and looks for a start of the expected
 * activity whose activity_settings_array bundle carries that entry's name. The second test signs
 * out from the drawer and checks that the token, the HalReader preferences and the language
 * setting are cleared. MainActivity is then relaunched and must start the login screen.
 */
package fi.lanrovia.hbx.phone

import android.content.Intent
import androidx.preference.PreferenceManager
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.ui.RadioActivity
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity
import fi.lanrovia.hbx.api.client.ui.SubscriptionActivity
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity
import fi.lanrovia.hbx.api.client.ui.epg.OnNowActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationDrawerTest : AppTest() {

    @Test fun drawerListsTheServersMenuAndEachEntryOpensItsScreen() {
        val home = startSignedIn() as HomeActivity
        val drawer = drawer(home)
        // The server's menu in the profile's language (demo: fi), in the server's order.
        assertEquals(listOf("Koti", "Suorat lähetykset", "TV-opas", "Nyt ja seuraavaksi", "Katso jälkikäteen", "Elokuvat",
            "Sarjat", "Tallenteet", "Ohjelmat", "Radio", "Sarjatallennukset", "Asetukset", "Kirjaudu ulos"), drawer.items().map { it.getName(home) })
        // The screen shown ("Koti") can't be chosen again.
        assertFalse(drawer.adapter.isEnabled(0))

        // Koti is left out because it is disabled, and sign-out is left out because it has its own
        // test.
        val screens = mapOf("Suorat lähetykset" to VideoActivity::class.java, "TV-opas" to TabloidEpgActivity::class.java,
            "Nyt ja seuraavaksi" to OnNowActivity::class.java, "Katso jälkikäteen" to CatchupActivity::class.java,
            "Elokuvat" to MovieActivity::class.java, "Sarjat" to SeriesActivity::class.java,
            "Tallenteet" to RecordingsListActivity::class.java, "Radio" to RadioActivity::class.java,
            "Sarjatallennukset" to SubscriptionActivity::class.java, "Asetukset" to SettingsPreferenceActivity::class.java)
        // A start must match both the class and the activity_name in its settings bundle, so one
        // entry's start cannot pass for another's.
        for ((name, screen) in screens) {
            drawer.tap(name)
            assertNotNull(name, started(screen) { it.getBundleExtra("activity_settings_array")!!.getString("activity_name") == name })
        }
    }

    @Test fun signOutForgetsTheTokenAndReturnsToTheLoginScreen() {
        val home = startSignedIn()
        assertNotNull(HalReader(app).getAuthToken())
        drawer(home).tap("Kirjaudu ulos")

        val relaunch = started(MainActivity::class.java)!!
        // FLAG_ACTIVITY_CLEAR_TASK on the relaunch means home does not stay under the login
        // screen.
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Neither the stored token nor the one in memory is left for the next request.
        assertTrue(idleUntil { HalReader(app).getAuthToken() == null })
        // The whole HalReader preferences file is emptied, not only the token.
        assertTrue(app.getSharedPreferences("HalReader", 0).all.isEmpty())
        // The profile's language setting is dropped as well.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("SETTING_LANGUAGE_VALUE", null))

        // The relaunch intent is launched as Android would, so MainActivity decides again with no
        // token.
        launch(MainActivity::class.java, relaunch)
        assertNotNull(started(LoginActivity::class.java))
    }
}
