package fi.lanrovia.hbx.tv

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.BaseGridView
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.VodPlaybackFragment
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController

/** A movie, its trailer and a recording played on TV from their details, seek and restart; audio and subtitles. */
class TvVodPlaybackTest : TvPlaybackBase() {
    private lateinit var playing: ActivityController<out Activity>
    private val play get() = playing.get() as PlaybackActivity
    private val fragment get() = playback<VodPlaybackFragment>(play)

    /** Opens the details of movie [id] from the home's movie row and presses [action] there. */
    private fun playMovie(action: String, id: String = "vd-1") {
        startTv()
        val details = openFromHome<Activity> { it is VodMedia && it.resourceHref.endsWith("/$id") }
        pressButton(details, action)
        playing = followStarted(details)!!
        // Waiting for a known duration keeps the duration and progress asserts that follow from
        // racing the start of playback.
        runUntil { fragment.isPlaying && fragment.duration > 0 }
    }

    /**
     * Depth-first search of the window's view tree for the first BaseGridView; the `!!` fails the
     * test when the screen has none.
     */
    private fun grid(activity: Activity): BaseGridView {
        fun find(v: View): BaseGridView? = v as? BaseGridView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    @Test fun movieResumesAtTheSessionPositionSeeksRestartsAndReportsThePositionOnLeaving() {
        playMovie("Play")
        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/session"))
        assertEquals(server.baseUrl() + "/streams/vd-1/index.m3u8", player(fragment).videoUri.toString())
        // 5,880,000 ms is 98 minutes. With the bookmark below, 30 min 34 s is 1,834,000 ms; less 4
        // s that gives 1,830,000, and the range allows up to 2 s of play.
        assertEquals(5880000, fragment.duration)
        // The stub's bookmark is 30 min 34 s; the player starts 4 s before it.
        assertTrue(fragment.progress in 1830000..1832000)

        press(play, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
        later(1100)
        assertTrue(fragment.progress in 2415000..2420000)

        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        pressOption(play, fragment.playbackOptions, TVLink.Type.PLAYBACK_RESTART)
        later(100)
        assertTrue(fragment.progress < 1000)

        later(10000)
        press(play, KeyEvent.KEYCODE_BACK)
        assertTrue(play.isFinishing)
        // The expire call is awaited with runUntil after the lifecycle is stopped rather than
        // asserted at once.
        playing.pause().stop()
        runUntil { server.requestLog().any { it.matches(Regex("POST /api/sessions/.*/expire")) } }
        // Dropping "POST " leaves the path, which is the key lastBody uses. The server sets the
        // session position from the body's ISO-8601 "position", so "PT10" matches about ten
        // seconds played after the restart.
        val expire = server.requestLog().last { it.endsWith("/expire") }.removePrefix("POST ")
        assertTrue(server.lastBody(expire), server.lastBody(expire).contains("PT10"))
    }

    @Test fun audioLanguagesAndSubtitlesOfTheMovieAreOfferedAndChosen() {
        // Summer of Foxes' data: audio "sv, fi", subtitles "fi, sv".
        playMovie("Play", "vd-3")
        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        pressOption(play, fragment.playbackOptions, TVLink.Type.SELECT_AUDIO)
        later(300)
        // In the audio actions, one DOWN from the first entry lands on the second, "fi", so the
        // player is expected to select index 1.
        assertEquals(listOf("sv", "fi"), fragment.languageDelegate.actions.map { it.description })
        press(play, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        later(300)
        assertEquals(1, player(fragment).getSelectedTrack(1))

        press(play, KeyEvent.KEYCODE_DPAD_CENTER)
        pressOption(play, fragment.playbackOptions, TVLink.Type.SELECT_SUBTITLES)
        later(300)
        // The first subtitle action is skipped so only the language entries are compared. One DOWN
        // then reaches "fi", the first of those, hence expected index 0.
        assertEquals(listOf("fi", "sv"), fragment.subtitleDelegate.actions.drop(1).map { it.description })
        press(play, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        later(300)
        assertEquals(0, player(fragment).getSelectedTrack(2))
    }

    @Test fun trailerPlaysTheTrailerSessionStream() {
        playMovie("Watch trailer")
        // The request log is the failure message, so a missing trailer-session call shows what was
        // sent instead.
        assertTrue(server.requestLog().toString(), server.requestLog().contains("POST /api/media-vods/vd-1/trailer-session"))
        assertTrue(player(fragment).videoUri.toString(), player(fragment).videoUri.toString().startsWith(server.baseUrl() + "/streams/tr-1/"))
    }

    @Test fun recordingPlaysFromTheRecordingsRow() {
        startTv()
        val recordings = openFromHome<Activity> { it is MediaBucket<*> && it.name == "The Lanrovia Files" }
        // A null adapter counts as zero items, so this waits until the recordings grid is filled.
        runUntil { grid(recordings).adapter?.itemCount ?: 0 > 0 }
        grid(recordings).setSelectedPosition(0)
        later(50)
        press(recordings, KeyEvent.KEYCODE_DPAD_CENTER)
        val details = followStarted(recordings)!!.get()
        pressButton(details, "Play")
        playing = followStarted(details)!!
        runUntil { fragment.isPlaying && fragment.duration > 0 }
        val session = server.requestLog().last { it.endsWith("/session") }
        assertTrue(session.startsWith("POST /api/media-recordings/rc-"))
        val recording = session.substringAfter("media-recordings/").substringBefore("/")
        assertTrue(player(fragment).videoUri.toString().startsWith(server.baseUrl() + "/streams/$recording/"))
    }

    @Test fun seekingPastTheEndIsHeldAtTheEndWhichClosesThePlayer() {
        playMovie("Play")
        // Fourteen forward seeks from the bookmark are meant to reach past the 98-minute end. The
        // test then expects the player to finish and report the session as expired.
        repeat(14) { press(play, KeyEvent.KEYCODE_DPAD_UP) }
        later(1100)
        later(100)
        assertTrue(play.isFinishing)
        assertTrue(server.requestLog().any { it.endsWith("/expire") })
    }
}
