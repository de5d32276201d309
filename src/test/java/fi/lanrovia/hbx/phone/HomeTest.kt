/*
 * Checks the phone home screen built from the server's home menu entry. Each child fragment of the
 * single ComponentFragment is tagged by kind and position, and must show the stub's titles in that
 * order. texts gathers the visible, non-blank text of a view tree so each widget can be matched
 * against its expected strings. A movie tile click must open its details with the resource link.
 */
package fi.lanrovia.hbx.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {

    /**
     * single() throws unless exactly one ComponentFragment is attached to home.
     */
    private fun widgets(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<ComponentFragment>().single().childFragmentManager.fragments

    private fun texts(v: View): List<String> = when {
        // A hidden view contributes nothing, and neither do its children; text is trimmed and
        // blank strings are dropped.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun homeShowsTheServersComponentsWithTheirData() {
        val home = startSignedIn() as HomeActivity
        // Each component of the server's "home" menu entry, in its order, with the stub's items.
        val expected = linkedMapOf(
            "promo-0" to listOf("Featured", "Northern Lights", "Summer of Foxes"),
            "continue-watching-1" to listOf("Continue watching", "Harbour Police S01E01 The Body in the Bay"),
            "channels-2" to listOf("On now"),
            "movies-3" to listOf("New movies", "The Long Harbour"),
            "series-4" to listOf("Series", "Harbour Police", "6 items"),
            "recordings-5" to listOf("My recordings", "The Lanrovia Files", "Match of the Week"),
            "programs-6" to listOf("Coming up"),
            "radio-7" to listOf("Radio", "101", "102"))
        // Tags must follow the map's insertion order, which linkedMapOf keeps.
        assertEquals(expected.keys.toList(), widgets(home).map { it.tag })
        for (widget in widgets(home)) {
            // containsAll allows other texts to be shown as well; the tag serves as the failure
            // message.
            assertTrue(widget.tag, idleUntil { texts(widget.requireView()).containsAll(expected.getValue(widget.tag!!)) })
        }
        // The programme list is a time window ("Coming up", 6 hours): some programme is listed.
        val programmes = widgets(home).first { it.tag == "programs-6" }.requireView().findViewById<RecyclerView>(R.id.hlist_popular_most_recorded)
        // What the window holds depends on the current time, so only a non-empty list is required.
        assertTrue(idleUntil { (programmes.adapter?.itemCount ?: 0) > 0 })
    }

    @Test fun aMovieTileOpensItsDetails() {
        val home = startSignedIn() as HomeActivity
        val movies = widgets(home).first { it.tag == "movies-3" }.requireView().findViewById<RecyclerView>(R.id.hlist_vod)
        assertTrue(idleUntil { movies.childCount > 0 })
        movies.getChildAt(0).performClick()
        val details = started(MovieDetailActivity::class.java)!!
        // The first child of the movies list must link to vd-2 through media_item_link.
        assertEquals(server.apiUrl() + "/media-vods/vd-2", details.getStringExtra("media_item_link"))
    }
}
