package fi.lanrovia.hbx.api.client.util

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows and hides the system bars (status bar and, with FLAG_HIDE_NAVIGATION, the navigation bar)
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
        /** Hides the status bar. */
        const val FLAG_FULLSCREEN = 0x2
        /** Hides the navigation bar as well as the status bar. */
        const val FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN or 0x4

        /**
         * @param anchorView the view whose system UI flags are set; the window's decor view when
         * null
         * @param flags FLAG_FULLSCREEN or FLAG_HIDE_NAVIGATION
         */
        @JvmStatic
        fun getInstance(activity: AppCompatActivity, anchorView: View?, flags: Int): SystemUiHider =
            SystemUiHider(activity, anchorView, flags)
    }

    private val view: View = anchorView ?: activity.window.decorView

    @Suppress("DEPRECATION")
    private val hideFlags: Int =
        (if (flags and FLAG_FULLSCREEN != 0) View.SYSTEM_UI_FLAG_FULLSCREEN else 0) or
            (if (flags and FLAG_HIDE_NAVIGATION == FLAG_HIDE_NAVIGATION) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else 0)

    private var visible = true
    private var listener: OnVisibilityChangeListener? = null

    /**
     * Follows the bars when the system changes them.
     */
    @Suppress("DEPRECATION")
    fun setup() {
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
        if (this.visible != visible) {
            this.visible = visible
            listener?.onVisibilityChange(visible)
        }
    }
}
