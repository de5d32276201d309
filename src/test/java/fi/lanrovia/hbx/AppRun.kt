/*
 * Drives the app inside Robolectric as a device would. startServer brings up the HalServer stub
 * and points the app's server setting at it. The launch helpers start activities, and runUntil
 * keeps the main looper turning while each turn runs the services the app asked to start.
 * Navigation follows the intents the app records, through followStarted and signIn, and the text
 * helpers read what is on screen. stopAll has to run after every run: it closes screens and stops
 * the server, Koin and the static state that would otherwise carry into the next test.
 */
package fi.lanrovia.hbx

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.runner.lifecycle.Stage
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import halstub.HalServer
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths

/**
 * Runs the app on Robolectric against the stubs/ server, the way Android would: activities are
 * started from the intents the app itself sends. Shared by the tests and the start commands.
 */
open class AppRun {
    /**
     * Set by startServer; stopAll checks isInitialized, so it also works when no server was
     * started.
     */
    lateinit var server: HalServer
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the stub server and points the app's server setting at it. */
    open fun startServer() {
        useAndroidHttpStack()
        installProviders()
        // The port is not fixed here, so the setting below takes whatever baseUrl the started
        // server reports.
        server = HalServer.start(0, Paths.get("stubs/halserver/data.json"))
        // commit writes synchronously, so the setting is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server_url", server.baseUrl()).commit()
    }

    /** Android's HttpURLConnection is OkHttp's; the JVM's differs (e.g. it drops a 401's body on a streamed POST). */
    @Suppress("DEPRECATION")
    fun useAndroidHttpStack() {
        // URL accepts a stream handler factory once per JVM; a later call, as from a second test
        // in the same JVM, throws an Error.
        try {
            java.net.URL.setURLStreamHandlerFactory(okhttp3.OkUrlFactory(okhttp3.OkHttpClient()))
        } catch (e: Error) {
            // Already installed for this JVM.
        }
    }

