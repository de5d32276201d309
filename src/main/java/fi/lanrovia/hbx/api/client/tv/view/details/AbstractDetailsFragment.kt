/*
 * Supplies a shared base for the TV details screens: a lazily injected ChannelMediaHolder, the
 * leanback background, and the screen size. Setup runs once the host activity exists, and the
 * background is released on destroy. updateBackground depends on that setup having run for a live
 * activity, because it reads both backgroundManager and displayMetrics.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsSupportFragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.android.ext.android.inject

abstract class AbstractDetailsFragment : DetailsSupportFragment() {
    // Resolved lazily from the dependency container on first access
    private val channelMediaHolderLazy : Lazy<ChannelMediaHolder> = inject()

    /**
     * Each read goes through the lazy delegate, so the holder is resolved from the container once
     * and then reused.
     */
    internal val channelMediaHolder: ChannelMediaHolder
        get() = channelMediaHolderLazy.value

    /**
     * Set only in onActivityCreated when the activity is alive, which is why onDestroy checks
     * isInitialized first.
     */
    lateinit var backgroundManager: BackgroundManager
    /**
     * Stays null until onActivityCreated fills it with the default display's size.
     */
    var displayMetrics: DisplayMetrics? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val a: Activity? = activity
        if (a != null) {
            // A finishing or destroyed activity skips setup entirely, leaving the manager and
            // metrics unset.
            if (!a.isDestroyed && !a.isFinishing) {
                backgroundManager = BackgroundManager.getInstance(a)
                backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background)
                backgroundManager.attach(a.window)
                displayMetrics = DisplayMetrics()
                val wm: WindowManager = a.windowManager
                // getMetrics writes the width and height in pixels into the object passed in.
                wm.defaultDisplay.getMetrics(displayMetrics)
            }
        }
    }

    override fun onDestroy() {
        // Covers a fragment destroyed before the activity-created setup ever ran.
        if (this::backgroundManager.isInitialized) {
            backgroundManager.release()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateBackground(backgroundUrl: Uri?) {
        // The screen size is passed on so the background image can be sized to the display.
        AndroidTvUtil.setBackground(activity, backgroundManager, backgroundUrl,
                displayMetrics!!.widthPixels, displayMetrics!!.heightPixels)
    }
}
