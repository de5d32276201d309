/*
 * Long-presses a movie on the home screen, then replays the platform's drag events by hand: drag
 * started to the whole window, a drop on one device target, and drag ended. A drop must push the
 * movie to that device and clear the targets. Ending without a drop clears them and pushes
 * nothing. The drag helper reads home and title, which only longPressAMovie sets, so it must run
 * first.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.content.ClipData
import android.view.DragEvent
import android.view.View
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.DragEventBuilder

/** Long-press a title and drop it on a device. */
class PushToDeviceTest : AppTest() {

    private lateinit var home: Activity
    private lateinit var title: View
    /**
     * An empty plain-text clip whose description every event carries and whose data only the drop
     * carries.
     */
    private val clip = ClipData.newPlainText("", "")

    /** The system's drag event for the drag PushGestureListener started from [title]. */
    private fun drag(action: Int): DragEvent = DragEventBuilder.newBuilder().setAction(action).setLocalState(title)
        .setClipDescription(clip.description).setClipData(if (action == DragEvent.ACTION_DROP) clip else null).build()

    /** Long-presses a movie on Home and returns the drop-target strip once its devices show. */
    private fun longPressAMovie(): View {
        home = startSignedIn()
        assertTrue(idleUntil { ViewLookups.row(home.window.decorView, "Iron Coast") != null })
        title = ViewLookups.row(home.window.decorView, "Iron Coast")!!
        title.performLongClick()
        val targets = home.findViewById<View>(R.id.fragmentDropTargets)
        assertTrue(idleUntil { findText(targets, "bedroom-stb") != null })
        assertTrue(findText(targets, "livingroom-stb") != null)
        // A view receives later drag events only if it has seen DRAG_STARTED, so that event is
        // dispatched to the whole window.
        home.window.decorView.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED))
        return targets
    }

    @Test fun longPressShowsTheDevicesAndTheDropPushesTheTitleThere() {
        val targets = longPressAMovie()
        (findText(targets, "bedroom-stb")!!.parent as View).dispatchDragEvent(drag(DragEvent.ACTION_DROP))
        home.window.decorView.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED))
        assertTrue(idleUntil { server.pushes().isNotEmpty() })
        // Exactly one push is recorded, of the movie to the chosen device.
        assertEquals(listOf("vd-4 dv-2"), server.pushes())
        assertNull(findText(targets, "bedroom-stb"))
    }

    @Test fun dragEndedWithoutADropRemovesTheTargetsAndPushesNothing() {
        val targets = longPressAMovie()
        home.window.decorView.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED))
        assertTrue(idleUntil { findText(targets, "bedroom-stb") == null })
        assertEquals(emptyList<String>(), server.pushes())
        // No push-intent request was sent at all.
        assertTrue(server.requestLog().none { it.endsWith("/push-intent") })
    }
}
