/*
 * Opens the series screen from the drawer, taps a series to list its episodes, then follows one
 * episode to its details page, checking the query sent and the texts at each step.
 */
package fi.lanrovia.hbx.phone

import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The series grid opens a series' episodes, and an episode its details. */
class SeriesTest : VodScreens() {

    @Test fun seriesGridOpensTheEpisodesAndAnEpisodeItsDetails() {
        val series = openFromDrawer("Sarjat", SeriesActivity::class.java).get()
        waitForText(series, "Harbour Police")
        // A query entry must hold both profile=vd and group=series.
        assertTrue(queries().any { it.containsAll(listOf("profile=vd", "group=series")) })
        tapText(series, "Harbour Police")
        waitForText(series, "Harbour Police S01E02 Low Tide")
        // After the tap the screen narrows to the chosen series' episodes, so other series' titles
        // are gone.
        assertFalse(screenTexts(series).contains("Robot Pals"))

        tapText(series, "Harbour Police S02E01 Return")
        val details = followStarted(series)!!.get()
        assertTrue(details is MovieDetailActivity)
        waitForText(details, "Harbour Police S02E01 Return")
        assertTrue(screenTexts(details).containsAll(listOf("Watch", "Nordic Films")))
    }
}
