/*
 * Checks movie and trailer playback started from the movie details, and how the player keeps the
 * server's session alive. openMovie signs in and opens the details, a button starts the player,
 * and followPlayer waits for a ready media player. Assertions read the player's URI, duration and
 * position, and the server's request log and bodies. Session extension is driven by moving the
 * app's Joda clock, and the server clock where needed. A tap on the video then lets the player
 * refresh.
 */
package fi.lanrovia.hbx.phone

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController.VideoMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A movie or its trailer played from the movie details, and its session as it runs. */
class MoviePlaybackTest : PlaybackAppTest() {

    /**
     * Opens the details of id, presses watch and returns the ready player, for the tests that only
     * need playback running.
     */
    private fun watch(id: String): VideoActivity {
        val details = openMovie(id)
        details.findViewById<View>(com.umee.tv.R.id.button_watch).performClick()
        return followPlayer(details).get()
    }

    /** The controls hide after 3 s; a tap on the video brings them back and the player refreshes every second. */
    private fun tapVideoLater(video: VideoActivity) {
        // Four seconds of idle main looper passes the 3 s hide, so the tap that follows finds the
        // controls hidden and brings them back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        video.findViewById<View>(R.id.fullscreen_content).performClick()
    }

    /**
     * Extend calls in the request log, in logged order; the path after "POST " is the key lastBody
     * takes.
     */
    private fun extends() = server.requestLog().filter { it.startsWith("POST /api/sessions/") && it.endsWith("/extend") }

    @Test fun watchPlaysTheSessionStreamFromTheBookmarkAndLeavingExpiresIt() {
        val details = openMovie("vd-1")
        details.findViewById<View>(com.umee.tv.R.id.button_watch).performClick()
        val player = followPlayer(details)
        val video = player.get()

        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/session"))
        assertEquals(VideoMode.VOD, controller(video).videoMode)
        assertEquals(server.baseUrl() + "/streams/vd-1/index.m3u8", player(video).videoUri.toString())
        assertEquals(5880000, player(video).duration)
        // The demo user stopped at 30:34; the session's position less 4 s.
        assertTrue(player(video).currentPosition in 1830000..1835000)
        assertTrue(screenTexts(video).contains("Northern Lights"))

        // Pausing, stopping and destroying the player is what leaves the session, and the expire
        // call must follow it.
        player.pause().stop().destroy()
        assertTrue(runUntil { server.requestLog().contains("POST /api/sessions/ss-1/expire") })
        // The position is sent as an ISO-8601 duration: PT183 matches any value from 1830 to 1839
        // seconds, which is near the bookmark playback began from.
        assertTrue(server.lastBody("/api/sessions/ss-1/expire")!!.contains("\"position\":\"PT183"))
    }

    @Test fun trailerPlaysItsOwnSessionFromTheStart() {
        val details = openMovie("vd-1")
        details.findViewById<View>(R.id.button_watch_trailer).performClick()
        val video = followPlayer(details).get()

        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/trailer-session"))
        assertEquals(server.baseUrl() + "/streams/tr-1/index.m3u8", player(video).videoUri.toString())
        // Under five seconds shows the trailer began at zero and not at the movie's bookmark.
        assertTrue(player(video).currentPosition < 5000)
    }

    @Test fun streamThatCannotBeFetchedShowsThePlayersError() {
        val details = openMovie("vd-1")
        details.findViewById<View>(com.umee.tv.R.id.button_watch).performClick()
        // The player's start is taken from the details' queue instead of being followed, so its
        // stream_uri extra can be replaced before launching.
        var start: Intent? = null
        runUntil { start = shadowOf(details).nextStartedActivity; start != null }
        // The service no longer has the stream when the player asks for it.
        val video = launch(VideoActivity::class.java, start!!.putExtra("stream_uri", server.baseUrl() + "/streams/vd-99/index.m3u8")).get()
        val message = video.findViewById<TextView>(R.id.channel_message)
        assertTrue(runUntil { message.text.isNotEmpty() })
        assertEquals(app.getString(R.string.video_error_text_unknown) + "\n1 (0)", message.text.toString())
    }

    @Test fun sessionIsExtendedOnceItsEndIsWithinFiveMinutes() {
        val video = watch("vd-1")
        // No extend right after the start, while the session's end is still more than five minutes
        // away.
        assertTrue(extends().isEmpty())

        // 26 minutes on the app clock brings the session end within five minutes, so the next
        // refresh must ask to extend.
        advanceAppClock(26)
        tapVideoLater(video)
        assertTrue(runUntil { extends().isNotEmpty() })
        // The extend body asks for a length of 30 minutes.
        assertTrue(server.lastBody(extends()[0].substringAfter("POST "))!!.contains("\"length\":\"PT30M\""))
        assertTrue(player(video).isPlaying)
    }

    @Test fun extendRefusedByTheServerPausesPlayback() {
        val video = watch("vd-1")
        // The server clock moves 31 minutes too, past the session's end, so the server refuses the
        // extend.
        server.advanceClock(31 * 60_000L)
        advanceAppClock(31)
        tapVideoLater(video)

        assertTrue(runUntil { !player(video).isPlaying })
        assertTrue(extends().isNotEmpty())
    }

    @Test fun playPauseKeyOnThePlayPauseButtonPausesTheMovie() {
        val video = watch("vd-1")
        val button = video.findViewById<View>(R.id.iv_play_pause)
        // A full press, down then up, goes to the button itself, and the pause is checked at once
        // without waiting.
        button.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        button.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(player(video).isPlaying)
    }
}
