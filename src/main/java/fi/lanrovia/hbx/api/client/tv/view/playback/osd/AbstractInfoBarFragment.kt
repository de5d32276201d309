/*
 * Drives a once-a-second refresh loop on the main thread for subclasses and offers a logo loader
 * built on Glide. The loop is one Runnable that posts itself again after each run. onResume,
 * onPause and onHiddenChanged start or stop it, so ticks happen only while the fragment is both
 * resumed and not hidden.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Base of the on-screen info bars. While the bar is resumed and shown, [update] runs once a second
 * so the time and progress shown stay current.
 */
abstract class AbstractInfoBarFragment : AbstractOSDFragment() {

    private val updateHandler = Handler(Looper.getMainLooper())

    /**
     * Runs update first and then schedules itself again, so removing its callbacks is enough to
     * end the loop.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            update()
            updateHandler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Refreshes the time dependent parts of the bar.
     */
    abstract fun update()

    /**
     * Loads the logo into the image view, asking the server for an image widthPx wide. A null uri
     * hides the view; a null view does nothing.
     */
    fun setLogo(uri: String?, imageView: ImageView?, widthPx: Int) {
        if (imageView == null) {
            return
        }
        if (uri == null) {
            // Clearing the view also cancels any load still pending for an earlier uri, so it
            // cannot fill the hidden view later.
            Glide.clear(imageView)
            imageView.visibility = View.GONE
            return
        }
        imageView.visibility = View.VISIBLE
        // Example: widthPx 120 appends width=120 to the uri's query and keeps any parameters
        // already there.
        val sizedUri = Uri.parse(uri).buildUpon().appendQueryParameter("width", widthPx.toString()).build()
        Glide.with(imageView.context).load(sizedUri).into(imageView)
    }

    override fun onResume() {
        super.onResume()
        // A fragment resumed while hidden waits for onHiddenChanged(false) to start its updates.
        if (!isHidden) {
            startUpdates()
        }
    }

    override fun onPause() {
        // Stopped on pause, so no tick arrives while the fragment is not resumed.
        stopUpdates()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            stopUpdates()
        } else if (isResumed) {
            startUpdates()
        }
    }

    private fun startUpdates() {
        // Removing first keeps a single loop when start runs twice, as when resume and unhide both
        // happen. post runs the first update on the next pass of the main loop, not after a full
        // interval.
        updateHandler.removeCallbacks(updateRunnable)
        updateHandler.post(updateRunnable)
    }

    private fun stopUpdates() {
        updateHandler.removeCallbacks(updateRunnable)
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 1000L
    }
}
