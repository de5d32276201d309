/*
 * Fades the action bar and status bar color in step with the scroll position of an
 * ObservableScrollView, and lets a SwipeRefreshLayout work only at the top of the list and outside
 * a seven-second cooldown. setUpScrollFade and setUpSwipeRefresh register the views; after that,
 * onScrollChanged updates both the color and the refresh state on each scroll. refreshView is
 * called during a refresh: it refreshes the fragment's components and starts the cooldown in a
 * coroutine on the main thread. fadeEnabled, set only once a scroll view is registered, guards the
 * later color resets.
 */
package fi.lanrovia.hbx.api.client.util

import android.annotation.TargetApi
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.github.ksoichiro.android.observablescrollview.ScrollUtils
import com.google.common.primitives.Floats

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CustomActionBarBase(activity: AppCompatActivity) : ObservableScrollViewCallbacks {

    /**
     * Read once from the activity; it is null when the activity has no support action bar, and
     * every use checks for that.
     */
    private val actionBar: ActionBar?
    var fadeEnabled: Boolean = false
    var scrollView: ObservableScrollView? = null
    var activity: AppCompatActivity
    var fragment: Fragment? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Set true by refreshView and back to false after the delay; while it is true, scrolling to
     * the top does not re-enable refresh.
     */
    open var isRateLimited = false
    val job: CompletableJob = Job ()
    /**
     * Coroutines started here run on the main dispatcher, so they can change views, and cancelling
     * job cancels any pending cooldown.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)

    interface CustomActionbar {
        fun setupActionBar()
        fun setUpScrollFade()
    }

    init {
        this.activity = activity
        this.actionBar = activity.supportActionBar
    }

    fun getActionBarColor() : Int {
        // From API 23 the color is resolved through the activity theme; older versions use the
        // single-argument getColor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    activity.resources.getColor (R.color.actionbar_background, activity.theme)
                else
                    activity.resources.getColor (R.color.actionbar_background)
    }

       // Change the color of actionbar and status bar with an alpha

    fun applyActionBarAlpha(alpha: Float, color: Int) {
        // The same alpha-adjusted color goes to the action bar and, from Lollipop on, to the
        // status bar.
        actionBar?.setBackgroundDrawable (ColorDrawable(ScrollUtils.getColorWithAlpha(alpha, color)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = ScrollUtils.getColorWithAlpha(alpha, color)
        }
    }

    override fun onScrollChanged(scrollY : Int, firstScroll : Boolean, dragging : Boolean) {
        // Swipe refresh is only allowed at the top of the list and while not rate limited
        //
        if (scrollY <= 0) {
            if (!isRateLimited) {
                swipeRefresh?.setEnabled (true)
                // Clearing the refreshing flag stops any spinner that is still showing when the
                // list returns to the top.
                swipeRefresh?.setRefreshing (false)
            }
        }
        else if (scrollY > 0) {
            swipeRefresh?.setEnabled (false)
                // don't accept any refresh requests now
        }
        val color: Int = getActionBarColor()
        // The alpha grows by 0.01 per pixel and is capped at 1: scrollY 50 gives 0.5, and 150 or
        // more gives 1.0.
        val baseAlpha = Floats.min(1.0f, (scrollY * 0.01).toFloat())
        applyActionBarAlpha (baseAlpha, color)
    }

    /**
     * Empty bodies are enough here; the interface requires these callbacks, but only the scroll
     * position is used.
     */
    override fun onDownMotionEvent() {}

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {}

    open fun onPause() {}

    open fun onResume() {}

    fun refreshView(frag: Fragment) {
        val refreshLayout = swipeRefresh ?: return
        fragment = frag
        // When no refresh is in progress, the layout is just disabled and any running animation is
        // cleared.
        if (!refreshLayout.isRefreshing) {
            // here make sure that the container is disabled (no refresh) - call clearAnimation
            refreshLayout.setEnabled (false)
            refreshLayout.clearAnimation()
        }
        else {
            (fragment as? ComponentFragment)?.refreshComponents()
            // After the components are refreshed, the spinner stops and the layout stays disabled,
            // and the rate limit flag blocks onScrollChanged from enabling it again.
            refreshLayout.setRefreshing (false)
            refreshLayout.setEnabled (false)
            isRateLimited = true
            // Block refresh requests for 7 seconds; afterwards the scroll position decides again.
            scope.launch {
                delay (7000)
                // The layout stays disabled after the 7000 ms wait; only the next onScrollChanged
                // call at scrollY 0 or less enables it again.
                refreshLayout.setEnabled (false)
                isRateLimited = false
            }
        }
    }

    // Restore actionbar alpha according to the current scroll position
    //
    fun resetActionbarBackground() {
        if (!fadeEnabled) return
        var color = getActionBarColor()
        // A missing scroll view counts as scrollY 0, which gives alpha 0.
        val baseAlpha = Floats.min(1.0f, ((scrollView?.scrollY ?: 0) * 0.01).toFloat())
        applyActionBarAlpha (baseAlpha, color)
    }

    // Set actionbar alpha to zero
    //
    fun setSolidActionbar() {
        if (!fadeEnabled) return
        var color: Int = getActionBarColor()
        // Alpha 0 gives the bar the same look it has at the very top of the scroll.
        applyActionBarAlpha (0.0f, color)
    }

    @TargetApi(11)
    open fun setupActionBar() {
        if (actionBar != null) {
            actionBar.setElevation(0f)
            val statusBarBackground = activity.window.decorView.findViewById<View?>(android.R.id.statusBarBackground)
        }
    }

    /**
     * This method will attach ObservableScrollView found in the given view and
     * do a fade to action bar background when user is scrolling down.
     */
    fun setUpScrollFade(view: View, observableId: Int) {
        // With the resource flag off, nothing is registered and fadeEnabled stays false, so the
        // reset methods do nothing.
        if (!activity.resources.getBoolean (R.bool.uses_fadein_actionbar)) return
        val w = activity.window
        // These flags let the content draw behind the status bar, which the fade needs in order to
        // show through.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Starts fully transparent, matching alpha 0 at scroll position zero.
        applyActionBarAlpha (0f, Color.parseColor ("#00000000"))
        scrollView = view.findViewById<View>(observableId) as ObservableScrollView
        if (scrollView != null) {
            fadeEnabled = true
            scrollView?.setScrollViewCallbacks (this@CustomActionBarBase)
        }
    }

    /**
     * This method looks up the swipe down refresh layout from the given view
     *
     */
    fun setUpSwipeRefresh(view: View, swipeId: Int) {
        // The safe cast stores null when the id is absent or has the wrong type, which turns every
        // swipe refresh call into a no-op.
        swipeRefresh = view.findViewById<View>(swipeId) as? SwipeRefreshLayout
    }

    companion object {
        val TAG = CustomActionBarBase::class.java.simpleName
    }
}
