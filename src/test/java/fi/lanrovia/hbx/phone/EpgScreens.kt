package fi.lanrovia.hbx.phone

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Phone programme-guide tests: signed in, a screen opened from the drawer, the EPG service run as Android would. */
abstract class EpgScreens : AppTest() {
    val epgService: EPGService get() = service(EPGService::class.java).get() as EPGService

    /** Runs the recorded starts of the EPG service (only); true as soon as [served] holds after one. */
    fun runEpgStarts(served: (EPGService.ServiceCommand) -> Boolean = { false }): Boolean {
        var hit = false
        runStartedServices({ it.component?.className == EPGService::class.java.name }) {
            hit = served(EPGService.ServiceCommand.fromOrdinal(it.getIntExtra(EPGService.EPG_SERVICE_PARAMETER_COMMAND, 0)))
            hit
        }
        return hit
    }

    /** [idleUntil] with the app's started services running and the main looper's clock moving, as on a device. */
    fun runUntil(timeoutMs: Long = 15000, done: () -> Boolean) = idleUntil(timeoutMs) {
        runEpgStarts()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** [runUntil] that checks [done] right after the service has been handed [command] (screens refill the cache soon after). */
    fun runUntilServed(command: EPGService.ServiceCommand, done: () -> Boolean): Boolean {
        var served = false
        idleUntil(15000) {
            served = runEpgStarts { it == command && done() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            served
        }
        return served
    }

    val holder: ChannelMediaHolder get() = KoinContextHandler.get().get()

    /** The first visible text view under [root] showing [text]. */
    fun findText(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps [view] where a person's tap lands: the nearest view that handles clicks. */
    fun tap(view: View) {
        var v: View = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Signs in and opens the screen of the server's [type] menu item from the drawer, as a person does. */
    fun openFromMenu(type: HbxMenuItem.MainMenuType): Activity {
        val home = startSignedIn()
        val drawer = drawer(home)
        val item = drawer.items().first { it.type == type }
        drawer.tap(item.getName(home))
        @Suppress("UNCHECKED_CAST")
        return follow(Class.forName(item.linkActivity!!) as Class<Activity>)
    }
}
