/*
 * Runs the TV build under Robolectric with native graphics, at a landscape television
 * configuration, as a start command with no assertions. It starts the stub server, launches the
 * leanback launcher entry and optionally signs in with the given user. It then prints the texts of
 * the screen reached and writes a screenshot, and stopAll in finally shuts everything down whether
 * or not a step failed.
 */
package fi.lanrovia.hbx.start

import fi.lanrovia.hbx.AppRun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The TV app's start command (README): starts the stubs/ server, launches the app from its
 * launcher intent, follows the screens it opens, prints their texts and saves a screenshot.
 * Signs in first when -Dstart.user and -Dstart.password are given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvStart : AppRun() {
    @Test fun start() {
        startServer()
        try {
            // CATEGORY_LEANBACK_LAUNCHER picks the activity a TV launcher would open, not the
            // default launcher entry.
            val main = launchFromLauncher(android.content.Intent.CATEGORY_LEANBACK_LAUNCHER).get()
            val user = System.getProperty("start.user")
            // Signing in happens on the launcher screen, and in either case the activity it
            // started is the one followed.
            val started = if (user != null) {
                signIn(main, user, System.getProperty("start.password", ""))
                followStarted(main)
            } else followStarted(main)
            // The services the app started run, as on a device; new strings recreate the screen.
            idleUntil(10000) { runStartedServices(); false }
            // Falls back to the launcher screen when nothing else was started.
            val shown = started?.get() ?: main
            println("Screen: " + shown.javaClass.name)
            screenTexts(shown).forEach { println("  | $it") }
            // The output path comes from -Dstart.screenshot and defaults to target/tv-start.png.
            val file = screenshot(shown, File(System.getProperty("start.screenshot", "target/tv-start.png")))
            println("Screenshot: " + file.absolutePath)
        } finally {
            stopAll()
        }
    }
}
