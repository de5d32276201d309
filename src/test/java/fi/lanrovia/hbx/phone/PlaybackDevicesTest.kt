/*
 * Checks the choice of playback device from the home screen's cast button, and the paths it leads
 * to. Choosing a set-top box must turn a play press into a cast-intent request naming that box,
 * with no local playback session. The chosen device also sets the location the activity's
 * playbackStarter reports. The Chromecast test follows the cast options named in the manifest, the
 * device registration the cast action provider sends, and the cast credentials and MediaInfo for a
 * movie. It ends with a cast start that stops at the missing cast session and shows a toast.
 */
package fi.lanrovia.hbx.phone

import android.content.pm.PackageManager
import android.view.View
import app.cast.register.CastRegistrationTask
import com.google.android.gms.cast.framework.OptionsProvider
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.cast.CastActionProvider
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.cast.DevicesActivity
import fi.lanrovia.hbx.api.cast.ExpandedControlsActivity
import fi.lanrovia.hbx.api.cast.mapToMediaInfo
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase.PlaybackLocation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Choose the playback device (phone, a set-top box, a Chromecast). */
class PlaybackDevicesTest : AppTest() {

    private fun openDevices(home: android.app.Activity): DevicesActivity {
        home.findViewById<View>(com.umee.tv.R.id.cast_button).performClick()
        val devices = followStarted(home)!!.get() as DevicesActivity
        // Waits for the last device in the list, so the whole list is drawn before a test reads
        // it.
        assertTrue(idleUntil { findText(devices.window.decorView, "Bedroom STB") != null })
        return devices
    }

    /**
     * The clickable row is two levels above the text view holding the device's name.
     */
    private fun choose(devices: DevicesActivity, name: String) = (findText(devices.window.decorView, name)!!.parent.parent as View).performClick()

    @Test fun choosingAnStbSendsTheCastIntentForThePlayedTitle() {
        val home = startSignedIn()
        val devices = openDevices(home)
        // The screen texts must equal this list exactly: the phone entry first, then the set-top
        // boxes in the server's order.
        assertEquals(listOf("Phone", "This device", "Living room STB", "Bedroom STB"), screenTexts(devices))
        choose(devices, "Bedroom STB")
        // Finishing the devices screen returns to home, and the chosen device stays in effect.
        devices.finish()
        // Play the movie of the continue-watching row.
        val row = { ViewLookups.find(home.window.decorView, View::class.java) { (it.parent as? View)?.id == com.umee.tv.R.id.hlist_vod
            && findText(it.parent.parent as View, home.getString(com.umee.tv.R.string.lbl_continue_watching)) != null && findText(it, "Northern Lights") != null } }
        // The row is matched by its parent list's id, the continue-watching header and the movie
        // title, so a card with the same title in another list is not pressed.
        assertTrue(idleUntil { row() != null })
        row()!!.findViewById<View>(com.umee.tv.R.id.image_button_play).performClick()
        val castIntent = "/api/media-vods/vd-1/cast-intent"
        assertTrue(idleUntil { server.lastBody(castIntent) != null })
        // The target is the id that the test server gives the box that was chosen.
        assertEquals("dv-2", JSONObject(server.lastBody(castIntent)!!).getString("target"))
        assertEquals(home.getString(com.umee.tv.R.string.cast_casting_to_device, "Bedroom STB"), ShadowToast.getTextOfLatestToast())
        // A cast replaces local playback, so no playback session for the movie may be requested.
        assertTrue(server.requestLog().none { it.contains("/vd-1/session") })
    }

    @Test fun playbackLocationFollowsTheChosenDevice() {
        val devices = openDevices(startSignedIn())
        val starter = devices.playbackStarter
        // Before any choice the location is local.
        assertEquals(PlaybackLocation.LOCAL, starter.getPlaybackLocation(null))
        choose(devices, "Living room STB")
        assertEquals(PlaybackLocation.HICAST, starter.getPlaybackLocation(null))
        choose(devices, "Phone")
        // Choosing Phone marks the default route as selected in the application's state.
        assertTrue(LanroviaMobileApplication.isDefaultRouteSelected)
        assertEquals(PlaybackLocation.LOCAL, starter.getPlaybackLocation(null))
    }

    /**
     * No Chromecast can run here (the Cast SDK's module comes with Google Play services), so the
     * Chromecast path is run as far as it goes without a cast session.
     */
    @Test fun chromecastPathRegistersTheDeviceAndGetsCastCredentialsUpToTheCastSession() {
        val home = startSignedIn() as DataAccessActivity
        // The cast host pieces the manifest names.
        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        // The provider class is named in the manifest's meta-data and is built by reflection with
        // its no-argument constructor, as the cast framework would build it.
        val options = (Class.forName(info.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
            .getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(app)
        assertEquals(app.getString(com.umee.tv.R.string.cast_receiver_id), options.receiverApplicationId)
        assertEquals(ExpandedControlsActivity::class.java.name, options.castMediaOptions!!.expandedControllerActivityClassName)

        // A selected Chromecast route registers the device with the server's form.
        val provider = androidx.core.view.MenuItemCompat.getActionProvider(
            org.robolectric.Shadows.shadowOf(home).optionsMenu.findItem(com.umee.tv.R.id.media_route_menu_item)) as CastActionProvider
        // The task runs in a GlobalScope coroutine, and the test waits with idleUntil until that
        // job has completed.
        val registration = GlobalScope.launch { CastRegistrationTask(provider).execute() }
        assertTrue(idleUntil { registration.isCompleted })
        assertEquals(mapOf("action" to "register-castdevice", "name" to "RegisteredChromeCast", "model" to "ChromeCast", "platform" to "chromecast"),
            JSONObject(server.lastBody("/api/devices")!!).let { o -> o.keys().asSequence().associateWith { o.getString(it) } })

        // Casting a movie: credentials from the media's form, then the MediaInfo for the receiver.
        val movie = runBlocking { HalAPI.getHal(home, arrayOf(server.apiUrl() + "/media-vods/vd-1")) }
            .responseRR!!.let { HalObjectInstantiator.getObjectFromReadableRepresentation<VodMedia>(it) }
        val starter = home.playbackStarter
        var credentials: fi.lanrovia.hbx.api.hal.datastructures.CastCredentials? = null
        val fetch = GlobalScope.launch { credentials = starter.fetchCastCredentials(movie) }
        assertTrue(idleUntil { fetch.isCompleted })
        // Token type and expiry are the values the test server's cast-credentials form returns.
        assertEquals("HBX-TOKEN", credentials!!.tokenType)
        assertEquals(3600L, credentials!!.expiresIn)
        val mediaInfo = (movie as CastableMedia).mapToMediaInfo(home, movie.castHref!!, credentials)
        // The receiver gets the cast href as its content id and the access token in its custom
        // data.
        assertEquals(movie.castHref, mediaInfo.contentId)
        assertEquals(credentials!!.access_token, mediaInfo.customData!!.getString("access_token"))

        // Casting gets its own credentials; with no cast session the load stops there and the person is told.
        server.clearRequestLog()
        val cast = GlobalScope.launch { starter.startCastPlayback(movie) }
        assertTrue(idleUntil { cast.isCompleted })
        // startCastPlayback fetches credentials of its own and does not reuse the ones fetched
        // above.
        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/cast-credentials"))
        assertEquals(app.getString(com.umee.tv.R.string.error_casting_not_available), ShadowToast.getTextOfLatestToast())
    }
}
