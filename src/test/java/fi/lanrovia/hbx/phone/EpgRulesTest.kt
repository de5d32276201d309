/*
 * Checks ProgramContainer's now/next selection and MediaQueryFilter's day windows without any
 * screen. programme builds a ProgramMedia from HAL JSON through HalObjectInstantiator, with start
 * and end as epoch milliseconds offset from one fixed moment. channel commits pages in bulk as the
 * cache does. The tests assert ordering across pages given out of order, the choice of current and
 * next programme, and the midnight-to-midnight bounds of START_INTERVAL.
 */
package fi.lanrovia.hbx.phone

import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/** The rules the guide, on-now and catch-up screens rest on: now/next selection and day windows. */
@RunWith(RobolectricTestRunner::class)
class EpgRulesTest {
    /**
     * Stops the global Koin context after each test so none carries into the next.
     */
    @After fun tearDown() = stopKoin()

    /**
     * The single moment all programme offsets in a test are measured from.
     */
    private val now = DateTime.now()

    /** A programme of channel 1 from [fromMin] to [toMin] minutes from now, as the server sends it. */
    private fun programme(id: Int, fromMin: Int, toMin: Int): ProgramMedia {
        val json = """{"_links":{"self":{"href":"http://stub/api/media-programs/pr-$id@ch-1","profile":"http://api.hbx.fi/a/xrtv/profiles/media/program/"},
            "xrtv:media-channel":{"href":"http://stub/api/media-channels/ch-1"}},"name":"P$id","title":"P$id",
            "data":{"start":${now.plusMinutes(fromMin).millis},"end":${now.plusMinutes(toMin).millis},
            "description":{"value":""},"actors":{"value":""},"director":{"value":""}}}"""
        return HalObjectInstantiator.getObjectFromReadableRepresentation(JsonRepresentationFactory().readRepresentation("application/hal+json", StringReader(json)))
    }

    /** A channel's programmes as the EPG cache commits them, one page after another. */
    private fun channel(vararg pages: List<ProgramMedia>) = ProgramContainer("ch-1").apply {
        pages.forEach { page -> page.forEach { addContent(it) }; commitBulkAdditions() }
    }

    @Test fun onNowIsTheProgrammeCoveringThisMomentAndNextFollowsItInStartOrder() {
        val (past, current, soon, later) = listOf(programme(1, -90, -30), programme(2, -30, 30), programme(3, 30, 60), programme(4, 60, 120))
        // The later page is committed first, yet programsList below comes out in start order.
        val c = channel(listOf(soon, later), listOf(past, current))
        assertEquals(listOf(past, current, soon, later), c.programsList)
        assertEquals(current, c.currentProgram)
        // Asking for two from now gives the current programme and the one after it; past ones are
        // skipped.
        assertEquals(listOf(current, soon), c.getCurrentPrograms(2))
        assertEquals(soon, c.nextProgram)
    }

    @Test fun betweenProgrammesNothingIsOnNowAndNextIsTheComingOne() {
        val c = channel(listOf(programme(1, -90, -30), programme(3, 30, 60)))
        assertNull(c.currentProgram)
        // With nothing on now, the list is empty rather than starting at the next programme.
        assertEquals(emptyList<ProgramMedia>(), c.getCurrentPrograms(3))
        assertEquals("P3", c.nextProgram!!.name)
    }

    @Test fun aDayWindowRunsFromLocalMidnightToTheNextWhateverTheTimeAsked() {
        fun window(filter: MediaQueryFilter) = filter.getTerm(MediaQueryFilter.START_INTERVAL).split(" ").map { it.toLong() }
        val lateEvening = DateTime(2026, 3, 28, 23, 59)
        // Even at 23:59 the window runs from the 28th's midnight to the 29th's, given as epoch
        // millis separated by a space.
        assertEquals(listOf(DateTime(2026, 3, 28, 0, 0).millis, DateTime(2026, 3, 29, 0, 0).millis), window(MediaQueryFilter().apply { setDayFilter(lateEvening) }))
        val today = DateTime().withTimeAtStartOfDay()
        assertEquals(listOf(today.millis, today.plusDays(1).millis), window(MediaQueryFilter().apply { setTodayFilter() }))
        // The two-week window starts today and covers the fourteen days after it.
        assertEquals(listOf(today.millis, today.plusDays(15).millis), window(MediaQueryFilter().apply { setTwoWeekFilter() }))
    }
}
