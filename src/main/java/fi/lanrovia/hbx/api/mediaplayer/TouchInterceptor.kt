/*
 * Forwards each touch the RecyclerView sees to the controller's delay-hide touch listener without
 * consuming it, so list gestures also reach that listener.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class TouchInterceptor(private val controller: LanroviaPlaybackController) : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Call standard touch listener
        controller.mDelayHideTouchListener.onTouch(rv, e)
        // Returning false leaves the event with the RecyclerView and its children.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        // Do nothing
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Do nothing
    }
}
