/*
 * Checks the EPG service against the stub server through the shared ChannelMediaHolder cache. It
 * covers what the first fill loads, how trim-memory and a locale change clear the cache, how the
 * two-week fetch is paged and remembered per day, the auto-recorded channels guide, and that a
 * repeated full fetch does not starve fetches queued before it. Service commands run through
 * runUntil and runUntilServed, which execute the recorded service starts on each turn.
 */
package fi.lanrovia.hbx.phone

import android.content.ComponentCallbacks2
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.epg.ReTVActivity
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType
import fi.lanrovia.view.SlidingTabLayout
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class EpgServiceTest : EpgScreens() {

    @Test fun startFillsChannelsCategoriesAndProgrammesBackgroundAndLocaleChangeClearThem() {
        val home = startSignedIn()
        val one = { holder.channelMediaList.firstOrNull { it.name == "Lanrovia One" } }
        // Waits for a current programme on one channel and for more than one category, so
        // channels, categories and programmes have all arrived.
        assertTrue(runUntil { one()?.currentProgram != null && holder.channelCategoryList.size > 1 })
        // TV channels only; channel categories only, each holding its channels.
        assertEquals(listOf("Lanrovia One", "Lanrovia Two", "Nordic Sport", "Kids Planet", "Cinema Max", "Docu World"), holder.channelMediaList.map { it.name })
        val categories = holder.channelCategoryList.associateBy { it.name }
        // Categories with channels appear, while Drama, which the assertion expects to hold none,
        // does not.
        assertTrue(categories.keys.containsAll(listOf("News", "Sports", "Music")) && "Drama" !in categories)
        assertEquals(listOf("Nordic Sport"), categories.getValue("Sports").channelMediaList.map { it.name })

        // In the background the programmes go, the channels stay.
        home.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        // Checked right as CLEAR_PROGRAMS is served, before screens ask for programmes again.
        assertTrue(runUntilServed(EPGService.ServiceCommand.CLEAR_PROGRAMS) { holder.channelMediaList.all { it.programs.isEmpty() } })
        assertEquals(6, holder.channelMediaList.size)

        // Another language: the work in hand is cancelled and the cache cleared; the screen's next
        // requests fill it again.
        val signedInLocale = LocaleHelper.currentLocale
        try {
            // Switches to whichever of English and Finnish is not current, so the locale always
            // changes.
            LocaleHelper.currentLocale = if (signedInLocale.language == "en") Locale("fi") else Locale("en")
            // CLEAR empties both channels and categories, and the refill that follows must bring
            // all six channels back.
            assertTrue(runUntilServed(EPGService.ServiceCommand.CLEAR) { holder.channelMediaList.isEmpty() && holder.channelCategoryList.isEmpty() })
            assertTrue(runUntil { holder.channelMediaList.size == 6 })
        } finally {
            LocaleHelper.currentLocale = signedInLocale // the process-wide locale, as the next test expects it
        }
    }

    @Test fun programmeWindowsArePagedIntoTheCacheAndCachedDaysAreNotFetchedAgain() {
        startSignedIn()
        assertTrue(runUntil { holder.channelMediaList.size == 6 })
        val channels = holder.channelMediaList
        val today = DateTime().withTimeAtStartOfDay()
        val lastDay = today.plusDays(7)
        // The two-week window is more than one page (300 a page): every page reaches the cache.
        server.clearRequestLog()
        EPGService.runFetchChannelAndProgramData(app)
        // Programmes a week out on the first and the sixth channel show that pages beyond the
        // first reached the cache.
        assertTrue(runUntil(30000) { listOf(channels[0], channels[5]).all { it.getProgramsBetween(lastDay, lastDay.plusDays(1)).isNotEmpty() } })
        // The posted window starts at today's midnight and ends fifteen days later, the same
        // bounds that setTwoWeekFilter produces.
        assertTrue(server.bodies("/api/media/query").any { it.contains("${today.millis} ${today.plusDays(15).millis}") })
        assertTrue(server.requestLog().contains("GET /api/media/query"))
        // channelHasEpgForDate must hold for today and each of the six days after.
        assertTrue((0..6).all { holder.channelHasEpgForDate(channels[0], today.plusDays(it)) })

        // A day in the cache isn't asked for again; another day is, once.
        val service = epgService
        assertEquals(emptyList<Any>(), service.filterChannelsNeedingEpg(today.plusDays(3), channels.subList(0, 1)))
        // Three days back is not cached, so the channel is returned once. The repeated call
        // returns nothing, so the first call already marked that day as requested.
        assertEquals(channels.subList(0, 1), service.filterChannelsNeedingEpg(today.minusDays(3), channels.subList(0, 1)))
        assertEquals(emptyList<Any>(), service.filterChannelsNeedingEpg(today.minusDays(3), channels.subList(0, 1)))
    }

    @Test fun reTvGuideShowsTheAutoRecordedChannels() {
        // The stub's menu has no ReTV entry: the app's own item of that type, opened as the drawer opens its items.
        val home = startSignedIn() as DataAccessActivity
        val anyItem = drawer(home).items().first()
        // The item uses the activity class name the app gives MENU_RETV, taken from an existing
        // drawer item.
        home.startActivityFromMenuItem(HbxMenuItem(R.string.menu_sub_catchup, "", MainMenuType.MENU_RETV, true, anyItem.getActivityClassName(MainMenuType.MENU_RETV)))
        val guide = follow(ReTVActivity::class.java)
        val pager = guide.findViewById<ViewPager>(R.id.pager)
        val tabs = guide.findViewById<SlidingTabLayout>(R.id.pager_sliding_tabs).getChildAt(0) as ViewGroup
        assertTrue(runUntil { findText(pager, "Nature Hour") != null })
        // One tab, and only the second channel's name appears in the pager.
        assertEquals(1, tabs.childCount)
        assertTrue(findText(pager, "Lanrovia Two") != null)
        assertFalse(findText(pager, "Lanrovia One") != null)
    }

    @Test fun aFullFetchAskedForAgainDoesNotHoldUpTheFetchesQueuedBeforeIt() {
        startSignedIn()
        assertTrue(runUntil { holder.channelMediaList.size == 6 })
        val channels = holder.channelMediaList
        val today = DateTime().withTimeAtStartOfDay()
        EPGService.runFetchChannelAndProgramData(app)
        assertTrue(runUntil(30000) { channels[0].getProgramsBetween(today.plusDays(7), today.plusDays(8)).isNotEmpty() })
        // A fetch in hand, another queued behind it, then the full fetch again.
        val day = today.minusDays(3)
        // Two day fetches are queued, then the full fetch is asked for again. The later day's
        // window must still be posted, so the full fetch did not drop or hold up the queued one.
        EPGService.runFetchByChannelListAndTime(app, channels, day.minusDays(1))
        EPGService.runFetchByChannelListAndTime(app, channels, day)
        EPGService.runFetchChannelAndProgramData(app)
        assertTrue(runUntil { server.bodies("/api/media/query").any { it.contains("${day.millis} ${day.plusDays(1).millis}") } })
    }
}
