/*
 * Base for playback tests that does what Android would do around the player: binding to started
 * services, creating the video surface, moving the Joda clock and sending taps. The player is
 * reached by reflection on VideoActivity's playbackController field and its mMediaPlayer, cast to
 * ExoMediaPlayer. openMovie and followPlayer work in sequence. openMovie opens the details and
 * clears earlier starts, and followPlayer then follows the next start and waits for a ready
 * player. resetClock undoes advanceAppClock after each test.
 */
package fi.lanrovia.hbx.phone

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.AppTest
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.mediaplayer.ExoMediaPlayer
import org.joda.time.DateTimeUtils
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Base of the playback tests. Besides activities it runs what Android would around the app: the
 * services the app starts (the EPG service loads the channels), bindings to them, the video
 * surface a window creates, and the passing of time.
 */
abstract class PlaybackAppTest : AppTest() {

    /**
     * Joda's millis offset is static, so without this reset a moved clock would carry into later
     * tests.
     */
    @After fun resetClock() = DateTimeUtils.setCurrentMillisSystem()

    /** Lets the app bind to the service [cls]: bindings get the binder of the instance that runs its starts. */
    fun <T : Service> bindable(cls: Class<T>): T {
        val controller = service(cls)
        val intent = Intent(app, cls)
        // Registers the instance's binder for this intent, so a bindService from the app reaches
        // the same object that runs the starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls),
            controller.get().onBind(intent))
        @Suppress("UNCHECKED_CAST")
        return controller.get() as T
    }

    /** Time passes for the app by [minutes] (its clock is Joda's). */
    fun advanceAppClock(minutes: Int) = DateTimeUtils.setCurrentMillisOffset(minutes * 60_000L)

    fun controller(video: VideoActivity) = VideoActivity::class.java.getDeclaredField("playbackController")
        .apply { isAccessible = true }.get(video) as LanroviaPlaybackController

    /**
     * The cast fails if the controller holds another player type, so this only works once
     * followPlayer has returned.
     */
    fun player(video: VideoActivity) = controller(video).mMediaPlayer as ExoMediaPlayer

    /** The window creates the video surface, as it does once the player's view is on screen. */
    fun createSurface(video: VideoActivity) {
        val view = video.findViewById<SurfaceView>(R.id.fullscreen_content)
        val fake = (shadowOf(view) as ShadowSurfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        // Every holder call goes to the shadow's fake except getSurface, which returns a real
        // Surface over a new SurfaceTexture.
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        // The callbacks are copied first, so a callback that changes the holder's list cannot
        // break the loop.
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /** A finger taps [child] of [list]. */
    fun tap(list: RecyclerView, child: View) {
        // Centre of the child in the list's coordinates, since left and top are measured from the
        // parent.
        val x = child.left + child.width / 2f
        val y = child.top + child.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Up follows down by 50 ms, a short tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Signs in and opens the details of movie [id], as the movie grid and the home lists open them. */
    fun openMovie(id: String): Activity {
        startSignedIn()
        val details = launch(MovieDetailActivity::class.java, Intent(app, MovieDetailActivity::class.java)
            .putExtra(MovieDetailActivity.ARG_ITEM_LINK, server.apiUrl() + "/media-vods/$id")).get()
        // Waits for the watch button to be inflated, then drops queued starts so that only the
        // player's start is left for followPlayer.
        runUntil { details.findViewById<View>(com.umee.tv.R.id.button_watch) != null }
        forgetStarted()
        return details
    }

    /** Follows the player the app starts from [from] and waits until it plays. */
    fun followPlayer(from: Activity): ActivityController<VideoActivity> {
        @Suppress("UNCHECKED_CAST")
        val video = followStarted(from) as ActivityController<VideoActivity>
        // Ready means an ExoMediaPlayer is set and in STATE_READY; no player or another type keeps
        // the wait going.
        runUntil { controller(video.get()).mMediaPlayer.let { it is ExoMediaPlayer && it.playerState == ExoMediaPlayer.STATE_READY } }
        return video
    }

    /** Clicks the channel called [name] in a channel strip. */
    fun clickChannel(strip: RecyclerView, name: String) {
        runUntil { strip.childCount > 0 }
        for (i in 0 until strip.adapter!!.itemCount) {
            // Each position is scrolled into view and given a short idle, so its holder is bound
            // before it is read.
            strip.scrollToPosition(i)
            idleFor(20)
            val holder = strip.findViewHolderForAdapterPosition(i) as? ChannelMediaRVAdapter.ChannelViewHolder
            // let { } turns performClick's Boolean into Unit, so the function returns at the first
            // match.
            if (holder?.channelMedia?.name == name) return holder.itemView.performClick().let { }
        }
        // Reached only when no bound holder in the whole adapter carries that name.
        throw AssertionError("No channel $name in the strip")
    }
}
