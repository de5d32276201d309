/*
 * Binds the app's media player service, opens the radio screen, and follows one channel through
 * play, pause, resume and the notification's stop action. At each step it checks the service's
 * playing state, its foreground state and the stream address.
 */
package fi.lanrovia.hbx.phone

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RadioActivity
import fi.lanrovia.hbx.api.client.ui.RadioFragment
import fi.lanrovia.hbx.mediaplayer.InternalAudioPlayer
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Radio channels play in the background service, with its notification. */
class RadioTest : PlaybackAppTest() {

    @Test fun radioPlaysInTheBoundServiceAndStopsFromItsNotification() {
        // The platform media player accepts any stream (it decodes nothing here).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val service = bindable(LanroviaMediaPlayerService::class.java)
        startSignedIn()
        val radio = launch(RadioActivity::class.java).get()
        // The channel list is the first child of the fragment's container.
        val list = radio.findViewById<ViewGroup>(R.id.radio_channels_container).getChildAt(0) as RecyclerView
        // Waits for both channels' rows before reading the adapter.
        runUntil { list.childCount == 2 }
        val channels = radio.supportFragmentManager.findFragmentById(R.id.radio_channels_container) as RadioFragment
        assertEquals(listOf("Radio Lanrovia", "Jazz FM"), (0 until 2).map { channels.adapter.getItem(it).name })

        tap(list, list.getChildAt(0))
        assertTrue(runUntil { service.isPlaying })
        // The player streams the channel's .m3u8 playlist from the stub server.
        assertEquals(server.baseUrl() + "/streams/ch-7/index.m3u8", (service.mediaPlayer as InternalAudioPlayer).uri.toString())
        assertTrue(screenTexts(radio).contains("Radio Lanrovia"))
        // While playing, the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped)

        val playPause = radio.findViewById<View>(R.id.iv_play_pause)
        playPause.performClick()
        assertFalse(service.isPlaying)
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped)
        playPause.performClick()
        assertTrue(runUntil { service.isPlaying })

        // The notification's stop action.
        shadowOf(service).lastForegroundNotification.deleteIntent.send()
        // Stopping releases the player, which the service shows by setting mediaPlayer to null.
        assertTrue(runUntil { service.mediaPlayer == null })
        assertFalse(service.isPlaying)
    }
}
