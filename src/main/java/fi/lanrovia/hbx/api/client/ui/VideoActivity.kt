/*
 * Hosts video playback, handing nearly all player work to a LanroviaPlaybackController built in
 * onCreate from the intent extras, whose video mode chooses the layout. In channel mode with no
 * channels loaded, onPostCreate defers setup: it registers for channel set changes, and
 * onChannelsUpdated runs setupMedia with the held extras. The playback position is read from the
 * controller in onStop, saved and restored through the instance state, and pushed back in onStart.
 * skipResume stops the first onStart from resuming, since onPostCreate does the initial setup. A
 * session extend answered with 403 or 500 pauses playback.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import androidx.core.view.WindowCompat
import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import app.util.helpers.MiscHelpers
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ChannelListFragment
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController

class VideoActivity : DataAccessActivity(), ChannelListFragment.ChannelListCallbacks, ChannelMediaHolder.ChannelSetChangedListener {

    /**
     * Passed to the controller; built with the channel image width for both size arguments.
     */
    private var imageFetcher: ImageFetcher? = null

    private var imageWidth: Int = 0
    private var imageSize: Int = 0
    private var playerProgress: Int = 0
    /**
     * Set in onCreate and cleared at the end of the first onStart.
     */
    private var skipResume = false
    /**
     * Held only while waiting for channel data.
     */
    private var pendingExtras: Bundle? = null

    private var playbackController: LanroviaPlaybackController? = null


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has set the content view for the mode.
        playbackController?.initViews()

        val extras = intent.extras

        // Channel mode needs the channel list before media can be set up.
        if (playbackController?.videoMode == LanroviaPlaybackController.VideoMode.CHANNEL && channelMediaHolder.channelMediaList.isEmpty()) {
            channelMediaHolder.registerChannelSetChangedListener(this)
            pendingExtras = extras
        } else {
            playbackController?.setupMedia(extras)
        }
    }

    override fun initData() {
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        val lastRep = response.body
        // Only session-extend results are checked; every other task goes straight to the base
        // class.
        if (taskID == R.id.async_task_post_extend_form) {
            val lastResponse = getLastResponseCodeForTask(taskID)
            if (lastResponse == 403 || lastResponse == 500) {
                MiscHelpers.logWarnConcat("Session extend failed: ", getLastErrorMessageForTask(taskID).toString(), TAG)
                // Other failure codes leave playback running.
                playbackController?.pause()
            }
        }
        return super.onAsyncHALContentTaskDone(taskID, result, response)
    }

    override fun onChannelItemSelected(channelMedia: ChannelMedia) {
        playbackController?.openMedia(channelMedia)
    }


    override fun onChannelsUpdated() {
        // Unregisters first so later channel updates do not run setup again.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        playbackController?.setupMedia(pendingExtras)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Orientation is set before rescaling so the scaling uses the new orientation.
        playbackController?.setOrientation(newConfig.orientation)
        playbackController?.scaleVideoView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Makes the onStart that follows creation skip resuming.
        skipResume = true
        setTheme(R.style.VideoActivityTheme)
        // Theme and window feature come before super.onCreate and setContentView, since window
        // features must be requested before content is added.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)

        imageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        imageSize = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, imageWidth, imageSize)
        imageFetcher?.uniform = true

        var extras = intent.extras
        // The controller always gets a bundle, even when started without extras.
        if (extras == null) extras = Bundle()
        playbackController = LanroviaPlaybackController(this, extras, this.imageFetcher)
        mSessionManagerListener = playbackController?.sessionManagerListener
        playbackController?.let {video ->
            when (video.videoMode) {
                LanroviaPlaybackController.VideoMode.CHANNEL -> {
                    setContentView(R.layout.activity_video)
                    // Unregistered again in onDestroy.
                    channelMediaHolder.registerProgramSetChangedListener(video)
                }
                LanroviaPlaybackController.VideoMode.VOD -> setContentView(R.layout.activity_vod)
                LanroviaPlaybackController.VideoMode.NPTV -> setContentView(R.layout.activity_nptv)
                else -> {
                    setContentView(R.layout.activity_video)
                    Log.e(TAG, "Video mode is not set")
                }
            }
        }


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onDestroy() {
        // Unregistered before destruction so the holder no longer calls into the controller.
        playbackController?.let {  video ->
            channelMediaHolder.unregisterProgramSetChangedListener(video)
            video.suspend()
            video.destroy()
        }
        playbackController = null

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        playbackController?.onKeyDown(keyCode)
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)

        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)


        if (savedInstanceState != null) {
            // onRestoreInstanceState runs before onPostCreate, so the fetch is already underway
            // when onPostCreate waits for channels.
            if (channelMediaHolder.channelMediaList.isEmpty()) EPGService.runFetchChannelData(this)
            playerProgress = savedInstanceState.getInt(ARG_PLAYBACK_POSITION, 0)
            // Restores the mode written under "video_mode" in onSaveInstanceState.
            playbackController?.setupVideoMode(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the position captured in onStop.
        outState.putInt(ARG_PLAYBACK_POSITION, playerProgress)
        playbackController?.let { video ->
            video.videoMode?.let { videoMode ->
                outState.putSerializable("video_mode", videoMode)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        setCurrentScreenName("playback")
        if (playbackController != null && !skipResume) {
            // The controller's position wins when positive; e.g. controller 0 and a restored 42000
            // gives the controller 42000.
            if (playbackController?.playerProgress ?: 0 > 0) playerProgress = playbackController!!.playerProgress
            playbackController?.playerProgress = playerProgress
            playbackController?.onResume()
        }
        skipResume = false
    }

    override fun onStop() {
        // The base class cancels the pending requests of the activity, so it stops first: the
        // expire form that suspend posts must still reach the server.
        super.onStop()
        // Covers stopping while still waiting for channels.
        channelMediaHolder.unregisterChannelSetChangedListener(this)

        // Captured before pause and suspend run.
        playerProgress = playbackController?.playerProgress ?: 0
        playbackController?.onPause()
        playbackController?.suspend()
    }

    companion object {
        private val TAG: String = VideoActivity::class.java.simpleName
        val ARG_PLAYBACK_POSITION: String = "playback_position"
    }
}
