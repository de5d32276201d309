/*
 * Exercises the home screen's continue-watching row. It must list the unfinished sessions from the
 * ongoing-sessions endpoint, and its play button must start the video screen at the saved
 * position. After another title is watched, a pull at the top of home must add that title to the
 * row. component finds the row by searching nested fragments, and drag replays a finger swipe as
 * touch events on the activity.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.client.ui.widgets.ContinueWatchingListComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView
import java.time.Duration

/** The home's continue-watching row lists the unfinished sessions; play resumes one. */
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
        // Climbs from the title's text view to the item that holds the play button. If no ancestor
        // has it, the cast of a non-View parent throws.
        while (item.findViewById<View>(R.id.image_button_play) == null) item = item.parent as View
        // Clears earlier starts so the next started activity seen is the one this click caused.
        shadowOf(home).clearNextStartedActivities()
        item.findViewById<View>(R.id.image_button_play).performClick()

        var started: android.content.Intent? = null
        assertTrue(idleUntil { started = shadowOf(home).nextStartedActivity; started != null })
        assertEquals(VideoActivity::class.java.name, started!!.component!!.className)
        assertTrue(started!!.getStringExtra("stream_uri")!!.contains("/streams/vd-1/"))
        // The saved position travels as an ISO-8601 duration string, here 30 minutes 34 seconds.
        assertEquals("PT30M34S", started!!.getBundleExtra("session_constraint_bundle")!!.getString("position"))
        assertTrue(server.requestLog().contains("POST /api/media-vods/vd-1/session"))
    }

    /** A finger drags Home's screen from [fromY] to [toY]. */
    private fun drag(home: Activity, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, fromY, 0))
        // Ten moves at 20 ms steps, each a tenth of the way. A drag from 1500 to 700 passes 1420,
        // 1340 and so on down to 700, and the up event follows at 220 ms.
        for (i in 1..10) home.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 300f, fromY + (toY - fromY) * i / 10, 0))
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 300f, toY, 0))
        // Lets the scroll and any fling settle before the next gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun afterWatchingAPullAtTheTopOfHomeListsTheTitle() {
        // Drawn frames, as on a device: the pull's spinner reports the refresh as its animation ends on screen.
        ShadowView.setUseRealDrawTraversals(true)
        try {
            val main = launchFromLauncher().get()
            signIn(main, "demo", "demo1234")
            val home = followStarted(main)!!
            fun listed(title: String) = component(home.get() as FragmentActivity)?.let { findText(it, title) } != null
            assertTrue(idleUntil { listed("Northern Lights") })
            tapText(home.get(), "Robot Pals S01E04 Moon Trip")
            val details = follow(MovieDetailActivity::class.java)
            idleUntil { details.findViewById<View>(com.umee.tv.R.id.button_watch) != null }
            details.findViewById<View>(com.umee.tv.R.id.button_watch).performClick()
            val video = launch(VideoActivity::class.java, started(VideoActivity::class.java)!!)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            video.pause().stop().destroy()
            // Tearing the video screen down must lead to a request to an expire path, and only
            // then is the row checked.
            assertTrue(idleUntil { server.requestLog().any { it.endsWith("/expire") } })
            // Right after playback the row does not show the title yet; only the pull below brings
            // it in.
            assertFalse(listed("Robot Pals S01E04 Moon Trip"))

            // Back on Home: scrolled down and back to the top, where a pull refreshes the rows.
            drag(home.get(), 1500f, 700f)
            drag(home.get(), 700f, 1500f)
            drag(home.get(), 700f, 1500f)
            assertTrue(idleUntil { listed("Robot Pals S01E04 Moon Trip") })
        } finally {
            // Reset in finally because the draw-traversal switch is a static ShadowView setting
            // and would otherwise carry into later tests.
            ShadowView.setUseRealDrawTraversals(false)
        }
    }
}
