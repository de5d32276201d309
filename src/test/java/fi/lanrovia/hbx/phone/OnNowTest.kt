/*
 * Checks the now-and-next channel list: each row shows its channel's current and next programme, a
 * row click opens the guide, and the row's watch button starts the player. The expected programmes
 * and channel ids are read from holder.channelMediaList. row finds a channel's row by walking up
 * from its name's text view to the list's direct child.
 */
package fi.lanrovia.hbx.phone

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OnNowTest : EpgScreens() {

    @Test fun eachChannelShowsWhatIsOnNowAndNextAndAClickOpensTheGuideOrPlays() {
        val onNow = openFromMenu(MainMenuType.MENU_CURRENT_NEXT)
        val list = onNow.findViewById<RecyclerView>(R.id.channel_list)
        // Walks up the parents of the name's view until it reaches the one whose parent is the
        // list itself.
        fun row(channel: String): View? = findText(list, channel)?.let { v -> generateSequence<View>(v) { it.parent as? View }.first { it.parent === list } }
        fun shows(channel: String, vararg titles: String) = row(channel)?.let { r -> titles.all { findText(r, it) != null } } == true
        val one = { holder.channelMediaList.firstOrNull { it.name == "Lanrovia One" } }
        // Waits until the channel has two current programmes and both of their names are drawn in
        // its row.
        assertTrue(runUntil { one()?.getCurrentPrograms(2)?.size == 2 && shows("Lanrovia One", one()!!.currentProgram!!.name, one()!!.nextProgram!!.name) })

        // The one on now covers this moment, the next follows it; all but the channel not purchased are listed.
        val current = one()!!.currentProgram!!
        val next = one()!!.nextProgram!!
        assertFalse(current.mStartTime.isAfterNow || current.mStopTime.isBeforeNow)
        assertEquals(current.mStopTime, next.mStartTime)
        assertNotNull(row("Nordic Sport"))
        // One row fewer than the channels held, because the channel not purchased is left out.
        assertEquals(holder.channelMediaList.size - 1, list.adapter!!.itemCount)

        // The row opens the guide at that channel; its watch button plays it.
        row("Lanrovia One")!!.performClick()
        val guide = started(TabloidEpgActivity::class.java)!!
        assertEquals(one()!!.channelId, guide.getStringExtra(TabloidEpgActivity.ARG_SHOW_CHANNEL))
        row("Lanrovia One")!!.findViewById<View>(R.id.button_watch).performClick()
        val play = started(VideoActivity::class.java)!!
        // The watch button starts the player with the channel id as stream_id.
        assertEquals(one()!!.channelId, play.getStringExtra("stream_id"))
    }
}
