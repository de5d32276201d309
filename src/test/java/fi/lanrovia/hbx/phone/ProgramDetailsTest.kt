/*
 * Drives a programme's details screen against the stub server. Watch opens video playback of the
 * programme's channel. An unpurchased channel swaps watch and record for an add-channel link. The
 * record sheet's two save choices post different requests. saveChoice holds the shared path from
 * opening the screen to a saved choice and returns the programme's path, which the record tests
 * match against the server's request log.
 */
package fi.lanrovia.hbx.phone

import android.content.Intent
import android.view.View
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URI

/** A programme's details, watch, "add channel", record and series-record. */
class ProgramDetailsTest : RecordingScreens() {

    @Test fun programmeShowsItsDataAndWatchStartsItsChannel() {
        startSignedIn()
        // The first ch-1 programme airing within the next hour.
        val program = programmes("ch-1", 1).first()
        val details = openProgramme(program)
        assertTrue(runUntil { shown(details, R.id.button_watch) })
        assertEquals(program.title, details.findViewById<TextView>(R.id.media_title).text.toString())
        assertEquals("Lanrovia One", details.findViewById<TextView>(R.id.program_aired_on_channel).text.toString())
        // The airing line must end in a year from 2000 to 2099 followed by an hour:minute time.
        assertTrue(details.findViewById<TextView>(R.id.program_poster_aired).text.matches(Regex(".* 20\\d\\d \\d+:\\d\\d")))
        assertEquals(program.description, details.findViewById<TextView>(R.id.media_description).text.toString())
        assertTrue(shown(details, R.id.media_actors_value) && shown(details, R.id.media_director_value))

        tap(details, R.id.button_watch)
        val started = startedPastHome()!!
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        // The stream id is the channel's address, not the programme's.
        assertTrue(started.getStringExtra("stream_id")!!.endsWith("/media-channels/ch-1"))
        // The details screen closes once playback starts.
        assertTrue(details.isFinishing)
    }

    @Test fun channelNotPurchasedOffersAddChannelInsteadOfWatchAndRecord() {
        startSignedIn()
        val details = openProgramme(programmes("ch-5", 3).first())
        assertTrue(runUntil { shown(details, R.id.button_add_channel) })
        assertFalse(shown(details, R.id.button_watch))
        assertFalse(shown(details, R.id.button_recording_schedule))

        tap(details, R.id.button_add_channel)
        val browser = startedPastHome()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Add channel hands a view intent to the browser rather than opening one of the app's
        // screens.
        assertEquals("https://example.com", browser.dataString)
    }

    /** Saves [choice] in the record sheet of the next ch-1 programme; returns the programme's path. */
    private fun saveChoice(choice: Int): String {
        startSignedIn()
        // Picks a future programme other than "The Lanrovia Files", which carries a series
        // subscription in the stub data, so the sheet starts from an unscheduled programme.
        val program = programmes("ch-1").first { it.mStartTime.isAfterNow && it.title != "The Lanrovia Files" }
        val details = openProgramme(program)
        runUntil { shown(details, R.id.button_recording_schedule) }
        val sheet = openSheet(details, R.id.button_recording_schedule)
        sheet.findViewById<View>(choice).performClick()
        sheet.findViewById<View>(R.id.bt_save).performClick()
        // Saving closes the sheet, and the details then show the recording as scheduled.
        assertTrue(runUntil { shown(details, R.id.recording_indicator) })
        assertFalse(sheet.isShowing)
        assertEquals(app.getString(R.string.recording_scheduled), details.findViewById<TextView>(R.id.button_recording_schedule).text.toString())
        // Only the path is returned, because the request log holds paths without the host.
        return URI(program.resourceHref).path
    }

    @Test fun recordThisEpisodePostsTheRecordFormAndTheDetailsShowIt() {
        val programme = saveChoice(R.id.rb_this_episode)
        assertTrue(server.requestLog().contains("POST $programme/record"))
        // A single-episode recording is sent with the network recorder as its target.
        assertTrue(server.lastBody("$programme/record")!!.contains("\"target\":\"network\""))
    }

    @Test fun allEpisodesPostsTheSeriesSubscriptionAndTheDetailsShowIt() {
        val programme = saveChoice(R.id.rb_all_episodes)
        assertTrue(server.requestLog().contains("POST $programme/subscribe"))
        // All episodes posts a subscription and never a single recording.
        assertFalse(server.requestLog().contains("POST $programme/record"))
    }
}
