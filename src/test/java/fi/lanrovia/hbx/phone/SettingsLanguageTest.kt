/*
 * Covers the language setting and the translations the server supplies. The locale and
 * StringService.remoteStrings are process-wide, so they are reset before each test, remoteStrings
 * is dropped again after it, and the StartedServices record is discarded up front. The tests check
 * the language list built from the profile and the relaunch after a choice. They also check that
 * downloaded strings replace the screen texts, and that strings stored in preferences are reused
 * only for the server and language they came from.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceFragment
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.Locale

class SettingsLanguageTest : AppTest() {
    /**
     * run() and discard() both return service class names, which the tests search for
     * StringService.
     */
    private val services = StartedServices(this)

    /** A fresh process: the system's locale and no translations yet (both are process-wide). */
    @Before fun freshProcessState() {
        LocaleHelper.currentLocale = Locale.ENGLISH
        StringService.remoteStrings = JSONObject()
        services.discard()
    }

    @After fun dropTranslations() {
        StringService.remoteStrings = JSONObject()
    }

    private fun openSettings(from: Activity): SettingsPreferenceActivity {
        // The drawer label follows the current locale: "Asetukset" when the language is fi,
        // otherwise "Settings".
        drawer(from).tap(if (LocaleHelper.currentLocale.language == "fi") "Asetukset" else "Settings")
        val settings = follow(SettingsPreferenceActivity::class.java)
        assertTrue(idleUntil { settings.supportFragmentManager.fragments.any { it is SettingsPreferenceFragment } })
        return settings
    }

    /**
     * single() requires exactly one settings fragment; the !! fails if the language preference is
     * missing.
     */
    private fun languageList(settings: SettingsPreferenceActivity) =
        settings.supportFragmentManager.fragments.filterIsInstance<SettingsPreferenceFragment>().single()
            .findPreference<ListPreference>("SETTING_LANGUAGE_VALUE")!!

    @Test fun theProfilesLanguagesAreListedAndChoosingOneRelaunchesTheAppInIt() {
        val settings = openSettings(startSignedIn())
        assertTrue(server.requestLog().contains("GET /api/me"))
        val languages = languageList(settings)
        // entryValues hold the codes. Each entry pairs a language's own name with its name in
        // Finnish, the current value.
        assertEquals(listOf("fi", "en"), languages.entryValues.map { it.toString() })
        assertEquals(listOf("Suomi ( Suomi )", "English ( Englanti )"), languages.entries.map { it.toString() })
        assertEquals("fi", languages.value)

        // The person opens the list and picks English.
        languages.performClick()
        idleUntil { settings.supportFragmentManager.fragments.any { it is DialogFragment } }
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        // Position 1 is the second entry, so English is picked; getView builds the row view the
        // click is made with.
        dialog.listView.performItemClick(dialog.listView.adapter.getView(1, null, dialog.listView), 1, 1)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(idleUntil { prefs.getString("SETTING_LANGUAGE_VALUE", null) == "en" })

        val relaunch = started(MainActivity::class.java)!!
        // FLAG_ACTIVITY_CLEAR_TASK means the relaunch replaces the whole task instead of stacking
        // on it.
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The recorded relaunch intent is started with launch, so the relaunch runs in the chosen
        // language.
        launch(MainActivity::class.java, relaunch)
        // The server's menu now comes in English.
        val home = follow(HomeActivity::class.java) { it.getBundleExtra("activity_settings_array")!!.getString("activity_name") == "Home" }
        assertEquals("Settings", drawer(home).items()[11].getName(home))
    }

    @Test fun translationsOfTheProfileLanguageReplaceTheScreensTexts() {
        val main = launchFromLauncher().get()
        signIn(main, "demo", "demo1234")
        val home = launch(HomeActivity::class.java, started(HomeActivity::class.java)!!)
        val shown = home.get()
        // StringService being among the names run() returns shows the sign-in started it.
        assertTrue(services.run().contains(StringService::class.java.name))
        // The safe call allows remoteStrings to be null while the strings are loading.
        assertTrue(idleUntil { StringService.remoteStrings?.has("userprofile_language") == true })
        assertTrue(server.requestLog().contains("GET /hbx/translations.json"))
        val source = { PreferenceManager.getDefaultSharedPreferences(app).getString("strings_source", null) }
        // The stored source carries lang=fi, the profile's language.
        assertTrue(idleUntil { source() == server.baseUrl() + "/hbx/translations.json?lang=fi" })
        // The new strings rebuild the screen in front.
        assertTrue(idleUntil { home.get() !== shown })
        val texts = screenTexts(openSettings(home.get()))
        assertTrue(texts.containsAll(listOf("Kieli", "Versio")))
        // Neither English label may remain once the Finnish strings are in.
        assertFalse(texts.contains("Language") || texts.contains("Version"))
    }

    @Test fun storedTranslationsAreReusedOnlyForTheServerAndLanguageTheyCameFrom() {
        startSignedIn()
        services.run()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The downloaded strings are stored under a per-language key, here strings_json_fi.
        assertTrue(idleUntil { prefs.getString("strings_json_fi", null) != null })
        // Emptying memory and the service record means the next load can only come from
        // preferences.
        StringService.remoteStrings = JSONObject()
        services.discard()

        // A stored copy for the same server and language loads without starting StringService, as
        // the check after it confirms.
        assertTrue(StringService.loadFromPreference(app, "fi"))
        assertEquals("Kieli", StringService.getText(app, R.string.userprofile_language))
        // A string the translations lack is the app's own.
        assertEquals(app.getString(R.string.general_server), StringService.getText(app, R.string.general_server))
        assertFalse(services.discard().contains(StringService::class.java.name))

        // There is no stored copy for en, so the load fails and StringService is started exactly
        // once to fetch the strings.
        assertFalse(StringService.loadFromPreference(app, "en"))
        assertEquals(listOf(StringService::class.java.name), services.discard().filter { it == StringService::class.java.name })
        // commit writes synchronously. With another server_url, the stored fi strings no longer
        // match, so the load fails and starts the service again.
        prefs.edit().putString("server_url", "http://127.0.0.1:1").commit()
        assertFalse(StringService.loadFromPreference(app, "fi"))
        assertEquals(listOf(StringService::class.java.name), services.discard().filter { it == StringService::class.java.name })
    }
}
