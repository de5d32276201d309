/*
 * Drives the recordings and subscriptions screens against the stub server and checks both the
 * views and the server's request log. Each test opens a menu screen and waits on its list with
 * runUntil. It then taps into a recording's page through tapFirstOfGroup or openRecording and acts
 * there. The group helpers only walk the RecyclerView's attached children, so they see rows that
 * are already laid out. The remove test and the vanished-recording test both end with the page
 * finishing with DataAccessActivity.RESULT_DELETED, and the list screen acts on that result.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime

/** My recordings, a recording's page, play, remove, stop a series, subscriptions. */
class RecordingsTest : RecordingScreens() {

    /**
     * Maps child indexes to the RecyclerView's attached views, so rows that are not laid out are
     * not in the result.
     */
    private fun groups(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * first throws NoSuchElementException when no attached group carries exactly this title, which
     * is why callers wait for the list before calling it.
     */
    private fun groupTitled(list: RecyclerView, title: String) =
        groups(list).first { it.findViewById<TextView>(R.id.program_poster_title).text.toString() == title }

    /** Expands the title's group on the recordings screen and taps its first recording. */
    private fun tapFirstOfGroup(recordings: Activity, title: String): Activity {
        val list = recordings.findViewById<RecyclerView>(R.id.gridView)
        // The groups must be bound before they are searched by title; with one child or none,
        // groupTitled could fail early.
        runUntil { list.childCount > 1 }
        groupTitled(list, title).performClick()
        // A local function, so each call re-reads the current views: it takes the first group
        // whose nested recordings_list is shown and already holds items.
        fun expanded() = groups(list).map { it.findViewById<RecyclerView>(R.id.recordings_list) }.firstOrNull { it.isShown && it.childCount > 0 }
        runUntil { expanded() != null }
        forgetStarted()
        expanded()!!.getChildAt(0).performClick()
        // The !! fails the test right here if the tap started no activity.
        return followStarted(recordings)!!.get()
    }

    private fun openRecording(recordings: Activity, title: String): FragmentActivity {
        // The cast runs before the check, so a non-fragment activity fails with a
        // ClassCastException and any other wrong type fails the assertion.
        val details = tapFirstOfGroup(recordings, title) as FragmentActivity
        assertTrue(details is RecordingDetailActivity)
        // Waits for both the title and the watch button, so callers can tap the page's buttons
        // straight away.
        runUntil { details.findViewById<TextView>(R.id.media_title).text.toString() == title && shown(details, R.id.button_recording_watch) }
        return details
    }

    @Test fun recordingsMenuListsTheRecordingsGroupedByTitle() {
        val recordings = openFromMenu(MainMenuType.MENU_RECORDINGS)
        val list = recordings.findViewById<RecyclerView>(R.id.gridView)
        // assertTrue on runUntil's result fails the test if the list never gets past one row.
        assertTrue(runUntil { list.childCount > 1 })
        val match = groupTitled(list, "Match of the Week")
        // The grouped title holds two recordings, so its length field shows a count rather than a
        // duration.
        assertEquals("2 items", match.findViewById<TextView>(R.id.program_poster_length).text.toString())
        assertEquals("Nordic Sport", match.findViewById<TextView>(R.id.program_aired_on_channel).text.toString())
        assertTrue(groups(list).any { it.findViewById<TextView>(R.id.program_poster_title).text.toString() == "The Lanrovia Files" })
    }

    @Test fun recordingPageShowsTheRecordingAndPlayStartsItsStream() {
        val details = openRecording(openFromMenu(MainMenuType.MENU_RECORDINGS), "Match of the Week")
        assertTrue(screenTexts(details).containsAll(listOf("Football highlights and a full match.", "Commentary team")))

        tap(details, R.id.button_recording_watch)
        // Group 1 captures the recording id (rc- and digits), so the same pattern both waits for
        // the request and later reads the id.
        val session = Regex("GET /api/media-recordings/(rc-\\d+)/session")
        assertTrue(runUntil { server.requestLog().any { it.matches(session) } })
        val player = followStarted(details)!!.get()
        assertTrue(player is VideoActivity)
        // The stream of the recording whose session was opened.
        val recording = session.matchEntire(server.requestLog().last { it.matches(session) })!!.groupValues[1]
        assertEquals(server.baseUrl() + "/streams/$recording/index.m3u8", player.intent.getStringExtra("stream_uri"))
    }

    @Test fun removeDeletesTheRecordingAndTheListNoLongerHasIt() {
        val recordings = openFromMenu(MainMenuType.MENU_RECORDINGS)
        val details = openRecording(recordings, "Match of the Week")
        // A one-time recording can be removed; it is not part of a series, so there is no record choice.
        assertTrue(shown(details, R.id.button_recording_remove))
        assertFalse(shown(details, R.id.button_recording_schedule))
        val sheet = openSheet(details, R.id.button_recording_remove)
        assertEquals("Remove from Network recorder", sheet.findViewById<TextView>(R.id.remove_from_target).text.toString())
        // bt_save confirms the removal chosen on the sheet.
        sheet.findViewById<View>(R.id.bt_save).performClick()
        assertTrue(runUntil { details.isFinishing })
        // Removing a recording is sent as a DELETE on a subscription (sb- and digits), not on the
        // recording path.
        assertTrue(server.requestLog().any { it.matches(Regex("DELETE /api/subscriptions/sb-\\d+")) })
        assertEquals(DataAccessActivity.RESULT_DELETED, shadowOf(details).resultCode)

        // Android hands the result back to the list, which reloads: the title's group of two is now
        // its one remaining recording.
        shadowOf(recordings).receiveResult(Intent(app, RecordingDetailActivity::class.java), shadowOf(details).resultCode, null)
        val list = recordings.findViewById<RecyclerView>(R.id.gridView)
        // With one recording left, the group's length field shows that recording's duration
        // instead of an item count.
        assertTrue(runUntil { groups(list).any { it.findViewById<TextView>(R.id.program_poster_title).text.toString() == "Match of the Week"
            && it.findViewById<TextView>(R.id.program_poster_length).text.toString() == "2 hours 0 minutes" } })
    }

    @Test fun stoppingTheSeriesFromARecordingDeletesTheScheduleSubscription() {
        val details = openRecording(openFromMenu(MainMenuType.MENU_RECORDINGS), "The Lanrovia Files")
        // A recording of a series is not removed on its own; its series can be stopped.
        assertFalse(shown(details, R.id.button_recording_remove))
        assertTrue(shown(details, R.id.button_recording_schedule))
        val sheet = openSheet(details, R.id.button_recording_schedule)
        // Picking the do-not-record option and saving is what stops the series.
        sheet.findViewById<View>(R.id.rb_do_not_record).performClick()
        sheet.findViewById<View>(R.id.bt_save).performClick()
        assertTrue(runUntil { !sheet.isShowing })
        // Expects the exact subscription sb-1, unlike the pattern match in the remove test.
        assertTrue(server.requestLog().contains("DELETE /api/subscriptions/sb-1"))
    }

    @Test fun aRecordingGoneFromTheServerClosesItsPageWithDeleted() {
        val recordings = openFromMenu(MainMenuType.MENU_RECORDINGS)
        runUntil { recordings.findViewById<RecyclerView>(R.id.gridView).childCount > 1 }
        // Meanwhile every one-time recording is removed elsewhere.
        val favorites = query(MediaQueryFilter().setProfile(MediaProfileTerm.RECORDING).addTerm(RecordSubscriptionTerm.FAVORITE)
            .addTerm(IntervalTerm.of(0, DateTime.now().millis))).flatMap { it.favoriteSubscriptions }
        // runBlocking waits for every delete to finish before the tap, so the page opens on a
        // recording the server no longer has. resourceLink!! throws if a subscription has no link.
        runBlocking { favorites.forEach { HalAPI.deleteRecordAsync(app, it.resourceLink!!).await() } }

        // The list still shows what it loaded before the deletions, so the group can be tapped.
        val details = tapFirstOfGroup(recordings, "Match of the Week")
        assertTrue(runUntil { details.isFinishing })
        assertEquals(DataAccessActivity.RESULT_DELETED, shadowOf(details).resultCode)
        assertEquals(app.getString(R.string.general_recording_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test fun subscriptionsMenuListsOnlyTheScheduleSubscriptions() {
        val subscriptions = openFromMenu(MainMenuType.SUBSCRIPTIONS)
        val list = subscriptions.findViewById<RecyclerView>(R.id.subscription_list)
        assertTrue(runUntil { list.childCount > 0 })
        // Reads android.R.id.text1 of each row; a single expected title means the one-time
        // recordings' subscriptions must not be listed.
        assertEquals(listOf("The Lanrovia Files"), groups(list).map { it.findViewById<TextView>(android.R.id.text1).text.toString() })
    }
}
