package fi.lanrovia.hbx.tv

import android.content.Intent
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The channel grid and the channels by category; a channel opens the player. */
class TvChannelsTest : TvTest() {

    private fun startedStream(from: android.app.Activity): String {
        var next: Intent? = null
        runUntil { next = shadowOf(from).nextStartedActivity; next != null }
        assertEquals(PlaybackActivity::class.java.name, next!!.component!!.className)
        return next!!.getStringExtra("stream_id")!!
    }

    @Test fun theChannelGridShowsThePlayableChannelsAndOpensOne() {
        startTv()
        pressHomeTile(TVLink.Type.CHANNEL_GRID)
        val grid = opened<GridActivity>()
        assertTrue(runUntil { gridItems(grid).size == 5 })
        assertEquals(listOf("Lanrovia One", "Lanrovia Two", "Nordic Sport", "Kids Planet", "Docu World"),
            gridItems(grid).map { (it as ChannelMedia).title })
        pressOn(grid, "Kids Planet")
        assertTrue(startedStream(grid).endsWith("/ch-4"))
    }

    /** The categories tile is offered when R.bool.uses_channel_category_filters is on (off in this build); same intent. */
    @Test fun channelCategoriesListEachCategorysPlayableChannels() {
        startTv()
        runUntil { rows().any { r -> items(r).any { it is ChannelMedia } } }
        val intent = Intent(home, CategoryActivity::class.java).putExtra("mode", CategoryActivity.Mode.CHANNEL).putExtra("title", "Channels")
        val categories = launch(CategoryActivity::class.java, intent).get().also { screens.add(it) }
        val browse = categories.supportFragmentManager.fragments.filterIsInstance<androidx.leanback.app.BrowseSupportFragment>().first()
        fun row(name: String) = (0 until browse.adapter.size()).map { browse.adapter.get(it) as ListRow }
            .first { it.headerItem.name == name }.let { r -> items(r.adapter).map { (it as ChannelMedia).title } }
        assertTrue(runUntil { browse.adapter.size() > 1 })
        assertEquals(listOf("Nordic Sport"), row("Sports"))
        assertEquals(listOf("Lanrovia Two", "Docu World"), row("Documentaries"))
        // The remote moves down to the Sports row; its channels come in.
        browse.setSelectedPosition((0 until browse.adapter.size()).first { (browse.adapter.get(it) as ListRow).headerItem.name == "Sports" })
        browse.startHeadersTransition(false)
        pressOn(categories, "Nordic Sport")
        assertTrue(startedStream(categories).endsWith("/ch-3"))
    }
}
