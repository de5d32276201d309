/*
 * Adjusts TvTest for playback: a runUntil turn here only runs the started services, and
 * main-looper time passes only when a test asks for it. This way delayed channel switches and
 * remote timeouts come due exactly where the test expects them. It adds helpers to reach the
 * playback fragment's controller and player, to step the clock with later, and to press remote
 * keys, overlay options and action buttons. press also makes the focus move that Android's view
 * root makes for an arrow key no view handled.
 */
package fi.lanrovia.hbx.tv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.BaseGridView
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.playback.AbstractPlaybackFragment
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.mediaplayer.ExoMediaPlayer
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** TV playback tests: the leanback start signed in, the services the app starts run, the remote's keys. */
abstract class TvPlaybackBase : TvTest() {

    /** Each turn of [runUntil] runs the services the app started; the clock moves only as a test lets it ([later], [press]). */
    override fun tick() { runStartedServices() }

    /** The services the app started run once signed in. */
    override fun signingIn(done: () -> Boolean) = idleUntil(20000, done)

    /** The home is ready once it shows the channels, which the playback tests open. */
    override fun homeReady(tile: Any) = tile is ChannelMedia

    /** Moves the home's selection to the first tile matching [which], presses OK and opens the screen it starts. */
    fun <T : Activity> openFromHome(which: (Any) -> Boolean): T {
        // followStarted brings up the activity the home has just started; the cast is unchecked,
        // so a wrong T fails only where the result is used.
        pressHomeTile(which)
        @Suppress("UNCHECKED_CAST")
        return followStarted(home)!!.get() as T
    }

    /** The playback fragment's controller and the player it drives (the stand-in's ExoMediaPlayer). */
    fun controller(f: AbstractPlaybackFragment) = AbstractPlaybackFragment::class.java.getDeclaredField("controller")
        .apply { isAccessible = true }.get(f) as LanroviaPlaybackController

    /**
     * Takes the player from the controller read by reflection out of the fragment's private field;
     * the cast fails if the controller drives another player type.
     */
    fun player(f: AbstractPlaybackFragment) = controller(f).mMediaPlayer as ExoMediaPlayer

    /**
     * Finds the first fragment of type T among the activity's top-level fragments; first throws if
     * none is attached yet.
     */
    inline fun <reified T : AbstractPlaybackFragment> playback(activity: PlaybackActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** Lets [ms] of the app's clock pass (the remote's timeouts, delayed switches), then its background work finish. */
    fun later(ms: Long) {
        // Moves the main looper's clock by ms, running every message that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The condition is never true, so this just runs turns for 300 ms to let background work
        // finish, and the false result is ignored.
        runUntil(300) { false }
    }

    /** Selects the option of type [type] in the playback options overlay and presses OK on it. */
    fun pressOption(activity: Activity, options: PlaybackOptionsFragment, type: TVLink.Type) {
        val grid = options.view!!.findViewById<BaseGridView>(androidx.leanback.R.id.browse_grid)
        val adapter = options.childFragmentManager.fragments.filterIsInstance<VerticalGridSupportFragment>().first().adapter
        // The adapter position of the first option of that type; first throws if the overlay has
        // none.
        val index = (0 until adapter.size()).first { (adapter.get(it) as? TVLink)?.type == type }
        grid.setSelectedPosition(index)
        // Selecting scrolls, and the row's view holder exists only afterwards, so wait for it
        // before asking for focus.
        idleUntil { grid.findViewHolderForAdapterPosition(index) != null }
        grid.findViewHolderForAdapterPosition(index)!!.itemView.requestFocus()
        // OK goes to the focused view, so the focus set just before decides which option is
        // pressed.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** The visible buttons of the screen, e.g. the actions of a details screen. */
    fun buttons(activity: Activity): List<Button> {
        val out = ArrayList<Button>()
        fun walk(v: View) {
            // An invisible or gone view is skipped together with its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is Button) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Presses the action button labelled [label] (the click OK gives it; leanback's action row keeps its focus on the first action under Robolectric). */
    fun pressButton(activity: Activity, label: String) {
        runUntil { buttons(activity).any { it.text == label } }
        // performClick runs the button's click listener directly, the same action OK gives a
        // focused button.
        buttons(activity).first { it.text == label }.performClick()
    }

    /** Presses the remote's keys; an arrow the screen leaves unhandled moves the focus, as Android's view root does. */
    fun press(activity: Activity, vararg codes: Int) {
        for (code in codes) {
            val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Only the four arrow keys map to a focus direction; any other key gives null and
            // never moves focus.
            val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
            // When no view consumed the arrow, the next focusable view in that direction from the
            // focused one takes focus.
            if (!handled && direction != null) activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // Only 50 ms of clock pass per key, so several codes in one call arrive as a quick
            // series.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
