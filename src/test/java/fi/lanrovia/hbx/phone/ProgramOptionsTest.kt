/*
 * Checks programmes whose recording state differs in the stub data. For each, the details screen
 * must show the matching record button text and indicator, and the record sheet must preselect the
 * matching choice. A second test checks that a save the server refuses keeps the sheet open with
 * an error. Programmes are found with next, opened with openProgramme, and their sheet opened with
 * openSheet from RecordingScreens.
 */
package fi.lanrovia.hbx.phone

import android.app.Dialog
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the programme details and record screens rest on: which buttons and record choices a programme's state gives. */
class ProgramOptionsTest : RecordingScreens() {

    /**
     * The sheet's three record choices, of which exactly one is expected to be checked.
     */
    private val choices = listOf(R.id.rb_do_not_record, R.id.rb_this_episode, R.id.rb_all_episodes)

    /**
     * Returns every checked choice rather than the first one, so the test can prove that exactly
     * one is checked.
     */
    private fun checkedChoice(sheet: Dialog) = choices.filter { sheet.findViewById<RadioButton>(it).isChecked }

    /**
     * The next future programme of the channel, filtered by title when one is given and skipping
     * notTitle; first throws if nothing matches.
     */
    private fun next(channel: String, title: String? = null, notTitle: String? = null): ProgramMedia =
        programmes(channel).first { it.mStartTime.isAfterNow && (title == null || it.title == title) && it.title != notTitle }

    @Test fun detailsAndRecordSheetFollowTheProgrammesRecordingState() {
        startSignedIn()
        // Stub data: "The Lanrovia Files" on ch-1 has a series subscription, the next "Planet
        // Oceans" on ch-6 a one-time recording.
        val cases = listOf(
            Triple(next("ch-1", notTitle = "The Lanrovia Files"), false, R.id.rb_do_not_record),
            Triple(next("ch-6", title = "Planet Oceans"), true, R.id.rb_this_episode),
            Triple(next("ch-1", title = "The Lanrovia Files"), true, R.id.rb_all_episodes))
        // Each case holds the programme, whether it is already scheduled, and the choice the sheet
        // should preselect.
        for ((program, scheduled, choice) in cases) {
            val details = openProgramme(program)
            // The failure message carries the screen's texts, so a missing button can be traced.
            val ready = runUntil { shown(details, R.id.button_recording_schedule) && shown(details, R.id.button_watch) }
            assertTrue("${program.title} at ${program.mStartTime}: ${screenTexts(details)}", ready)
            assertEquals(program.title, scheduled, shown(details, R.id.recording_indicator))
            assertEquals(app.getString(if (scheduled) R.string.recording_scheduled else R.string.recording_schedule),
                details.findViewById<TextView>(R.id.button_recording_schedule).text.toString())
            assertFalse(shown(details, R.id.button_recording_remove))
            assertFalse(shown(details, R.id.button_add_channel))

            val sheet = openSheet(details, R.id.button_recording_schedule)
            // The sheet sets its choice after loading, so the test waits until one is checked.
            assertTrue(runUntil { checkedChoice(sheet).isNotEmpty() })
            assertEquals(program.title, listOf(choice), checkedChoice(sheet))
            assertEquals("Record to Network recorder", sheet.findViewById<TextView>(R.id.schedule_to_target).text.toString())
            // Cancelling the sheet and finishing the screen lets the next case start from a fresh
            // details screen.
            sheet.findViewById<View>(R.id.bt_cancel).performClick()
            details.finish()
        }
    }

    @Test fun aRefusedChangeKeepsTheSheetOpenWithTheRowsError() {
        startSignedIn()
        val program = next("ch-1", title = "The Lanrovia Files")
        val details = openProgramme(program)
        runUntil { shown(details, R.id.button_recording_schedule) }
        val sheet = openSheet(details, R.id.button_recording_schedule)
        // Meanwhile the series is stopped elsewhere, so the sheet's delete finds nothing (404).
        runBlocking { HalAPI.deleteRecordAsync(app, program.getContinuousSubscriptionList().single().resourceLink!!).await() }

        sheet.findViewById<View>(R.id.rb_do_not_record).performClick()
        sheet.findViewById<View>(R.id.bt_save).performClick()
        val error = sheet.findViewById<TextView>(R.id.recording_option_error)
        assertTrue(runUntil { error.isShown })
        assertTrue(error.text.isNotBlank())
        assertTrue(sheet.isShowing)
        // Two deletes of the same subscription are expected: the test's own, and the sheet's,
        // which the server refuses.
        assertEquals(2, server.requestLog().count { it == "DELETE /api/subscriptions/sb-1" })
    }
}
