/*
 * Runs a LanroviaPlaybackController inside a fragment lifecycle. onCreate builds the controller
 * from the activity's intent extras, wires the subtitle and language delegates into it and
 * registers it for program-set changes, and onActivityCreated then sets up views and media. Pause
 * records the player's progress and resume writes it back before restarting, and the value is
 * saved in the instance state under "playback_position". Teardown runs in reverse: onStop
 * suspends, and onDestroy unregisters, suspends and destroys. The public methods forward to the
 * controller, and completion finishes the host activity.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import fi.lanrovia.hbx.api.client.tv.view.step.LanguageFragment
import fi.lanrovia.hbx.api.client.tv.view.step.SubtitleFragment
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController

import org.koin.android.ext.android.inject

/**
 * Base for playback screens: owns one LanroviaPlaybackController per onCreate and keeps the playback
 * position across pause and resume.
 */
abstract class AbstractPlaybackFragment : Fragment(), LanroviaPlaybackController.CompletionHandler {

    companion object

    internal val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Reads the controller live, so this, progress and isPlaying fail if called before onCreate
     * has set the lateinit controller.
     */
    val duration: Int get() = controller.playerDuration
    val progress: Int get() = controller.playerProgress
    val isPlaying: Boolean get() = controller.isPlaying


    /**
     * Last known player progress, or 0 when no saved state holds the key.
     */
    private var playbackPosition = 0
    /**
     * True only from onCreate until the end of the next onResume.
     */
    private var skipResume = false

    private lateinit var controller: LanroviaPlaybackController
    lateinit var languageDelegate: LanguageFragment
    lateinit var subtitleDelegate: SubtitleFragment

    fun playChannel(channel: ChannelMedia) {
        controller.openMedia(channel)
    }

    /**
     * Runs after onCreate, so the controller exists here, and setupMedia gets the raw extras,
     * unlike the constructor's Bundle fallback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        controller.initViews()
        controller.setupMedia(requireActivity().intent.extras)
    }

    override fun onCompletion() {
        requireActivity().finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller.setOrientation(newConfig.orientation)
        controller.scaleVideoView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getInt("playback_position", 0)
        }
        // The first onResume() after creation is skipped
        skipResume = true

        // Missing extras fall back to an empty Bundle, so the controller is built even without
        // intent data.
        controller = LanroviaPlaybackController(requireActivity(), requireActivity().intent.extras ?: Bundle(), null)
        controller.completionHandler = this

        // Each delegate is kept both here and on the controller, and the dialog methods below
        // reach them through the controller.
        subtitleDelegate = SubtitleFragment().setup(this, controller).also {
            controller.subtitleDelegate = it
        }
        languageDelegate = LanguageFragment().setup(this, controller).also {
            controller.languageDelegate = it
        }

        // Paired with the unregister at the start of onDestroy.
        channelMediaHolder.registerProgramSetChangedListener(controller)
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterProgramSetChangedListener(controller)
        controller.suspend()
        controller.destroy()
        super.onDestroy()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns true when the key is consumed, and only media stop is handled here; subclasses may
     * override to add keys.
     */
    open fun onKey(keyCode: Int, event: KeyEvent) = when(keyCode) {
        KeyEvent.KEYCODE_MEDIA_STOP -> {
            activity?.finish()
            true
        }
        else -> false
    }

    override fun onPause() {
        super.onPause()
        // Captured before controller.onPause() so it holds the position playback had reached.
        playbackPosition = controller.playerProgress

        controller.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!skipResume) {
            // A positive live progress replaces the stored value: with progress 0 and stored 4200
            // the player is set to 4200, while with progress 5000 it stays at 5000.
            if (controller.playerProgress > 0) {
                playbackPosition = controller.playerProgress
            }
            controller.playerProgress = playbackPosition
            controller.onResume()

        }
        skipResume = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate under the same key.
        outState.putInt("playback_position", playbackPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Suspends here as well as in onDestroy, because onStop can run without the fragment being
        // destroyed.
        controller.suspend()
        super.onStop()
    }

    fun pause() = controller.pause()

    fun play() = controller.play()

    fun seek(position: Int) = controller.seek(position)

    fun setChannelAccessDelegate(channelAccessDelegate: LanroviaPlaybackController.ChannelAccessDelegate) {
        controller.channelAccessDelegate = channelAccessDelegate
    }

    fun showLanguageDialog(styleId: Int) {
        controller.languageDelegate.showLanguageDialog(styleId)
    }

    fun showSubtitleDialog(styleId: Int) {
        controller.subtitleDelegate.showSubtitleDialog(styleId)
    }

    fun togglePlay() = controller.togglePlay()

}
