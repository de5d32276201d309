/*
 * Opens TV GridActivity screens from home tiles, from a tile inside a grid, or from a hand-built
 * intent. The grid's items are read through gridItems, grids and gridAdapter and compared with the
 * titles, counts and types the server's data gives. The tests cover the movie grid and a series'
 * episodes, the recordings grid and one series' recordings, a programme grid that loads its next
 * page while the selection moves, and the category grid.
 */
package fi.lanrovia.hbx.tv

import android.content.Intent
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The paged grids behind the home's tiles and buckets. */
class TvGridsTest : TvTest() {

    /**
     * VOD items give their title and buckets their name. Anything else maps to null, so the list
     * keeps one entry per grid position.
     */
    private fun titles(grid: GridActivity) = gridItems(grid).map { (it as? VodMedia)?.title ?: (it as? MediaBucket<*>)?.name }

    @Test fun theMoviesGridShowsTheCatalogueAndASeriesOpensItsEpisodes() {
        startTv()
        pressHomeTile(TVLink.Type.VOD_GRID)
        val movies = opened<GridActivity>()
        // Waits for all seven items before comparing, since the grid may fill in steps.
        assertTrue(runUntil { gridItems(movies).size == 7 })
        assertEquals(listOf("The Long Harbour", "Robot Pals", "Iron Coast", "Harbour Police", "Northern Lights", "Tiny Robots", "Summer of Foxes"), titles(movies))
        pressOn(movies, "Robot Pals")
        val episodes = opened<GridActivity>(movies)
        assertTrue(runUntil { gridItems(episodes).size == 4 })
        // The !! fails on any episode that is neither a VOD nor a bucket, since titles gives null
        // for those.
        assertTrue(titles(episodes).all { it!!.startsWith("Robot Pals S01E0") })
    }

    @Test fun theRecordingsGridShowsTheRecordedSeriesAndTheirRecordings() {
        startTv()
        pressHomeTile(TVLink.Type.RECORDING_GRID)
        val recordings = opened<GridActivity>()
        // The recorded series (a bucket; one recording shows as itself), latest first.
        assertTrue(runUntil { gridItems(recordings).size == 2 })
        // Compared as a set, so only which items appear is checked. A ProgramMedia stands for a
        // series that has a single recording.
        assertEquals(setOf("The Lanrovia Files", "Match of the Week"), gridItems(recordings).map { (it as? MediaBucket<*>)?.name ?: (it as ProgramMedia).title }.toSet())
        pressOn(recordings, "The Lanrovia Files")
        val grid = opened<GridActivity>(recordings)
        // More than one item, and each one a recording of that same series.
        assertTrue(runUntil { gridItems(grid).size > 1 && gridItems(grid).all { it is RecordingProgramMedia && it.title == "The Lanrovia Files" } })
    }

    @Test fun aProgrammeGridLoadsItsNextPageAsItScrolls() {
        startTv()
        // Picks any bucket of the Ohjelmat row.
        pressHomeTile { it is MediaBucket<*> && rows().first { r -> items(r).contains(it) }.headerItem.name == "Ohjelmat" }
        val grid = opened<GridActivity>()
        val view = grids(grid).first()
        // The first page (32) is shown and the next page waits as placeholders.
        assertTrue(runUntil { view.adapter!!.itemCount == 64 })
        // Only exact GET lines are counted, so POSTs to the same path are not taken as page
        // requests.
        fun pageRequests() = server.requestLog().count { it == "GET /api/media/query" }
        fun item(position: Int) = gridAdapter(grid).get(position)
        assertEquals(1, pageRequests())
        // Position 10 lies in the first page (0 to 31), so it already holds a real item.
        assertTrue(item(10) is ProgramMedia)
        // Moving down the grid asks for the second page, whose items replace the placeholders.
        view.setSelectedPosition(40)
        // At least two requests are accepted, and position 40 must now hold a real programme
        // instead of a placeholder.
        assertTrue(runUntil { pageRequests() >= 2 && item(40) is ProgramMedia })
        assertTrue(view.adapter!!.itemCount > 64)
    }

    @Test fun theCategoryGridListsTheMovieCategories() {
        startTv()
        // Built by hand because no home tile is pressed. The VOD filter context asks for the movie
        // categories.
        val intent = Intent(home, GridActivity::class.java).putExtra("mode", GridActivity.Mode.CATEGORY)
            .putExtra("title", "Categories").putExtra("filterContext", FilterContext.builder().type(FilterContext.Profile.VOD).build())
        val categories = launch(GridActivity::class.java, intent).get().also { screens.add(it) }
        assertTrue(runUntil { gridItems(categories).isNotEmpty() })
        // All nine categories, in the order the grid shows them.
        assertEquals(listOf("Kids", "Documentaries", "Drama", "Comedy", "Action", "Family", "Crime series", "Adult", "Recommended"),
            gridItems(categories).map { (it as MediaCategory).title })
        // A category opens the grid of that category only.
        pressOn(categories, "Drama")
        val drama = opened<GridActivity>(categories)
        assertTrue(runUntil { gridItems(drama).isNotEmpty() })
        // The Drama grid lists the Drama category alone.
        assertEquals(listOf("Drama"), gridItems(drama).map { (it as MediaCategory).title })
    }
}
