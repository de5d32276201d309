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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Phone programme-guide tests: signed in, a screen opened from the drawer, the EPG service run as Android would. */
abstract class EpgScreens : AppTest() {
    private var epg: ServiceController<EPGService>? = null
    val epgService: EPGService? get() = epg?.get()
    private var startId = 0

    /**
     * Android runs the services the app starts; Robolectric only records them. This hands each
     * recorded start of the EPG service to one running instance (a new one after it stopped itself).
     * Returns true as soon as [served] holds after a start.
     */
    fun runStartedServices(served: (EPGService.ServiceCommand) -> Boolean = { false }): Boolean {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return false
            if (intent.component?.className != EPGService::class.java.name) continue
            if (epg?.let { shadowOf(it.get()).isStoppedBySelf } == true) { epg!!.destroy(); epg = null }
            val service = epg ?: Robolectric.buildService(EPGService::class.java, intent).create().also { epg = it }
            service.withIntent(intent).startCommand(0, ++startId)
            if (served(EPGService.ServiceCommand.fromOrdinal(intent.getIntExtra(EPGService.EPG_SERVICE_PARAMETER_COMMAND, 0)))) return true
        }
    }

    /** [idleUntil] with the app's started services running and the main looper's clock moving, as on a device. */
    fun runUntil(timeoutMs: Long = 15000, done: () -> Boolean) = idleUntil(timeoutMs) {
        runStartedServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** [runUntil] that checks [done] right after the service has been handed [command] (screens refill the cache soon after). */
    fun runUntilServed(command: EPGService.ServiceCommand, done: () -> Boolean): Boolean {
        var served = false
        idleUntil(15000) {
            served = runStartedServices { it == command && done() }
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
