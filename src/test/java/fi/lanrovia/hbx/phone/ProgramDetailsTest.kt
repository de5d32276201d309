package fi.lanrovia.hbx.phone

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URI

/** Jobs 17 and 18: a programme's details, watch, "add channel", record and series-record. */
class ProgramDetailsTest : RecordingScreens() {

    @Test fun comingUpProgrammeShowsItsDataAndWatchStartsItsChannel() {
        val home = startSignedIn()
        val row = home.findViewById<RecyclerView>(R.id.hlist_popular_most_recorded)
        runUntil { row.childCount > 0 }
        val title = row.getChildAt(0).findViewById<TextView>(R.id.program_poster_title).text.toString()
        forgetStarted()
        row.getChildAt(0).performClick()
        val details = followStarted(home)!!.get()
        assertTrue(runUntil { shown(details, R.id.button_watch) })
        assertEquals(title, details.findViewById<TextView>(R.id.media_title).text.toString())
        assertTrue(details.findViewById<TextView>(R.id.media_description).text.isNotBlank())
        assertTrue(shown(details, R.id.media_actors_value) && shown(details, R.id.media_director_value))

        tap(details, R.id.button_watch)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("stream_id")!!.endsWith("/media-channels/ch-1"))
        assertTrue(details.isFinishing)
    }

    @Test fun channelNotPurchasedOffersAddChannelInsteadOfWatchAndRecord() {
        startSignedIn()
        val details = openProgramme(programmes("ch-5", 3).first())
        assertTrue(runUntil { shown(details, R.id.button_add_channel) })
        assertFalse(shown(details, R.id.button_watch))
        assertFalse(shown(details, R.id.button_recording_schedule))

        tap(details, R.id.button_add_channel)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com", browser.dataString)
    }

    private fun saveChoice(choice: Int): Pair<String, android.app.Activity> {
        startSignedIn()
        val program = programmes("ch-1").first { it.mStartTime.isAfterNow && it.title != "The Lanrovia Files" }
        val details = openProgramme(program)
        runUntil { shown(details, R.id.button_recording_schedule) }
        val sheet = openSheet(details, R.id.button_recording_schedule)
        sheet.findViewById<android.view.View>(choice).performClick()
        sheet.findViewById<android.view.View>(R.id.bt_save).performClick()
        assertTrue(runUntil { shown(details, R.id.recording_indicator) })
        assertFalse(sheet.isShowing)
        assertEquals(app.getString(R.string.recording_scheduled), details.findViewById<TextView>(R.id.button_recording_schedule).text.toString())
        return URI(program.resourceHref).path to details
    }

    @Test fun recordThisEpisodePostsTheRecordFormAndTheDetailsShowIt() {
        val (programme, _) = saveChoice(R.id.rb_this_episode)
        assertTrue(server.requestLog().contains("POST $programme/record"))
        assertTrue(server.lastBody("$programme/record")!!.contains("\"target\":\"network\""))
    }

    @Test fun allEpisodesPostsTheSeriesSubscriptionAndTheDetailsShowIt() {
        val (programme, _) = saveChoice(R.id.rb_all_episodes)
        assertTrue(server.requestLog().contains("POST $programme/subscribe"))
        assertFalse(server.requestLog().contains("POST $programme/record"))
    }
}
