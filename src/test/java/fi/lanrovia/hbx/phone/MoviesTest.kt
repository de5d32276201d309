/*
 * Checks the movie grid opened from the drawer, its category, provider and purchased filters, its
 * search, and the movie details pager. Each test reads the parameter lists the server received
 * through queries and the texts on screen. A filter tap must both change the query and swap the
 * titles shown. Menu settings given at launch replace the default LATEST order in the starting
 * query.
 */
package fi.lanrovia.hbx.phone

import android.app.SearchManager
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.hal.data.adapters.ProviderFilterRVAdapter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The movie grid with its filters and search, and the swipeable movie details. */
class MoviesTest : VodScreens() {

    /**
     * Waits for a known title so every test starts from a filled grid; the drawer label is in the
     * demo profile's Finnish.
     */
    private fun movies() = openFromDrawer("Elokuvat", MovieActivity::class.java).also { waitForText(it.get(), "The Long Harbour") }

    @Test fun moviesMenuShowsTheGridFromTheMediaQuery() {
        val m = movies().get()
        // Each logged query is a list of parameters compared whole, so their order and count must
        // match.
        assertTrue(queries().contains(listOf("profile=vd", "order=LATEST", "group=series")))
        val texts = screenTexts(m)
        assertTrue(texts.containsAll(listOf("Northern Lights", "Iron Coast", "Harbour Police", "Kids", "Drama")))
        // Holds because, per the message, a PIN-locked title never appears in the grid.
        assertFalse("PIN-locked titles stay hidden", texts.contains("Midnight Velvet"))
    }

    @Test fun categoryThenProviderNarrowTheGrid() {
        val m = movies().get()
        tapText(m, "Kids")
        // Both halves are needed: a title outside the category must go and one inside must appear,
        // so a grid still showing the old page fails.
        assertTrue(idleUntil { findText(m.window.decorView, "Northern Lights") == null && findText(m.window.decorView, "Tiny Robots") != null })
        assertTrue(queries().any { it.contains("category=ct-4/must") })
        assertTrue(screenTexts(m).containsAll(listOf("Summer of Foxes", "Robot Pals")))

        val providers = m.findViewById<RecyclerView>(R.id.hlv_media_providers)
        // The provider is found by its datalistTerm and not by its position in the adapter.
        val kidsClub = (0 until providers.adapter!!.itemCount).first { (providers.adapter as ProviderFilterRVAdapter).getItem(it).datalistTerm == "pv-2" }
        providers.findViewHolderForAdapterPosition(kidsClub)!!.itemView.performClick()
        // The provider filter is added to the category: both must be in one query.
        assertTrue(idleUntil { queries().any { it.containsAll(listOf("category=ct-4/must", "provider=pv-2/must")) } })
    }

    @Test fun menuSettingsBecomeTheStartingFilterAndPurchasedAsksForRentedTitlesOnly() {
        val m = openWithMenuSettings(MovieActivity::class.java, "selectedCategories" to "4,6", "order" to "POPULARITY").get()
        waitForText(m, "Summer of Foxes")
        // Categories 4 and 6 become a single should term, ct-4 ct-6, so a title in either one
        // matches, and the menu's order replaces LATEST.
        assertTrue(queries().contains(listOf("profile=vd", "category=ct-4 ct-6/should", "order=POPULARITY", "group=series")))
        assertFalse(screenTexts(m).contains("Northern Lights"))

        tapText(m, "Purchased")
        assertTrue(idleUntil { findText(m.window.decorView, "No items found") != null })
        // Purchased adds access=vod/should, and the grid is then empty for this user.
        assertTrue(queries().any { it.contains("access=vod/should") })
    }

    @Test fun searchInsideTheGridQueriesTheGridsOwnQuery() {
        val movies = movies()
        // Android hands a search made on this screen back to it as a SEARCH intent.
        movies.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "robot"))
        val m = movies.get()
        assertTrue(idleUntil { findText(m.window.decorView, "Northern Lights") == null && findText(m.window.decorView, "Tiny Robots") != null })
        // The search term gets a trailing * and follows the grid's own parameters in the same
        // query.
        assertTrue(queries().contains(listOf("profile=vd", "order=LATEST", "group=series", "search=robot*/must")))
        assertTrue(screenTexts(m).contains("Robot Pals"))
    }

    @Test fun aTitleOpensItsDetailsWithPriceSimilarTitlesAndSwipesToTheNext() {
        val m = movies().get()
        tapText(m, "The Long Harbour")
        val details = followStarted(m)!!.get() as MovieDetailActivity
        waitForText(details, "Price: 3.99 €")
        assertTrue(idleUntil { screenTexts(details).containsAll(listOf("The Long Harbour", "Rental time 2 days", "Similar", "Northern Lights")) })
        // A grid title outside the similar list is not on screen until the pager moves.
        assertFalse(screenTexts(details).contains("Iron Coast"))

        // The pages are the grid's page: swiping twice reaches the third title of the grid.
        details.findViewById<ViewPager>(com.umee.tv.R.id.pager).currentItem = 2
        assertTrue(idleUntil { findText(details.window.decorView, "Iron Coast") != null })
    }
}
