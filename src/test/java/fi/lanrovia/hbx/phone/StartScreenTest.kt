/*
 * Checks which screen the app opens on and how the device record and session stay in step with the
 * server. serveWithMenu and restartServer replace the shared stub server with a new one and point
 * the server_url preference at it, so the app's next requests go there. The tests cover a first
 * sign-in followed by a launcher restart and a menu whose first entries must be skipped. They also
 * cover a stored token that the new server does not know.
 */
package fi.lanrovia.hbx.phone

import android.content.Intent
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import halstub.HalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

class StartScreenTest : AppTest() {

    /** Serves the stub's data with another menu, as a server configured otherwise would. */
    private fun serveWithMenu(vararg names: String) {
        // Reads the stub's data file by a relative path, so tests must run from the project
        // directory.
        val data = JSONObject(String(Files.readAllBytes(Paths.get("stubs/halserver/data.json"))))
        // Indexes the menu entries by name; getValue below throws for a name the stub data lacks,
        // and the new menu keeps the order of the arguments.
        val byName = (0 until data.getJSONArray("menu").length()).map { data.getJSONArray("menu").getJSONObject(it) }
            .associateBy { it.getString("name") }
        data.put("menu", JSONArray(names.map { byName.getValue(it) }))
        // The temp file is deleted when the JVM exits.
        val file = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        restartServer(HalServer.start(0, file.toPath()))
    }

    private fun restartServer(next: HalServer) {
        // The old server stops first; commit writes synchronously, so the next request already
        // uses the new base URL.
        server.stop()
        server = next
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.baseUrl()).commit()
    }

    @Test fun startOpensTheFirstMenuScreenAndKeepsTheDeviceRecordInStep() {
        val first = startSignedIn()
        assertTrue(first is HomeActivity)
        // The device record check reports the app's firmware through the device's edit-form.
        assertTrue(idleUntil { server.requestLog().any { it.startsWith("PATCH /api/devices/") } })
        // A log entry is "METHOD path", so substringAfter(" ") yields the path whose body lastBody
        // returns.
        val device = server.requestLog().first { it.startsWith("PATCH /api/devices/") }.substringAfter(" ")
        assertTrue(server.lastBody(device).contains("20.09-release-build2020102210"))

        // Next start from the launcher: no login, straight to the first menu screen; the device
        // record now matches (same serial, same firmware), so the user stays signed in.
        server.clearRequestLog()
        val main = launchFromLauncher().get() as MainActivity
        follow(HomeActivity::class.java)
        // Waits until MainActivity's task with that id has FINISHED before the log is checked.
        assertTrue(idleUntil { main.getTaskObjectForId(3)?.status == AsyncTask.Status.FINISHED })
        assertTrue(main.isFinishing)
        assertTrue(server.requestLog().contains("GET /api/devices/current"))
        // No PATCH on restart: the device record was left unchanged.
        assertFalse(server.requestLog().any { it.startsWith("PATCH") })
        // No MainActivity was started again, so the restart did not relaunch.
        assertTrue(startedSoFar().none { it.component!!.className == MainActivity::class.java.name })
        assertNotNull(HalReader(app).getAuthToken())
    }

    @Test fun liveTvMenuItemsAreSkippedWhenChoosingTheStartScreen() {
        // livetv comes first in this menu, and the started screen carries the tabloidepg
        // identifier, the next entry.
        serveWithMenu("livetv", "tabloidepg", "home", "sign_out")
        val main = launchFromLauncher().get()
        signIn(main, "demo", "demo1234")
        val start = started(TabloidEpgActivity::class.java)!!
        assertEquals("tabloidepg", start.getBundleExtra("activity_settings_array")!!.getString("activity_identifier"))
        assertTrue(main.isFinishing)
    }

    @Test fun aTokenTheServerNoLongerKnowsSignsOutToTheLoginScreen() {
        startSignedIn()
        // The service forgets its sessions (a fresh server at the same host).
        restartServer(HalServer.start(0, Paths.get("stubs/halserver/data.json")))
        launchFromLauncher()
        val relaunch = started(MainActivity::class.java)!!
        // The relaunch clears the whole task.
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The menu request reached the new server, which does not know the stored token.
        assertTrue(server.requestLog().contains("GET /api/menu"))
        assertTrue(idleUntil { HalReader(app).getAuthToken() == null })
        launch(MainActivity::class.java, relaunch)
        // Once the token is cleared, launching the relaunch intent leads to the login activity.
        assertNotNull(started(LoginActivity::class.java))
    }
}
