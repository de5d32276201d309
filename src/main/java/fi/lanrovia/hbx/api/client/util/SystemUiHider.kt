/*
 * Keeps a visible flag in step with the system bars of one view. hide and show write the view's
 * system UI visibility and then update the flag, and the listener installed by setup updates it
 * when the system changes the bars itself. Every real change of the flag reaches the single
 * listener once, whatever caused it. Changes made by the system are followed only after setup has
 * been called.
 */
package fi.lanrovia.hbx.api.client.util

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows and hides the system bars (status bar and, with flags 0x6, the navigation bar)
 * of an activity, and tells a listener when they change. The bars count as visible at the start.
 * When the system brings the bars back by itself (for example on a touch while the navigation bar
 * is hidden), the listener is told as well.
 */
class SystemUiHider private constructor(
    activity: AppCompatActivity,
    anchorView: View?,
    flags: Int
) {

    interface OnVisibilityChangeListener {
        fun onVisibilityChange(visible: Boolean)
    }

    companion object {
        /**
         * @param anchorView the view whose system UI flags are set; the window's decor view when
         * null
         * @param flags 0x2 hides the status bar; 0x6 hides the navigation bar as well
         */
        @JvmStatic
        fun getInstance(activity: AppCompatActivity, anchorView: View?, flags: Int): SystemUiHider =
            SystemUiHider(activity, anchorView, flags)
    }

    private val view: View = anchorView ?: activity.window.decorView

    /**
     * Bit 0x2 alone adds the fullscreen flag, and the navigation flag needs both 0x2 and 0x4, so
     * flags 0x4 on their own hide nothing.
     */
    @Suppress("DEPRECATION")
    private val hideFlags: Int =
        (if (flags and 0x2 != 0) View.SYSTEM_UI_FLAG_FULLSCREEN else 0) or
            (if (flags and 0x6 == 0x6) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0)

    private var visible = true
    private var listener: OnVisibilityChangeListener? = null

    /**
     * Follows the bars when the system changes them.
     */
    @Suppress("DEPRECATION")
    fun setup() {
        // The bars count as shown only when none of the hide flags remain set, so with hideFlags 0
        // every change reads as visible.
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            setVisible(visibility and hideFlags == 0)
        }
    }

    fun isVisible(): Boolean = visible

    @Suppress("DEPRECATION")
    fun hide() {
        view.systemUiVisibility = hideFlags
        setVisible(false)
    }

    @Suppress("DEPRECATION")
    fun show() {
        // Writing SYSTEM_UI_FLAG_VISIBLE replaces every flag on the view, not only the ones hide
        // set.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        setVisible(true)
    }

    fun toggle() {
        if (visible) hide() else show()
    }

    fun setOnVisibilityChangeListener(listener: OnVisibilityChangeListener?) {
        this.listener = listener
    }

    private fun setVisible(visible: Boolean) {
        // Equal values are skipped, so the listener fires once when hide() and the system listener
        // both report the same state.
        if (this.visible != visible) {
            this.visible = visible
            listener?.onVisibilityChange(visible)
        }
    }
}
