package fi.lanrovia.hbx.api.mediaplayer

import android.net.Uri
import fi.lanrovia.hbx.api.hal.datastructures.Media
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Sets the player's video URI first, then stops playback if the coroutine is no longer active, or
 * else seeks to the session's stored position.
 */
fun CoroutineScope.setVideoUri(
    media: Media?,
    uri: Uri,
    controller: LanroviaPlaybackController
) {

    controller.mMediaPlayer?.setVideoURI(uri)
    if (!isActive) {
        // Clear resources
        controller.mMediaPlayer?.stopPlayback()
    } else {
        // Seek to the session position
        controller.mMediaPlayer?.seekTo(controller.sessionConstraints.position)
    }
}
