/*
 * Checks the JSON that MediaQueryFilter produces by parsing its toString output with Jackson and
 * reading single fields from the tree. It also checks how SearchTerm and OrderTerm turn text into
 * terms. The last two tests build a filter from a HAL representation read with HalBuilder: one
 * from a category whose query is null, and one from a screen's options that carries a query link.
 */
package fi.lanrovia.hbx.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.StringReader

/** The query JSON the app posts to the media query endpoint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QueryFilterTest {
    /**
     * Each test reads fields from a parsed tree instead of comparing whole strings, so key order
     * and spacing in toString do not matter.
     */
    private fun json(f: MediaQueryFilter) = ObjectMapper().readTree(f.toString())

    @Test fun termsParametersAndProfilesFormTheQueryBody() {
        val f = MediaQueryFilter()
            .addProfile(MediaProfileTerm.PROGRAM).addProfile(MediaProfileTerm.RECORDING)
            .addTerm(GroupingTerm.TITLE, Logic.SHOULD)
            .addTerm(OngoingLimitTerm.of(2, 0))
            .setLimit(300).setPage(2).setView(MediaQueryFilter.MediaView.PARTIAL)
        val j = json(f)
        // The profiles come first as one term, ahead of the terms added after them, so positions 0
        // to 2 hold profile, grouping and ongoing-limit.
        val terms = j["query"]["terms"]
        assertEquals("profile", terms[0]["type"].asText())
        assertEquals("pr rc", terms[0]["term"].asText())
        assertEquals("group", terms[1]["type"].asText())
        assertEquals("should", terms[1]["logic"].asText())
        assertEquals("ongoing-limit", terms[2]["type"].asText())
        assertEquals("2 0", terms[2]["term"].asText())
        // asText gives "300" for a JSON number and for a string alike, so these checks pass with
        // either encoding.
        assertEquals("300", j["limit"].asText())
        assertEquals("2", j["page"].asText())
        assertEquals("partial", j["view"].asText())

        // setProfile replaces both profiles added earlier, so the first term then holds only "vd".
        f.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
        assertEquals("vd", json(f)["query"]["terms"][0]["term"].asText())
    }

    @Test fun searchWordsBecomePrefixesAndOrderFallsBackToTheServers() {
        // Each word gets one trailing star, and a word that already ends in a star keeps a single
        // one: "foo ba*" gives "foo* ba*".
        assertEquals("foo* ba*", SearchTerm.of("foo ba*").term)
        // A known name returns the shared constant (assertSame). Any other name becomes a new term
        // that keeps the text as given.
        assertSame(OrderTerm.LATEST, OrderTerm.of("LATEST"))
        assertEquals("title", OrderTerm.of("title").term)
        // Whatever OrderTerm.of(null) returns, adding it must add no term, so a missing order
        // sends no order term.
        val f = MediaQueryFilter().addTerm(OrderTerm.of(null))
        assertEquals(0, f.terms.size)
    }

    @Test fun filterFromAResourceWithoutAQueryTakesParameters() {
        // The category has "query": null, so the filter starts with no terms and only the limit
        // set afterwards reaches the body.
        val rr = JsonRepresentationFactory().readRepresentation("application/hal+json",
            StringReader("""{"_links":{"self":{"href":"http://h/api/media-categories/ct-1"}},"name":"Movies","query":null}"""))
        val j = json(MediaQueryFilter(rr).setLimit(50))
        assertEquals(0, j["query"]["terms"].size())
        assertEquals("50", j["limit"].asText())
    }

    @Test fun filterFromTheOptionsOfAScreenTakesTheQueryLink() {
        val rr = JsonRepresentationFactory().readRepresentation("application/hal+json",
            StringReader("""{"_links":{"self":{"href":"http://h/api/media"},"xrtv:query":{"href":"http://h/api/media/query"}},"options":[]}"""))
        val app = RuntimeEnvironment.getApplication()
        // Only queryLink is read, and it must come from the "xrtv:query" link rather than from the
        // self link.
        val f = MediaQueryFilter(AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(app), rr)
        assertEquals("http://h/api/media/query", f.queryLink!!.href)
    }
}
