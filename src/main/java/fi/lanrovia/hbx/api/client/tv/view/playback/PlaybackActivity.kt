/*
 * Hosts playback. onCreate picks a channel or VOD fragment from the "video_mode" extra, and falls
 * back to channel mode when that extra is missing or is not a VideoMode. The fragment is attached
 * only while the activity is resumed. Key presses go to the fragment first and reach the default
 * handling only when it declines them.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController.VideoMode

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PlaybackActivity : TVDataAccessActivity() {

    companion object {
        private val TAG = PlaybackActivity::class.java.simpleName
    }

    private lateinit var fragment: AbstractPlaybackFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        // When the intent has no extras, an empty Bundle is attached to it, so later reads of
        // intent.extras, such as the fragment's, get a non-null bundle.
        val extras = intent.extras ?: Bundle().also { intent.putExtras(it) }

        // Pick the playback fragment by video mode
        fragment = when (val mode = extras.get("video_mode") as? VideoMode ?: VideoMode.CHANNEL) {
            VideoMode.CHANNEL -> ChannelPlaybackFragment()
            VideoMode.VOD -> VodPlaybackFragment()
            else -> throw IllegalArgumentException("Unsupported video mode: $mode")
        }
    }

    override fun initData() {
    }

    /**
     * Logs only consumed keys. KEYCODE_MEDIA_STOP, for example, is consumed by the base fragment,
     * which then finishes this activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
            if (fragment.onKey(keyCode, event)) true.also { Log.d(TAG, "onKeyDown: keyCode=$keyCode event=$event") } else super.onKeyDown(keyCode, event)

    /**
     * commitNow runs the removal at once, so the fragment's teardown destroys its controller, and
     * onCreate builds a fresh one when onResume adds the same instance back.
     */
    override fun onPause() {
        super.onPause()

        // The fragment is removed while paused and added back on resume
        supportFragmentManager.beginTransaction().remove(fragment).commitNow()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // commitNow attaches the fragment synchronously, before onResume returns.
        supportFragmentManager.beginTransaction().add(R.id.osd_container, fragment).commitNow()
    }
}
