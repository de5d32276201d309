/*
 * Opens the home's channel-categories tile on TV and checks the leanback browse rows. The first
 * row lists all channels playable on the device, and one row per category follows. It then checks
 * that pressing a channel in the Sports row starts the player with that channel's stream.
 */
package fi.lanrovia.hbx.tv

import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home's channels tile: the channels by category; a channel opens the player. */
class TvChannelsTest : TvTest() {

    @Test fun channelsTileListsEachCategorysPlayableChannelsAndOpensOne() {
        startTv()
        pressHomeTile(TVLink.Type.CHANNEL_CATEGORIES)
        val categories = opened<CategoryActivity>()
        val browse = categories.supportFragmentManager.fragments.filterIsInstance<androidx.leanback.app.BrowseSupportFragment>().first()
        // rows is a lambda, so every call reads the adapter afresh as rows arrive.
        val rows = { (0 until browse.adapter.size()).map { browse.adapter.get(it) as ListRow } }
        fun row(r: ListRow) = items(r.adapter).map { (it as ChannelMedia).title }
        // Finds a row by its header name and lists its channel titles; the other overload takes
        // the row itself.
        fun row(name: String) = row(rows().first { it.headerItem.name == name })
        // More than one row means the category rows have arrived after the all-channels row.
        assertTrue(runUntil { browse.adapter.size() > 1 })
        // All channels first: those playable on this device, not Cinema Max.
        assertEquals(listOf("Lanrovia One", "Lanrovia Two", "Nordic Sport", "Kids Planet", "Docu World"), row(rows()[0]))
        assertEquals(listOf("Nordic Sport"), row("Sports"))
        assertEquals(listOf("Lanrovia Two", "Docu World"), row("Documentaries"))
        // The remote moves down to the Sports row; its channels come in.
        browse.setSelectedPosition(rows().indexOfFirst { it.headerItem.name == "Sports" })
        // Hides the header column without animation, so the press reaches the row's items.
        browse.startHeadersTransition(false)
        pressOn(categories, "Nordic Sport")
        // The stream id ends with the channel's id, "/ch-3".
        assertTrue(startedPlayer(categories).getStringExtra("stream_id")!!.endsWith("/ch-3"))
    }
}
