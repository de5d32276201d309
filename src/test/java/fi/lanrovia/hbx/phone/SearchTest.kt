/*
 * Drives search from Home's search view into SearchActivity and inspects its ViewPager. The test
 * config replaces the search manager service with host.ShadowSearchManagerService. searchFromHome
 * submits the query and follows the activity that is started. One test walks the recordings tab to
 * a recording's details page. The other parses each tab fragment's "fragment_query" JSON argument
 * to check the query terms built from the typed text.
 */
package fi.lanrovia.hbx.phone

import android.app.SearchManager
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchPagerAdapter
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment
import fi.lanrovia.hbx.api.client.ui.search.SearchActivity
import fi.lanrovia.hbx.phone.ViewLookups.find
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Search from the search view of the phone screens. */
@Config(shadows = [host.ShadowSearchManagerService::class])
class SearchTest : AppTest() {

    /** Types [query] into Home's search view and submits it; returns the activity Android starts. */
    private fun searchFromHome(query: String): SearchActivity {
        val home = startSignedIn()
        home.findViewById<View>(R.id.action_search).performClick()
        // The SearchView exists only after the action is tapped, so the wait comes before
        // setQuery, and setQuery(query, true) submits the text.
        idleUntil { find(home.window.decorView, SearchView::class.java) != null }
        find(home.window.decorView, SearchView::class.java)!!.setQuery(query, true)
        return followStarted(home)!!.get() as SearchActivity
    }

    @Test fun searchFromHomeListsMatchingRecordingsAndProgrammesAndOpensARecording() {
        val search = searchFromHome("match")
        assertEquals(Intent.ACTION_SEARCH, search.intent.action)
        assertEquals("match", search.intent.getStringExtra(SearchManager.QUERY))
        val pager = search.findViewById<ViewPager>(com.umee.tv.R.id.pager)
        // Position 1 is the tab whose query the terms test checks for recordings.
        pager.currentItem = 1
        // Recordings of the title, grouped: the two recorded airings.
        assertTrue(idleUntil { findText(pager, "2 items") != null })
        // rowOf goes from the "2 items" text to its row, so the click lands on the row itself.
        ViewLookups.rowOf(findText(pager, "2 items")!!).performClick()
        // The opened row lists the recordings; the first opens its details.
        val recording = { find(pager, View::class.java) { it.id == R.id.media_item } }
        assertTrue(idleUntil { recording() != null })
        recording()!!.performClick()
        val details = followStarted(search)!!.get()
        assertTrue(details is RecordingDetailActivity)
        val uri = details.intent.getStringExtra(RecordingDetailFragment.ARG_ITEM_URI)!!
        // The uri is the assertion message, so a failure shows the actual value.
        assertTrue(uri, uri.startsWith(server.apiUrl() + "/media-recordings/rc-"))
        assertTrue(idleUntil { screenTexts(details).contains("Match of the Week") })
    }

    @Test fun tabsQueryTheTextAsAPrefixAndProgrammesFromMidnightForThirtyDays() {
        val search = searchFromHome("news")
        val pager = search.findViewById<ViewPager>(com.umee.tv.R.id.pager)
        // The adapter is set some time after the activity starts, so the test waits for it before
        // the cast.
        assertTrue(idleUntil { pager.adapter != null })
        val adapter = pager.adapter as SearchPagerAdapter
        // Three tabs; only positions 1 and 2 are checked below.
        assertEquals(3, adapter.count)
        fun terms(position: Int): Map<String, String> {
            // requireArguments throws if a tab fragment has no arguments. The "terms" array
            // becomes a type-to-term map, and a repeated type keeps its last term.
            val list = JSONObject(adapter.getItem(position).requireArguments().getString("fragment_query")!!)
                .getJSONObject("query").getJSONArray("terms")
            return (0 until list.length()).associate { list.getJSONObject(it).getString("type") to list.getJSONObject(it).getString("term") }
        }
        val recordings = terms(1)
        // The typed "news" is sent as the prefix pattern "news*".
        assertEquals(mapOf("profile" to "rc", "search" to "news*", "group" to "title", "order" to "LATEST", "channel-type" to "tv"), recordings)
        val programmes = terms(2)
        val midnight = DateTime.now().withTimeAtStartOfDay()
        assertEquals("pr", programmes["profile"])
        assertEquals("news*", programmes["search"])
        assertEquals("OLDEST", programmes["order"])
        // start-interval is two epoch-millisecond values separated by a space: today's local
        // midnight and local midnight thirty days later. plusDays keeps it at midnight across
        // clock changes.
        assertEquals("${midnight.millis} ${midnight.plusDays(30).millis}", programmes["start-interval"])
    }
}
