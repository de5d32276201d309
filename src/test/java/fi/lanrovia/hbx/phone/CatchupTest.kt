/*
 * Drives the phone catch-up screen through its fragments and recycler views, and compares what the
 * list shows with the programme data of "Lanrovia Two" in holder.channelMediaList. The first test
 * checks today's list, then another day picked from the date list, then the details and watch
 * buttons of an expanded row. For the watch button it also checks the order of the server's
 * requests and the extras handed to the video screen. The second test saves the screen's state and
 * builds it again with Robolectric, then checks that a restored page still opens a programme's
 * details.
 */
package fi.lanrovia.hbx.phone

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupEpgFragment
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CatchupTest : EpgScreens() {

    @Test fun pastProgrammesWithARecordingPerDayOpenDetailsAndPlay() {
        val catchup = openFromMenu(MainMenuType.MENU_CATCHUP) as CatchupActivity
        // The pages are rebuilt when the channels arrive: always the one showing now.
        val epg = { catchup.supportFragmentManager.fragments.lastOrNull { it is CatchupEpgFragment && it.view != null } as CatchupEpgFragment? }
        // Reads every item the adapter holds, not only the rows on screen, as ProgramMedia. The
        // result is empty while the page or its adapter is missing.
        val shown = { (epg()?.recyclerView?.adapter as RecordingsMediaExpandableRVAdapter?)?.let { a -> (0 until a.itemCount).map { a.getItem(it) as ProgramMedia } }.orEmpty() }
        // The category filter offers the categories that hold a catch-up channel.
        val filter = catchup.findViewById<android.view.ViewGroup>(R.id.channel_categories_container)
        // The Documentaries condition is polled through runUntil. Because && short-circuits, the
        // Sports check runs only once, after that wait has succeeded.
        assertTrue(runUntil { findText(filter, "Documentaries") != null } && findText(filter, "Sports") == null)
        // Today: only the catch-up channel's programmes that have started, newest first, each with a recording.
        val two = holder.channelMediaList.first { it.name == "Lanrovia Two" }
        val midnight = DateTime().withTimeAtStartOfDay()
        // Waits for today's programme data before counting, so startedToday is not taken from an
        // empty list.
        assertTrue(runUntil { two.getProgramsBetween(midnight, midnight.plusDays(1)).isNotEmpty() })
        // The isAfter filter drops any returned programme that began before midnight, for example
        // one running from 23:30 to 00:30. Such a programme is not expected on today's page.
        val startedToday = two.getProgramsBetween(midnight, DateTime()).count { it.mStartTime.isAfter(midnight) }
        assertTrue(runUntil { shown().size == startedToday })
        // The programme on air now may lack a recording link and still be listed, which is why
        // isCurrentProgram is accepted instead.
        assertTrue(shown().all { it.channelId == two.channelId && it.mStartTime.isBeforeNow && it.mStartTime.isAfter(DateTime().withTimeAtStartOfDay()) && (it.hasRecordingLink() || it.isCurrentProgram) })
        // sortedByDescending works on a copy, so comparing it with the list itself checks
        // newest-first order.
        assertEquals(shown().sortedByDescending { it.mStartTime.millis }, shown())

        // Another day from the date list: that day's recorded programmes. (Channel updates rebuild
        // the pages on today, where a person taps the day again.)
        val day = DateTime().minusDays(2).withTimeAtStartOfDay()
        // Each pass where the page shows another day clicks the date at position 2, which stands
        // for two days back. The click is repeated because a channel update can rebuild the pages
        // on today. The loop ends once every shown item falls within that day.
        assertTrue(runUntil {
            val page = epg()!!
            // findViewHolderForAdapterPosition gives null until the date row is laid out, so the
            // click is skipped on those passes.
            if (page.selectedDate.withTimeAtStartOfDay() != day) page.requireView().findViewById<RecyclerView>(R.id.rv_catchup_dates).findViewHolderForAdapterPosition(2)?.itemView?.performClick()
            shown().isNotEmpty() && shown().all { !it.mStartTime.isBefore(day) && it.mStartTime.isBefore(day.plusDays(1)) }
        })
        assertTrue(shown().all { it.hasRecordingLink() })
        assertTrue(runUntil { two.getProgramsBetween(day.plusMillis(1), day.plusDays(1)).size == shown().size })

        // A programme expands to its buttons: details and watch.
        val first = shown()[0]
        val list = epg()!!.recyclerView
        // The result is not asserted. If the row never appears, the !! on the next line throws
        // instead.
        runUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        runUntil { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_details).isShown }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_details).performClick()
        val details = started(ProgramDetailActivity::class.java)!!
        // The details screen gets the programme's resource href in the "media_resource" extra.
        assertEquals(first.resourceHref, details.getStringExtra("media_resource"))
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_recording_watch).performClick()
        // Watch plays the programme's recording: the video screen gets the stream of the recording's
        // session and the session's forms.
        val play = started(VideoActivity::class.java)!!
        // Builds the request-log line for the recording. For example, an href whose path is
        // /api/media-recordings/rc-5 gives "GET /api/media-recordings/rc-5", because URI.path
        // drops the host and the query.
        val recording = "GET " + java.net.URI(first.recordingLink!!.href).path
        val log = server.requestLog()
        // indexOf gives -1 for a missing line. A missing session request leaves an empty range,
        // and a missing recording fetch gives -1, which is outside it. The check therefore needs
        // both requests, with the recording fetched first.
        assertTrue(log.indexOf(recording) in 0 until log.indexOf("$recording/session"))
        // The stream is named after the last path segment. "GET /api/media-recordings/rc-5" gives
        // /streams/rc-5/index.m3u8 under the server's base URL.
        assertEquals(server.baseUrl() + "/streams/${recording.substringAfterLast("/")}/index.m3u8", play.getStringExtra("stream_uri"))
        // The session's forms arrive in a bundle, and only the expire form is checked, by its key.
        assertNotNull(play.getBundleExtra("session_constraint_bundle")!!.getSerializable("xrtv:expire-form"))
    }

    @Test fun aCatchupScreenMadeAgainStillOpensAProgrammesDetails() {
        val first = openFromMenu(MainMenuType.MENU_CATCHUP) as CatchupActivity
        // Waits until a page has a selected channel, so the saved state holds a page that has
        // loaded.
        assertTrue(runUntil { first.supportFragmentManager.fragments.any { it is CatchupEpgFragment && it.view != null && it.selectedChannel != null } })
        // The system makes the screen again from its saved state, its pages with it.
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(first, it) }
        // setup(state) runs create, start, restore and resume with the saved bundle, so the
        // fragments come back from that state instead of being added fresh.
        val catchup = Robolectric.buildActivity(CatchupActivity::class.java, first.intent).setup(state).get()
        val epg = catchup.supportFragmentManager.fragments.first { it is CatchupEpgFragment } as CatchupEpgFragment
        // Two days back, where the catch-up channel has recordings.
        val dates = epg.requireView().findViewById<RecyclerView>(R.id.rv_catchup_dates)
        assertTrue(runUntil { dates.findViewHolderForAdapterPosition(2) != null })
        dates.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val list = epg.recyclerView
        assertTrue(runUntil { list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        runUntil { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_details).isShown }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.button_details).performClick()
        assertNotNull(started(ProgramDetailActivity::class.java))
    }
}
