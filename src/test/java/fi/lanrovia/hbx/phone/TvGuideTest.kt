/*
 * Drives the phone's programme guide through its own screens against the stub server, checking
 * each result on the views and in the shared holder and server from EpgScreens. The first test
 * checks the channel tabs, picks a day in the date picker, opens a programme's details, plays a
 * channel, and is refused a channel that was not purchased. The second test moves to the second
 * channel's page, scrolls through every hour group, and compares each row's hour label and titles
 * with the channel's own programmes. The third test taps a server category and checks that the
 * tabs narrow to its channel. Channel and programme data arrive asynchronously, so every check
 * waits through runUntil before reading views.
 */
package fi.lanrovia.hbx.phone

import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import android.widget.CalendarView
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.ui.DatePickerActivityDialog
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType
import fi.lanrovia.view.SlidingTabLayout
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class TvGuideTest : EpgScreens() {

    @Test fun guideShowsChannelTabsAndTheDaysProgrammesPicksAnotherDayOpensAndPlays() {
        // The cast is needed because the guide's views and action bar are read below; if the menu
        // entry opened any other activity, this line would throw ClassCastException.
        val guide = openFromMenu(MainMenuType.MENU_EPG) as TabloidEpgActivity
        val pager = guide.findViewById<ViewPager>(R.id.pager)
        // The tab strip's first child holds one view per tab, so its child count is the number of
        // tabs shown.
        val tabs = guide.findViewById<SlidingTabLayout>(R.id.pager_sliding_tabs).getChildAt(0) as ViewGroup
        // The test waits for both the tabs and a known programme title, so channels and the first
        // page's programmes are loaded before anything is read.
        assertTrue(runUntil { tabs.childCount > 0 && findText(pager, "Morning News") != null })
        // One tab per page of channels (one channel a page on a phone), from the server's channels.
        val tvChannels = holder.channelMediaList
        // The holder's channel list is the server's order, and the tab count and the pager index
        // of the unpurchased channel further down both depend on it.
        assertEquals(listOf("Lanrovia One", "Lanrovia Two", "Nordic Sport", "Kids Planet", "Cinema Max", "Docu World"), tvChannels.map { it.name })
        assertEquals(tvChannels.size, tabs.childCount)
        // The expected label, leading space and "#0" suffix included, must match the tab's text
        // exactly.
        assertEquals(" Lanrovia One #0", tabs.getChildAt(0).findViewById<TextView>(R.id.channel_text_view).text.toString())

        // The date in the title opens the picker; the day picked there becomes the guide's day.
        val title = guide.supportActionBar!!.customView.findViewById<TextView>(R.id.action_bar_title)
        tap(title)
        val picker = follow(DatePickerActivityDialog::class.java)
        val day = DateTime().plusDays(3)
        // CalendarView months are zero-based while Joda's monthOfYear runs from 1 to 12, hence the
        // minus one: a day in March (3) is passed as 2.
        picker.onSelectedDayChange(picker.findViewById<CalendarView>(R.id.datePicker), day.year, day.monthOfYear - 1, day.dayOfMonth)
        // Robolectric does not return the picker's result by itself, so its result code and intent
        // are handed back to the guide as onActivityResult would receive them.
        shadowOf(guide).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The title shows the picked day in the app's date format, followed by " ▾".
        assertEquals(DateFormatHelper.getDateString(guide, day) + " ▾", title.text.toString())
        val lanroviaOne = tvChannels[0]
        // Waits until the holder has EPG for the picked day on the first channel, with at least
        // one programme between that day's midnight and the next midnight.
        assertTrue(runUntil { holder.channelHasEpgForDate(lanroviaOne, day.withTimeAtStartOfDay()) && lanroviaOne.getProgramsBetween(day.withTimeAtStartOfDay(), day.withTimeAtStartOfDay().plusDays(1)).isNotEmpty() })

        // A programme opens its details; the channel's logo plays the channel.
        assertTrue(runUntil { findText(pager, "Morning News") != null })
        tap(findText(pager, "Morning News")!!)
        // started returns the intent that the tap launched; its extras name the channel and the
        // programme.
        val details = started(ProgramDetailActivity::class.java)!!
        assertEquals(lanroviaOne.channelId, details.getStringExtra("stream_id"))
        // "program_index" carries the programme's start time in epoch milliseconds, and getProgram
        // looks the programme up by that start.
        val shown = lanroviaOne.getProgram(DateTime(details.getLongExtra("program_index", 0)))!!
        assertEquals("Morning News", shown.name)
        // A start at or after 04:00 of the picked day shows the tapped "Morning News" belongs to
        // that day, not to an earlier one still in the pager.
        assertTrue(!shown.mStartTime.isBefore(day.withTimeAtStartOfDay().plusHours(4)))

        // Tapping the channel's own name, not one of its programmes, starts the player for the
        // whole channel.
        tap(findText(pager, "Lanrovia One")!!)
        val play = started(VideoActivity::class.java)!!
        assertEquals(lanroviaOne.channelId, play.getStringExtra("stream_id"))

        // The channel not purchased is in the guide too: the player its logo opens refuses it.
        pager.currentItem = tvChannels.indexOfFirst { it.name == "Cinema Max" }
        assertTrue(runUntil { findText(pager, "Cinema Max") != null })
        tap(findText(pager, "Cinema Max")!!)
        // The player intent is launched for real, so the refusal message it shows can be read.
        val refused = launch(VideoActivity::class.java, started(VideoActivity::class.java)!!).get()
        val message = refused.findViewById<TextView>(R.id.channel_message)
        assertTrue(runUntil { message.text.isNotEmpty() })
        assertEquals(StringService.getText(refused, R.string.error_channel_not_purchased).toString(), message.text.toString())
        // No session request under ch-5 appears in the server's log, so the refusal came before
        // any stream was asked for.
        assertFalse(server.requestLog().any { it.contains("ch-5/session") })
    }

    @Test fun eachHourGroupShowsItsOwnHourAndProgrammesWhenScrolled() {
        val guide = openFromMenu(MainMenuType.MENU_EPG) as TabloidEpgActivity
        val pager = guide.findViewById<ViewPager>(R.id.pager)
        // A count above one means at least two channel pages exist, so index 1 can be selected.
        assertTrue(runUntil { (pager.adapter?.count ?: 0) > 1 })
        // Lanrovia Two's shows (60, 25, 50 and 45 minutes) fill every hour group with as many programmes.
        pager.currentItem = 1
        // The ViewPager keeps neighbouring pages as children in no fixed order, so the page shown
        // is found by the channel name it displays.
        fun shownList() = (0 until pager.childCount).map { pager.getChildAt(it) }.first { findText(it, "Lanrovia Two") != null }
            .findViewById<RecyclerView>(R.id.epgTabloidContainer)
        val adapter = shownList().adapter as ProgramArrayAdapter
        val two = holder.channelMediaList.first { it.name == "Lanrovia Two" }
        // Group n starts n × epg_group_hours_count hours after the display start: a 06:00 start
        // with 3 hours per group and three rows gives groups at 06:00, 09:00 and 12:00.
        val start = adapter.getDisplayStartTime()
        val hours = guide.resources.getInteger(R.integer.epg_group_hours_count)
        val groups = (0 until adapter.itemCount).map { start.plusHours(it * hours) }
        assertTrue(runUntil { groups.all { two.getProgramsBetween(it, it.plusHours(hours)).isNotEmpty() } })
        // The guide refreshes its rows half a second after the programmes arrive.
        runUntil(1000) { false }
        // Channel data that comes again rebuilds the pages: the list is the one shown now.
        val list = shownList()

        // A person's drag on the list, which ends the guide's own scrolls to the current hour.
        val (x, y) = list.width / 2f to list.height / 2f
        // A DOWN, a MOVE 300 pixels lower and an UP at the list's centre make a drag.
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 300, MotionEvent.ACTION_UP to 300)) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
        }
        // Each group's position is scrolled to, and its row is checked once it is laid out.
        for ((position, from) in groups.withIndex()) {
            list.scrollToPosition(position)
            // The row is laid out only after the main looper runs, so the looper is advanced 100
            // ms at a time, up to 50 times, until a holder exists for the position; if none
            // appears, first() throws NoSuchElementException.
            val row = generateSequence { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.findViewHolderForAdapterPosition(position) }
                .take(50).filterNotNull().first() as ProgramArrayAdapter.ProgramRowViewHolder
            // The header is the group's start time, printed with the adapter's own time formatter.
            assertEquals(ProgramArrayAdapter.mDateFormatTime.print(from), row.itemView.findViewById<TextView>(R.id.tvHourGroupText).text.toString())
            // The row's first child is a nested RecyclerView of programme cards.
            val programmes = row.programRow.getChildAt(0) as RecyclerView
            val shown = (0 until programmes.childCount).map { programmes.getChildAt(it).findViewById<TextView>(R.id.program_title).text.toString() }
            // The titles shown must equal, in order, the channel's programmes inside the group's
            // window.
            assertEquals(two.getProgramsBetween(from, from.plusHours(hours)).map { it.name }, shown)
        }
    }

    @Test fun aCategoryFromTheServerNarrowsTheGuideToItsChannels() {
        val guide = openFromMenu(MainMenuType.MENU_EPG)
        val tabs = guide.findViewById<SlidingTabLayout>(R.id.pager_sliding_tabs).getChildAt(0) as ViewGroup
        val filter = guide.findViewById<ViewGroup>(R.id.channel_categories_container)
        // Six tabs means every channel is listed before filtering, and the "Sports" category has
        // arrived from the server.
        assertTrue(runUntil { tabs.childCount == 6 && findText(filter, "Sports") != null })
        tap(findText(filter, "Sports")!!)
        // After the filter, a single tab remains, and its page shows the sports channel.
        assertTrue(runUntil { tabs.childCount == 1 && findText(guide.findViewById(R.id.pager), "Nordic Sport") != null })
    }
}