    /** Robolectric doesn't start the manifest's content providers (Firebase's init provider); Android does. */
    fun installProviders() {
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
        // providers is null when the manifest declares none; each declared provider is created and
        // attached under its own authority.
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority)
        }
    }

    open fun stopAll() {
        try {
            // The process ends: its screens, dialogs and popups leave the screen, so no list takes
            // in new rows...
            val windows = android.view.WindowManagerGlobal.getInstance()
            // Goes from the most recently added window back, and wraps each removal on its own so
            // that one failure does not stop the rest.
            for (name in windows.viewRootNames.reversed()) try {
                windows.removeView(windows.getRootView(name), true)
            } catch (e: RuntimeException) {
                // Already closed.
            }
            // ...having stopped as the user left the app: the lists' and players' timers stop,
            // whose threads would otherwise outlive the test.
            val screens = androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
            val host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
            // The second query runs after the pauses, so the screens just paused are stopped too,
            // along with those that were only started.
            screens.getActivitiesInStage(Stage.RESUMED).forEach { host.callActivityOnPause(it) }
            (screens.getActivitiesInStage(Stage.PAUSED) + screens.getActivitiesInStage(Stage.STARTED)).forEach { host.callActivityOnStop(it) }
            // Work in flight ends in this test, not the next.
            idleFor(300)
        } finally {
            // In finally, so the server, Koin and the static state are reset even when closing the
            // screens throws.
            if (::server.isInitialized) server.stop()
            stopKoin()
            // The next test is a fresh process: no translations loaded yet, no playback device chosen.
            fi.lanrovia.hbx.api.hal.data.StringService.remoteStrings = org.json.JSONObject()
            fi.lanrovia.hbx.api.app.LanroviaMobileApplication.playbackDeviceListeners.clear()
            fi.lanrovia.hbx.api.app.LanroviaMobileApplication.setPlaybackDeviceLink(null)
        }
    }

    /** Lets the main looper and the app's background tasks run until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        // Real time: under Robolectric System.currentTimeMillis() is the app's clock, which moves
        // on as the app sleeps or the looper idles for a while.
        val end = java.time.Instant.now().toEpochMilli() + timeoutMs
        // Each turn drains the main looper, checks done, then sleeps 20 ms of real time so
        // background threads can make progress.
        while (java.time.Instant.now().toEpochMilli() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // One last drain and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /**
     * done never holds, so this runs the looper for the whole ms and always returns false.
     */
    fun idleFor(ms: Long) { idleUntil(ms) { false } }

    /** What Android does around the app in each turn of [runUntil]: here it runs the services the app started. */
    open fun tick() { runStartedServices() }

    /** How long [runUntil] waits unless told otherwise. */
    open val runTimeoutMs = 10000L

    /** [idleUntil] as on a device: each turn [tick]s, then checks [done]. */
    fun runUntil(timeoutMs: Long = runTimeoutMs, done: () -> Boolean) = idleUntil(timeoutMs) { tick(); done() }

    /**
     * One controller per service class, as Android keeps one instance of each running service.
     */
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var serviceStartId = 0

    /** The running instance of the service [cls] (a new one if none runs or it stopped itself). */
    fun <T : Service> service(cls: Class<T>, intent: Intent? = null): ServiceController<out Service> {
        // A service that stopped itself is destroyed and forgotten, so its next start creates a
        // fresh instance.
        services[cls]?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); services.remove(cls) } }
        // create runs onCreate only once per instance; later starts reuse the controller and only
        // deliver onStartCommand.
        return services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
    }

    /**
     * Android runs the services the app starts; Robolectric only records them. Runs the starts
     * recorded so far that [keep] accepts (the others are dropped), stopping once [done] holds
     * after a start; returns the starts run.
     */
    fun runStartedServices(keep: (Intent) -> Boolean = { true }, done: (Intent) -> Boolean = { false }): List<Intent> {
        val ran = ArrayList<Intent>()
        while (true) {
            // nextStartedService consumes each recorded start, so an intent that is dropped or run
            // is never seen again; null means none are left.
            val intent = shadowOf(app).nextStartedService ?: return ran
            if (!keep(intent)) continue
            @Suppress("UNCHECKED_CAST")
            service(Class.forName(intent.component!!.className) as Class<Service>, intent).withIntent(intent).startCommand(0, ++serviceStartId)
            ran.add(intent)
            if (done(intent)) return ran
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Launches what the launcher would start for the given category. */
    fun launchFromLauncher(category: String = Intent.CATEGORY_LAUNCHER): ActivityController<out Activity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.packageName)
        // first() throws if no activity in the package handles the category.
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        intent.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(info.name) as Class<Activity>, intent)
    }

    /**
     * Waits for [from] to start another activity and launches it (null if none came). A start of
     * [from]'s own screen brought to front (the start screen's late second start after a login)
     * finds it in front already, so it is passed over.
     */
    fun followStarted(from: Activity, timeoutMs: Long = 10000): ActivityController<out Activity>? {
        var next: Intent? = null
        idleUntil(timeoutMs) {
            next = shadowOf(from).nextStartedActivity
            // Skipped starts are consumed anyway, so the wait goes on to the next one. Only the
            // pair of own class and REORDER_TO_FRONT is skipped; an own-class start without the
            // flag is still followed.
            if (next?.component?.className == from.javaClass.name && next!!.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0) next = null
            next != null
        }
        // The wait timed out with nothing started: null, and nothing is launched.
        val intent = next ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return launch(cls, intent)
    }

    /** Signs in through the login screen and hands its result back to [from], as Android does. */
    fun signIn(from: Activity, user: String, password: String): LoginActivity {
        // Expects the next start from from to be the login screen; otherwise the !! or the cast
        // fails the test.
        val login = followStarted(from)!!.get() as LoginActivity
        login.findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.username).setText(user)
        login.findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.password).setText(password)
        login.findViewById<View>(fi.lanrovia.hbx.api.client.R.id.sign_in_button).performClick()
        // Waits up to the default ten seconds; if the screen has not finished by then, no result
        // is delivered and the caller can check isFinishing.
        idleUntil { login.isFinishing }
        if (login.isFinishing) {
            val result = shadowOf(login)
            // The result goes to from together with an intent for the request: the login screen's
            // own recorded start for result if there is one, else an intent for LoginActivity.
            shadowOf(from).receiveResult(result.nextStartedActivityForResult?.intent ?: Intent(app, LoginActivity::class.java),
                result.resultCode, result.resultIntent)
        }
        return login
    }

    /** The first visible text view under [root] showing [text]. */
    fun findText(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        // The whole text must match exactly. The search is depth first in child order, and an
        // invisible group hides everything inside it.
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The texts a person sees on the activity's screen, in view order. */
    fun screenTexts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                // An EditText with no text contributes its hint instead; blank texts are left out.
                val t = v.text?.toString()?.trim().orEmpty().ifEmpty { if (v is EditText) v.hint?.toString().orEmpty() else "" }
                if (t.isNotEmpty()) out.add(t)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // A window that has not been laid out has size 0, which createBitmap rejects, so the
        // bitmap is at least 1 by 1 pixel.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect on the file.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
