/*
 * Base for phone guide tests that extends the waiting loop so it also runs the recorded starts of
 * the EPG and translation services. Robolectric records service starts without running them.
 * runEpgStarts hands those starts on and reports whether a chosen EPG command was just served.
 * runUntilServed builds on that to check state right after a given command. tap and openFromMenu
 * reach screens the way a person does, through clickable ancestors and the drawer.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.os.Looper
import android.view.View
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.provider.HbxMenuItem
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Phone programme-guide tests: signed in, a screen opened from the drawer, the EPG service run as Android would. */
abstract class EpgScreens : AppTest() {
    val epgService: EPGService get() = service(EPGService::class.java).get() as EPGService

    /** Runs the recorded starts of the EPG service and of the translations' service (only); true as soon as [served] holds after an EPG one. */
    fun runEpgStarts(served: (EPGService.ServiceCommand) -> Boolean = { false }): Boolean {
        var hit = false
        // Only starts of these two services are run. hit is overwritten on each start, so a later
        // translation start sets it back to false.
        runStartedServices({ it.component?.className in listOf(EPGService::class.java.name, StringService::class.java.name) }) {
            hit = it.component?.className == EPGService::class.java.name &&
                served(EPGService.ServiceCommand.fromOrdinal(it.getIntExtra(EPGService.EPG_SERVICE_PARAMETER_COMMAND, 0)))
            hit
        }
        return hit
    }

    /** Each turn of [runUntil] runs the EPG service's starts and moves the main looper's clock on, as on a device. */
    override fun tick() {
        runEpgStarts()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Raises the wait limit of every runUntil in these tests to 15 seconds.
     */
    override val runTimeoutMs = 15000L

    /** [runUntil] that checks [done] right after the service has been handed [command] (screens refill the cache soon after). */
    fun runUntilServed(command: EPGService.ServiceCommand, done: () -> Boolean): Boolean {
        var served = false
        idleUntil(15000) {
            // done is checked inside the command test, so it sees the cache right after the
            // service handled command and before later starts refill it.
            served = runEpgStarts { it == command && done() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            served
        }
        return served
    }

    val holder: ChannelMediaHolder get() = KoinContextHandler.get().get()

    /** Taps [view] where a person's tap lands: the nearest view that handles clicks. */
    fun tap(view: View) {
        var v: View = view
        // Walks up to the first ancestor with a click listener; the cast throws if the root is
        // reached without one.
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
