/*
 * Opens TV detail screens from a home tile or from a bucket's grid, presses their buttons, and
 * checks the server's request log, the latest toast and the texts on screen. movie and fromBucket
 * both call startTv first, then return the DetailsActivity the tap opened. The rental test runs
 * the same steps twice, before and after the server marks the purchase paid.
 */
package fi.lanrovia.hbx.tv

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.client.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Details of a movie, programme and recording on TV: play, rent, record, series-record, remove. */
class TvDetailsTest : TvTest() {

    /**
     * Looks the title up among home tiles only, so the movie must sit on a home row.
     */
    private fun movie(title: String): DetailsActivity {
        startTv()
        pressHomeTile { it is VodMedia && it.title == title }
        return opened<DetailsActivity>()
    }

    /** Opens the bucket [title] of the home row [row], then the first grid item that [pick] accepts. */
    private fun fromBucket(row: String, title: String, pick: (Any?) -> Boolean): DetailsActivity {
        startTv()
        // The bucket is matched by its name and also by the header of the row that holds it, since
        // the same name, Match of the Week, appears under both Ohjelmat and Tallenteet.
        pressHomeTile { it is MediaBucket<*> && it.name == title && rows().first { r -> items(r).contains(it) }.headerItem.name == row }
        val grid = opened<GridActivity>()
        // Waits until the grid holds a match, so indexOfFirst below finds one.
        runUntil { gridItems(grid).any(pick) }
        // Only the first grid on the screen is searched.
        pressGridItem(grid, grids(grid).first(), gridItems(grid).indexOfFirst(pick))
        return opened<DetailsActivity>(grid)
    }

    @Test fun rentingAsksForThePinAndPlaysOnlyOnceTheServerTakesThePayment() {
        val details = movie("The Long Harbour")
        pressOn(details, "Rent (2 days)")
        enterPin("1234")
        // The server refuses the unpaid purchase (403); the app shows its message.
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == "Payment required: Rental 48 h (3.99 €) for The Long Harbour has not been paid" })
        // The refused purchase must still carry a PIN assertion in its body, which shows the
        // entered PIN went into the request.
        assertTrue(server.lastBody("/api/media-vods/vd-2/purchase")!!.contains("\"assertion\""))
        // No Play button appears after the refusal.
        assertFalse(screenTexts(details).contains("Play"))

        // From here the server answers this title's purchase as paid, so the same steps that
        // failed above now succeed.
        server.markPurchasePaid("vd-2")
        pressOn(details, "Rent (2 days)")
        enterPin("1234")
        assertTrue(runUntil { screenTexts(details).contains("Play") })
        pressOn(details, "Play")
        startedPlayer(details)
    }

    @Test fun aMoviesBackgroundIsItsPoster() {
        startTv()
        // Clearing the log first means that only requests made while opening this movie are
        // counted.
        server.clearRequestLog()
        pressHomeTile { it is VodMedia && it.title == "The Long Harbour" }
        opened<DetailsActivity>()
        assertTrue(runUntil { server.requestLog().contains("GET /img/poster/vd-2.png") })
        // The backdrop image is never requested, so the poster alone serves as the background.
        assertFalse(server.requestLog().contains("GET /img/backdrop/vd-2.png"))
    }

    @Test fun recordingAndSeriesRecordingAComingProgrammePostTheForms() {
        // The pick takes a programme that has not started yet from the Ohjelmat bucket, since only
        // such a programme can be recorded.
        val details = fromBucket("Ohjelmat", "Match of the Week") { it is ProgramMedia && it.mStartTime.isAfterNow }
        pressOn(details, "Record")
        // pr-\d+@ch-3 accepts any programme of channel 3, because which programme the pick finds
        // is not fixed.
        assertTrue(runUntil { server.requestLog().any { it.matches(Regex("POST /api/media-programs/pr-\\d+@ch-3/record")) } })
        assertTrue(runUntil { screenTexts(details).contains("Remove") })
        // The series button is found through its string resource rather than by literal text.
        pressOn(details, details.getString(R.string.recording_always_save))
        assertTrue(runUntil { server.requestLog().any { it.matches(Regex("POST /api/media-programs/pr-\\d+@ch-3/subscribe")) } })
    }

    @Test fun aRecordingPlaysAndIsRemoved() {
        // Taken from the Tallenteet bucket, so the item opens as a recording.
        val details = fromBucket("Tallenteet", "Match of the Week") { it is ProgramMedia }
        pressOn(details, "Play")
        startedPlayer(details)
        // Checked without polling right after the player started, so the session POST must already
        // have been sent by then.
        assertTrue(server.requestLog().any { it.matches(Regex("POST /api/media-recordings/rc-\\d+/session")) })
        pressOn(details, "Remove")
        // Removal goes through a DELETE under /api/subscriptions/, not through the recording's own
        // path.
        assertTrue(runUntil { server.requestLog().any { it.startsWith("DELETE /api/subscriptions/") } })
    }
}
