/*
 * Covers the TV EPG screens: the now/next view, how it follows the EPG data being cleared and
 * fetched again, and the programme browser chosen by channel and date. Checks poll the screen
 * texts, the now/next RecyclerView's adapter, and the media-query bodies posted to the stub
 * server, all through runUntil because the data loads asynchronously.
 */
package fi.lanrovia.hbx.tv

import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.tv.view.details.ProgramDetailsFragment
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsFragment
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.joda.time.DateTime
import org.junit.Assert.assertTrue
import org.junit.Test

/** Now/next per channel, and the programme browser by channel and date. */
class TvEpgTest : TvTest() {

    @Test fun onNowShowsTheAiringProgrammeOfEachChannelAndOpensItsDetails() {
        startTv()
        pressHomeTile(TVLink.Type.EPG_CURRENT_NEXT)
        val epg = opened<EpgActivity>()
        // More than ten texts on screen means the channel rows have been filled.
        assertTrue(runUntil { screenTexts(epg).size > 10 })
        // The first text is taken as the first channel's airing programme, which is why its
        // details are later checked against ch-1.
        pressOn(epg, screenTexts(epg).first())
        val details = opened<DetailsActivity>(epg)
        val fragment = details.supportFragmentManager.fragments.filterIsInstance<ProgramDetailsFragment>().first()
        // The fragment loads programMedia asynchronously, so the test waits for it.
        assertTrue(runUntil { fragment.programMedia != null })
        val programme = fragment.programMedia!!
        // Airing means the programme started before now and ends after now.
        assertTrue(programme.mStartTime.isBeforeNow && programme.mStopTime.isAfterNow)
        assertTrue(programme.channelId.endsWith("/ch-1"))
    }

    @Test fun onNowKeepsShowingTheChannelsWhenTheyAreLoadedAgain() {
        startTv()
        pressHomeTile(TVLink.Type.EPG_CURRENT_NEXT)
        val epg = opened<EpgActivity>()
        val channels = epg.findViewById<RecyclerView>(R.id.current_next_channel_view)
        assertTrue(runUntil { channels.childCount > 0 })
        // The channels dropped and fetched anew, as at a sign-in.
        EPGService.runClearAllData(app)
        // An empty adapter after the clear shows the list follows the stored data.
        assertTrue(runUntil { channels.adapter!!.itemCount == 0 })
        EPGService.runFetchChannelData(app)
        // All six channels come back and are laid out again.
        assertTrue(runUntil { channels.adapter!!.itemCount == 6 && channels.childCount > 0 })
    }

    @Test fun programmesAreChosenByChannelAndDate() {
        startTv()
        pressHomeTile(TVLink.Type.EPG_PROGRAMS)
        val programs = opened<ProgramsActivity>()
        // The channel list, not a programme card naming the channel.
        pressOn(programs, "Lanrovia Two") { programs.findViewById(com.umee.tv.R.id.programs_channel_container) }
        val tomorrow = DateTime.now().plusDays(1)
        // The date label comes from the fragment's own label function, so the test keeps no date
        // format of its own.
        pressOn(programs, ProgramsFragment.DateLabelFunction.apply(tomorrow)!!)
        val day = tomorrow.withTimeAtStartOfDay()
        // The home's rows post their own queries meanwhile: the programmes' query is the one of that day.
        assertTrue(runUntil { server.bodies("/api/media/query").any { it.contains("${day.millis} ${day.plusDays(1).millis}") && it.contains("\"ch-2\"") } })
        // The grid holds only programmes or buckets.
        assertTrue(runUntil { gridItems(programs).isNotEmpty() && gridItems(programs).all { it is ProgramMedia || it is MediaBucket<*> } })
        assertTrue(runUntil { screenTexts(programs).contains("Nature Hour") })
    }
}
