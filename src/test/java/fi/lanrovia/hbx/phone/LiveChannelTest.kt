/*
 * Checks live channel playback against the test server's request log and the player's stream URI.
 * Both tests pick a channel from a strip with clickChannel, and followPlayer then yields the
 * player once its media player is ready. The second test narrows the player's strip by category
 * and switches channel, which must expire the first session. It then destroys the player and
 * reopens live TV from the drawer, which must resume the channel played last.
 */
package fi.lanrovia.hbx.phone

import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live channels in the player, with its channel strip. */
class LiveChannelTest : PlaybackAppTest() {

    /**
     * Expected stream URI for a channel id: for ch-2 it is the server's base URL plus
     * /streams/ch-2/index.m3u8, and the player's videoUri must equal it exactly.
     */
    private fun stream(channel: String) = server.baseUrl() + "/streams/$channel/index.m3u8"

    @Test fun channelFromTheHomeStripPlaysItsSessionStream() {
        val home = startSignedIn()
        clickChannel(home.findViewById(R.id.channel_list), "Lanrovia One")
        val video = followPlayer(home).get()

        // Checked at once with no waiting, because followPlayer only returns after the player has
        // reached its ready state.
        assertTrue(server.requestLog().contains("POST /api/media-channels/ch-1/session"))
        assertEquals(stream("ch-1"), player(video).videoUri.toString())
        assertTrue(player(video).isPlaying)
        assertEquals("Lanrovia One", video.findViewById<TextView>(R.id.tv_current_channel).text.toString())
    }

    @Test fun playerStripSwitchesChannelsAndLiveTvFromTheMenuReopensTheLastOne() {
        val home = startSignedIn()
        clickChannel(home.findViewById(R.id.channel_list), "Lanrovia One")
        val first = followPlayer(home)
        // The player's category filter narrows its channel strip to the category's channels.
        val categories = first.get().findViewById<RecyclerView>(R.id.generic_recycler_view)
        assertTrue(runUntil { categories.children.any { it.findViewById<TextView>(R.id.cb_category_name).text == "Entertainment" } })
        // The category list starts with an All entry ahead of the server's categories.
        assertEquals("All", categories.getChildAt(0).findViewById<TextView>(R.id.cb_category_name).text.toString())
        categories.children.first { it.findViewById<TextView>(R.id.cb_category_name).text == "Entertainment" }.performClick()
        // Two items means the strip now holds only the category's channels; it is waited for
        // because the adapter is not refilled during the click itself.
        assertTrue(runUntil { first.get().findViewById<RecyclerView>(R.id.hlist_live_tv).adapter!!.itemCount == 2 })
        clickChannel(first.get().findViewById(R.id.hlist_live_tv), "Lanrovia Two")
        assertTrue(runUntil { player(first.get()).videoUri.toString() == stream("ch-2") })
        // The first channel's session is expired as the second one's starts.
        assertTrue(runUntil { server.requestLog().any { it.startsWith("POST /api/sessions/") && it.endsWith("/expire") } })
        assertTrue(server.requestLog().contains("POST /api/media-channels/ch-2/session"))
        // Destroying the player leaves home as the activity that starts the next player.
        first.pause().stop().destroy()

        // Drops starts still queued from earlier, so followPlayer below gets the start made by the
        // menu tap.
        forgetStarted()
        val menu = drawer(home)
        // The live TV entry is found by its menu type rather than its title, so the line holds in
        // any menu language.
        menu.tap(menu.items().first { it.type == HbxMenuItem.MainMenuType.MENU_TV }.getName(home))
        val again = followPlayer(home).get()
        assertEquals(stream("ch-2"), player(again).videoUri.toString())
    }
}
