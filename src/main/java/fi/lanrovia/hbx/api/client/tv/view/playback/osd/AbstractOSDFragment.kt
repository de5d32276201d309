/*
 * Shows and hides an on-screen overlay fragment with an auto-hide timer. tickle() shows the
 * fragment and posts a delayed message; when it arrives, TimeoutHandler calls onTimeout(), which
 * hides the fragment unless it is sticky. sticky(true) shows the fragment and drops any pending
 * timeout. sticky(false) clears the flag and hides at once. The handler is created in onCreate, so
 * the timer methods work only after that.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

abstract class AbstractOSDFragment : Fragment() {

    private lateinit var handler: Handler
    private var stickyFlag: Boolean = false

    val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Runs from the delayed timeout message; subclasses may override it, and a sticky overlay
     * ignores it.
     */
    open fun onTimeout() {
        if (isSticky) return

        setVisible(false)
    }

    val isSticky: Boolean
        get() = stickyFlag

    /**
     * Returns true only when a timeout was pending and has now been removed.
     */
    fun cancelTimeout(): Boolean {
        if (handler.hasMessages(TimeoutHandler.MSG_TIMEOUT)) {
            handler.removeMessages(TimeoutHandler.MSG_TIMEOUT)
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = TimeoutHandler(this)
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts non-sticky and hidden, whatever state the overlay had before it was
        // paused.
        sticky(false)
    }

    override fun onStop() {
        // Removes the pending timeout so it cannot hide the fragment while it is stopped.
        cancelTimeout()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Subclasses may override this; a value of 0 or less makes tickle() show the overlay without
     * scheduling a hide.
     */
    open val timeout: Long
        get() = 5000

    fun tickle() {
        cancelTimeout()
        setVisible(true)

        val timeoutMS = timeout

        // With the default of 5000, the overlay hides 5 seconds after the last tickle(), since
        // each call first cancels the earlier timer.
        if (!handler.hasMessages(TimeoutHandler.MSG_TIMEOUT) && timeoutMS > 0) {
            handler.sendEmptyMessageDelayed(TimeoutHandler.MSG_TIMEOUT, timeoutMS)
        }
    }

    fun setVisible(visible: Boolean) {
        val fragmentManager = requireFragmentManager()

        if (isAdded) {
            val tag = this.javaClass.simpleName
            val transaction: FragmentTransaction

            // A transaction is committed only when the requested state differs from isHidden, so
            // repeated calls do nothing.
            if (visible && this.isHidden) {
                transaction = fragmentManager.beginTransaction().show(this)
            } else if (!visible && !this.isHidden) {
                transaction = fragmentManager.beginTransaction().hide(this)
            } else {
                return
            }
            transaction.commit()
        }
    }

    fun sticky(sticky: Boolean) {
        stickyFlag = sticky
        // The flag itself is the requested visibility, so sticky(true) shows the overlay and
        // sticky(false) hides it.
        setVisible(sticky.also {
            if (it) {
                if (handler.hasMessages(TimeoutHandler.MSG_TIMEOUT)) {
                    handler.removeMessages(TimeoutHandler.MSG_TIMEOUT)
                }
            }
        })
    }

    fun toggleSticky() {
        sticky(!stickyFlag)
    }


    // Static class not to leak
    private class TimeoutHandler(reference: AbstractOSDFragment) : Handler() {

        /**
         * Held weakly so a queued message does not keep a destroyed fragment alive; once it is
         * collected, the message is ignored.
         */
        private val reference: WeakReference<AbstractOSDFragment>

        init {
            this.reference = WeakReference(reference)
        }

        override fun handleMessage(msg: Message) {
            val f = reference.get()

            when (msg.what) {
                MSG_TIMEOUT -> f?.onTimeout()
            }
        }

        companion object {
            const val MSG_TIMEOUT = 1
        }
    }
}
