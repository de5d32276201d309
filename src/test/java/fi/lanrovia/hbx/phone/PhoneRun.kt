/*
 * Test helpers on AppRun that read Robolectric's app-wide queues of started activities and
 * services, and drive the navigation drawer. Each read of nextStartedActivity removes that start
 * from the queue. So started, startedPastHome, startedSoFar and forgetStarted all consume starts,
 * and follow launches the start that started found. drawer waits until the server's menu has
 * replaced the fallback. items and tap then work on the adapter's HbxMenuItem entries.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import fi.lanrovia.hbx.AppRun
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.robolectric.Shadows.shadowOf

/** The services the app has started, run as Android would or taken without running them. */
class StartedServices(private val run: AppRun) {
    /** Runs the starts recorded so far; returns the class names of the services run. */
    fun run(): List<String> = run.runStartedServices().map { it.component!!.className }

    /** Takes the starts recorded so far without running them; returns their class names. */
    fun discard(): List<String> =
        generateSequence { shadowOf(run.app).nextStartedService }.map { it.component!!.className }.toList()
}

/**
 * Waits for the app to start an activity of [cls] (matching [which]) and returns its intent without
 * launching it. Robolectric keeps one queue of started activities for the whole app, so other
 * starts met on the way (such as the start screen's second start after a login) are skipped.
 */
fun AppRun.started(cls: Class<out Activity>, which: (Intent) -> Boolean = { true }): Intent? {
    var found: Intent? = null
    idleUntil {
        // Drains the queue until a start matches, losing every other start met on the way. break
        // leaves the loop on an empty queue, so idleUntil can run the app and try again.
        while (found == null) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.className == cls.name && which(next)) found = next
        }
        found != null
    }
    return found
}

/** Waits for the next activity start, past the start screen's late second start of Home after a login. */
fun AppRun.startedPastHome(timeoutMs: Long = 10000): Intent? {
    var next: Intent? = null
    idleUntil(timeoutMs) {
        // Each Home start passed over is consumed, and the first start of anything else ends the
        // search.
        next = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className != HomeActivity::class.java.name }
        next != null
    }
    return next
}

/** Launches the activity of [cls] the app starts next, as Android would. */
fun <T : Activity> AppRun.follow(cls: Class<T>, which: (Intent) -> Boolean = { true }): T =
    launch(cls, started(cls, which)!!).get()

/** The activity starts the app has made and no one has taken yet. */
fun AppRun.startedSoFar(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/** Forgets the activity starts not followed yet, so the next [AppRun.followStarted] gets the next one. */
fun AppRun.forgetStarted() { startedSoFar() }

/** The navigation drawer's list of [activity], once the server's menu has filled it. */
fun AppRun.drawer(activity: Activity): ListView {
    val list = activity.findViewById<ListView>(R.id.navigation_drawer_list)
    // More than two entries means the server's menu has arrived, since the fallback has exactly
    // two.
    idleUntil { (list.adapter?.count ?: 0) > MENU_FALLBACK_SIZE }
    return list
}

fun ListView.items(): List<HbxMenuItem> = (0 until adapter.count).map { adapter.getItem(it) as HbxMenuItem }

/** Taps the drawer entry titled [name]. */
fun ListView.tap(name: String) {
    // Names are compared as getName renders them in this context, so they must be given in the
    // profile's language.
    val position = items().indexOfFirst { it.getName(context) == name }
    // performItemClick runs the list's item click listener as a real tap on that row would.
    performItemClick(adapter.getView(position, null, this), position, adapter.getItemId(position))
}

/** The app's own menu (MainMenu.staticMainMenu) that the drawer shows when the server gives none. */
private const val MENU_FALLBACK_SIZE = 2
