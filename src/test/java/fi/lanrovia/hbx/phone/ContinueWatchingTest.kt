package fi.lanrovia.hbx.phone

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.widgets.ContinueWatchingListComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 7: the home's continue-watching row lists the unfinished sessions; play resumes one. */
class ContinueWatchingTest : VodScreens() {

    private fun component(home: FragmentActivity): View? {
        fun walk(l: List<Fragment>): ContinueWatchingListComponent? =
            l.firstNotNullOfOrNull { it as? ContinueWatchingListComponent ?: walk(it.childFragmentManager.fragments) }
        return walk(home.supportFragmentManager.fragments)?.view
    }

    @Test fun unfinishedSessionsAreListedAndPlayResumesWhereLeft() {
        val home = startSignedIn() as FragmentActivity
        assertTrue(idleUntil { component(home)?.let { findText(it, "Northern Lights") } != null })
        val row = component(home)!!
        assertTrue(findText(row, "Harbour Police S01E01 The Body in the Bay") != null)
        assertTrue(server.requestLog().contains("GET /api/sessions/ongoing"))

        var item: View = findText(row, "Northern Lights")!!
        while (item.findViewById<View>(R.id.image_button_play) == null) item = item.parent as View
        shadowOf(home).clearNextStartedActivities()
        item.findViewById<View>(R.id.image_button_play).performClick()

        var started: android.content.Intent? = null
        assertTrue(idleUntil { started = shadowOf(home).nextStartedActivity; started != null })
        assertEquals(VideoActivity::class.java.name, started!!.component!!.className)
        assertTrue(started!!.getStringExtra("stream_uri")!!.contains("/streams/vd-1/"))
        assertEquals("PT30M34S", started!!.getBundleExtra("session_constraint_bundle")!!.getString("position"))
        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/session"))
    }
}
