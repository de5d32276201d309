package fi.lanrovia.hbx.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Test

/** Jobs 20 and 21: a recording played from its details, and a past programme played through its recording. */
class RecordingPlaybackTest : PlaybackAppTest() {

    private fun views(root: View, match: (View) -> Boolean): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (match(v)) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    @Test fun recordingPlaysFromItsDetails() {
        startSignedIn()
        val recordings = launch(RecordingsListActivity::class.java).get()
        var list: RecyclerView? = null
        runUntil { list = views(recordings.window.decorView) { it is RecyclerView }.firstOrNull() as RecyclerView?; list?.childCount == 2 }
        val titles = list!!
        // "Match of the Week" (two recordings) opens; its first recording's details.
        fun match() = (0 until titles.childCount).map { titles.getChildAt(it) }
            .first { title -> views(title) { it is TextView && it.text.toString() == "Match of the Week" }.isNotEmpty() }
        match().performClick()
        var episodes: RecyclerView? = null
        runUntil { episodes = views(match()) { it is RecyclerView }.firstOrNull() as RecyclerView?; (episodes?.childCount ?: 0) > 0 }
        forgetStarted()
        episodes!!.getChildAt(0).performClick()
        val details = followStarted(recordings)!!.get() as RecordingDetailActivity
        val play = details.findViewById<View>(com.umee.tv.R.id.button_recording_watch)
        runUntil { play.visibility == View.VISIBLE }
        forgetStarted()
        play.performClick()
        val video = followPlayer(details).get()

        val session = server.requestLog().last { it.matches(Regex("GET /api/media-recordings/rc-\\d+/session")) }
        val recording = session.substringAfter("recordings/").substringBefore("/")
        assertEquals(server.baseUrl() + "/streams/$recording/index.m3u8", player(video).videoUri.toString())
        assertEquals(7200000, player(video).duration)
        assertTrue(player(video).isPlaying)
    }

    @Test fun pastProgrammeInCatchUpPlaysThroughItsRecording() {
        // The viewer looks at catch-up at noon yesterday: the day's programmes have all ended by now.
        val now = DateTime.now()
        DateTimeUtils.setCurrentMillisOffset(now.minusDays(1).withTime(12, 0, 0, 0).millis - now.millis)
        startSignedIn()
        val catchup = launch(CatchupActivity::class.java).get()
        // The play icon of a programme (not of a recording of its own).
        var play: View? = null
        assertTrue(runUntil {
            play = views(catchup.window.decorView) { it.id == R.id.image_button_play && (it.tag as View).tag is RecordingsMediaExpandableRVAdapter.ProgramViewHolder }.firstOrNull()
            play != null
        })
        forgetStarted()
        play!!.performClick()
        val video = followPlayer(catchup).get()

        val log = server.requestLog()
        val recording = log.last { it.matches(Regex("GET /api/media-recordings/rc-\\d+")) }
        assertTrue(log.indexOf("$recording/session") > log.indexOf(recording))
        val id = recording.substringAfterLast("/")
        assertEquals(server.baseUrl() + "/streams/$id/index.m3u8", player(video).videoUri.toString())
        assertTrue(controller(video).sessionConstraints.sessionExpireForm != null)
    }
}
