/*
 * Base for TV tests on a television-qualified screen: starts the app from the leanback launcher,
 * signs in through the login screen and waits for the home's browse rows. Each runUntil turn calls
 * tick, which asks every open screen for layout, moves the main looper 20 ms and runs the started
 * services, so transitions and delayed work go on as on a device. On top of that it offers
 * remote-style input: find a tile, grid item or labelled control, give it focus and send OK. It
 * also reads the browse rows and grid adapters. Screens brought up through opened go into screens,
 * so tick keeps laying them out.
 */
package fi.lanrovia.hbx.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** TV tests: the leanback start signed in, the app's services run, the remote's OK key on tiles. */
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class TvTest : AppTest() {
    /**
     * Set by startTv; the helpers that default to the home need startTv to have run first.
     */
    lateinit var home: TVMainActivityBase
    /** The screens opened so far, as they stack up on the device. */
    val screens = ArrayList<Activity>()

    /** Each test is a fresh app process; the reader keeps PIN-elevated tokens in process memory. */
    @Before fun freshProcessMemory() { HalReader.clearElevatedAuthTokens() }

    /**
     * Each turn of [runUntil] as on a device: the app's started services run and the main thread's
     * clock goes on (animations, transitions and delayed messages come due).
     */
    override fun tick() {
        // Each tick is a frame on every screen (Robolectric runs a window's traversal only when
        // it is asked for; a device draws frames, which a scene transition waits for).
        screens.filter { !it.isDestroyed }.forEach { it.window.decorView.requestLayout() }
        // Only 20 ms of main-looper time pass per turn, so waits stay fine-grained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        runStartedServices()
    }

    override val runTimeoutMs = 15000L

    /**
     * Runs turns for ms whatever happens, since the condition is never true.
     */
    fun settle(ms: Long) { runUntil(ms) { false } }

    /** Starts the TV app from the leanback launcher, signs in and waits for the home rows ([homeReady]). */
    fun startTv(): TVMainActivityBase {
        // Signed out, the TV main activity starts the login screen, which opened then brings up.
        home = launchFromLauncher(Intent.CATEGORY_LEANBACK_LAUNCHER).get() as TVMainActivityBase
        screens.add(home)
        val login = opened<LoginActivity>(home)
        login.findViewById<EditText>(R.id.username).setText("demo")
        login.findViewById<EditText>(R.id.password).setText("demo1234")
        // The login's fields are filled directly and its button clicked; the server must accept
        // these credentials.
        login.findViewById<View>(R.id.sign_in_button).performClick()
        // On failure the message gathers the fields' errors, the last toast and the request log,
        // to show why the sign-in did not finish.
        check(signingIn { login.isFinishing }) { "not signed in: ${login.findViewById<EditText>(R.id.username).error} ${login.findViewById<EditText>(R.id.password).error} ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()} ${server.requestLog()}" }
        // Hands the login's result to the home, as Android would.
        shadowOf(home).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // Waits until some row holds an item homeReady accepts; subclasses override homeReady to
        // wait for the tiles they need.
        runUntil { rows().any { r -> items(r).any(::homeReady) } }
        return home
    }

    /** Waits for the sign-in to end as on a device: the services the app started run meanwhile. */
    open fun signingIn(done: () -> Boolean) = runUntil(20000, done)

    /** Whether [startTv] finds the home ready once it shows [tile]: the settings row's sign-out. */
    open fun homeReady(tile: Any) = tile is TVLink && tile.type == TVLink.Type.LOGOUT

    /**
     * The home's browse fragment; first throws if the home has not attached it yet.
     */
    val browse get() = home.supportFragmentManager.fragments.filterIsInstance<BrowseSupportFragment>().first()

    fun rows(): List<ListRow> {
        // Before the browse fragment has an adapter there are no rows, so waits can poll without
        // throwing.
        val a: ObjectAdapter = browse.adapter ?: return emptyList()
        // Adapter entries that are not ListRows are left out.
        return (0 until a.size()).map { a.get(it) }.filterIsInstance<ListRow>()
    }

    /**
     * Copies the adapter's items in position order.
     */
    fun items(adapter: ObjectAdapter): List<Any> = (0 until adapter.size()).map { adapter.get(it) }
    fun items(row: ListRow) = items(row.adapter)

    /** Moves the home's selection to the tile matching [which] and presses OK on the remote. */
    fun pressHomeTile(which: (Any) -> Boolean) {
        // Waits until some row has the tile before looking for its view.
        runUntil { rows().any { r -> items(r).any(which) } }
        // A tile's scene transition holds the window's layout until the next screen has come in;
        // Robolectric never finishes it, a device does.
        (home.window.decorView as ViewGroup).suppressLayout(false)
        // Rows and tiles that come in meanwhile (the channels) move the others: the row and the
        // tile are looked up again on each turn, by the item each tile view is bound to.
        var selected: Pair<Int, Int>? = null
        // Returns the tile's view once it is bound on screen, or null while its row or item view
        // is not there yet. It asks for the selection again only when the row position or item
        // index has changed, so repeated turns do not restart the scroll.
        fun tile(): View? {
            val row = rows().firstOrNull { r -> items(r).any(which) } ?: return null
            // The row's position is found by identity in the browse adapter, since positions shift
            // as rows arrive.
            val position = (0 until browse.adapter.size()).first { browse.adapter.get(it) === row }
            val index = items(row).indexOfFirst(which)
            if (selected != position to index) {
                selected = position to index
                // Selects the row without animation, and the item within it through a task run on
                // the row's view holder.
                browse.setSelectedPosition(position, false, ListRowPresenter.SelectItemViewHolderTask(index))
            }
            // Null while the row's view holder is not created yet or is not a list row.
            val grid = (browse.rowsSupportFragment?.findRowViewHolderByPosition(position) as? ListRowPresenter.ViewHolder)?.gridView ?: return null
            // Child views are matched by the item their view holder is bound to, since a recycled
            // view can sit at any position.
            return (0 until grid.childCount).map { grid.getChildAt(it) }
                .firstOrNull { (grid.getChildViewHolder(it) as? ItemBridgeAdapter.ViewHolder)?.item?.let(which) == true }
        }
        // OK goes to the focused tile, so the tile matching right before it is the one focused.
        check(runUntil {
            // Asks for focus on each turn; once the tile has it, a short settle lets the focus
            // change run.
            tile()?.let { if (it.hasFocus() || it.requestFocusFromTouch()) settle(50) }
            // The tile is looked up again because the settle may have moved the rows.
            tile()?.hasFocus() == true
        }) { "no tile takes the focus among " + rows().map { r -> r.headerItem.name + items(r).map { it.javaClass.simpleName } } + " after " + server.requestLog() }
        // OK is dispatched to the home, and the focused tile receives it.
        pressOk(home)
    }

    /**
     * Shortcut for the app's own link tiles, matched by their type.
     */
    fun pressHomeTile(type: TVLink.Type) = pressHomeTile { it is TVLink && it.type == type }

    /** Moves the selection of the first grid on [activity] that shows [item] to it and presses OK. */
    fun pressGridItem(activity: Activity, grid: BaseGridView, position: Int) {
        // Selecting scrolls the grid so the position's view holder gets created, which is awaited
        // before focusing.
        grid.setSelectedPosition(position)
        runUntil { grid.findViewHolderForAdapterPosition(position) != null }
        focus(activity, grid.findViewHolderForAdapterPosition(position)!!.itemView)
        settle(50)
        pressOk(activity)
    }

    /** Moves the focus to the control showing [text] (a card, button or guided action; under [root]) and presses OK. */
    fun pressOn(activity: Activity, text: String, root: () -> View = { activity.window.decorView }) {
        var found: View? = null
        fun walk(v: View) {
            if (found != null || v.visibility != View.VISIBLE) return
            // Only the first line of the text is compared, so a card showing its title followed by
            // more lines still matches by title.
            if (v is TextView && v.text?.toString()?.lines()?.firstOrNull() == text) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // walk is repeated until the text appears; found keeps its value across turns, so the
        // first hit wins.
        runUntil { walk(root()); found != null }
        var target: View = found ?: throw AssertionError("\"$text\" is not shown on ${activity.javaClass.simpleName}: ${screenTexts(activity)}")
        // Climbs from the text to its nearest focusable ancestor, such as the card holding the
        // title, since the text view itself may not take focus.
        while (!target.isFocusable && target.parent is View) target = target.parent as View
        focus(activity, target)
        pressOk(activity)
    }

    /** Moves the focus onto [target] once the screen takes focus (its entrance transition has run). */
    fun focus(activity: Activity, target: View) {
        // Repeats the request until it succeeds, since a screen refuses focus while its entrance
        // transition runs; fails after 5000 ms.
        check(runUntil(5000) { target.hasFocus() || target.requestFocusFromTouch() }) { "$target takes no focus" }
        settle(50)
    }

    fun pressOk(activity: Activity) = pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)

    fun pressKey(activity: Activity, code: Int) {
        // Down then up make one press of the remote; the settle afterwards lets work posted by the
        // handlers run.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle(50)
    }

    /** The leanback grids shown on [activity], outermost first. */
    fun grids(activity: Activity): List<BaseGridView> {
        val out = ArrayList<BaseGridView>()
        // Depth-first walk, so an outer grid comes before the grids nested in it; hidden subtrees
        // are skipped.
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is BaseGridView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** All items of the first grid screen of [activity] (asking for each, as a full scroll would). */
    fun gridItems(activity: Activity): List<Any?> = gridAdapter(activity).let { a -> (0 until a.size()).map { a.get(it) } }

    /** The adapter behind the first grid screen fragment of [activity]; get() asks for an item as the grid does. */
    fun gridAdapter(activity: Activity): ObjectAdapter {
        // Depth-first search of the fragment tree: a grid fragment directly in this manager wins,
        // otherwise the first one found among the child managers.
        fun find(fm: androidx.fragment.app.FragmentManager): androidx.leanback.app.VerticalGridSupportFragment? =
            fm.fragments.filterIsInstance<androidx.leanback.app.VerticalGridSupportFragment>().firstOrNull()
                ?: fm.fragments.firstNotNullOfOrNull { find(it.childFragmentManager) }
        // With no grid fragment yet, an empty adapter is returned, so waits on gridItems can poll
        // without throwing.
        return find((activity as FragmentActivity).supportFragmentManager)?.adapter ?: androidx.leanback.widget.ArrayObjectAdapter()
    }

    /** Types [text] into the PIN dialog on screen and presses its OK button. */
    fun enterPin(text: String) {
        // Waits for the newest dialog to show; it must be an AlertDialog for the cast and for the
        // positive button.
        runUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val pin = ArrayList<android.widget.EditText>()
        fun walk(v: View) { if (v is android.widget.EditText) pin.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(dialog.window!!.decorView)
        // The PIN goes into the first EditText found in the dialog's view tree.
        pin.first().setText(text)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(50)
    }

    /** Waits for [from] to start the player and returns the intent it started it with. */
    fun startedPlayer(from: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so this wait consumes it.
        runUntil { next = shadowOf(from).nextStartedActivity; next != null }
        // Fails if the started screen is anything other than playback.
        assertEquals(PlaybackActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    /** The screen [from] started, brought up as Android would. */
    fun <T : Activity> opened(from: Activity = home): T {
        // The new screen is added to screens so that tick keeps asking for its layout.
        @Suppress("UNCHECKED_CAST")
        return (followStarted(from)!!.get() as T).also { screens.add(it) }
    }
}
