/*
 * Keeps several views and timers in step with system UI visibility: the video overlay, the
 * controls frame, the action bar, the auto-hide timer and the progress timer. With animations
 * enabled, the frame slides off by its own height instead of changing visibility.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.view.View
import android.widget.FrameLayout
import fi.lanrovia.hbx.api.client.util.SystemUiHider

class DelayedHideListener(
    private val layout: FrameLayout,
    private val controller: LanroviaPlaybackController
) : SystemUiHider.OnVisibilityChangeListener {

    private var layoutHeight: Int = 0
    private var animationDuration: Int = 0

    override fun onVisibilityChange(visible: Boolean) {
        controller.mfVideoOverlay?.let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
            it.bringToFront()
        }
        // Bring controls frame to front over everything else
        layout.bringToFront()

        if (controller.mShowAnimations) {
            layoutHeight = layout.height
            // Zero means the duration has not been read yet, so the resource is looked up only
            // once.
            if (animationDuration == 0) {
                animationDuration = controller.mActivity.resources
                    .getInteger(android.R.integer.config_shortAnimTime)
            }
            // Hidden means shifted down by the height read just above, so a 120 px frame gets
            // translationY 120.
            layout.animate()
                .translationY((if (visible) 0 else layoutHeight).toFloat())
                .setDuration(animationDuration.toLong())
                .start()
            controller.updateProgramInfo()
        } else {
            layout.visibility = if (visible) View.VISIBLE else View.GONE
        }

        // Posted so the relayout runs on a later pass of the UI thread.
        layout.post { layout.requestLayout() }

        controller.mActionBar?.let {
            if (visible) {
                it.show()
            } else {
                it.hide()
            }
        }

        // Only with auto-hide on: showing schedules a hide in 3000 ms, and hiding cancels any
        // pending one.
        if (controller.mAutoHide && visible) {
            // Schedule a hide().
            controller.delayedHide(3000)
        } else if (controller.mAutoHide) {
            controller.cancelHide()
        }

        // Handle timers / polling
        if (visible) {
            controller.startProgressTimer()
        } else {
            controller.stopProgressTimer()
        }
    }
}
