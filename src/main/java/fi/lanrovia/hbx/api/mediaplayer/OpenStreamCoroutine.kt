/*
 * Fetches a playback URL for channel media, then stores it as the controller's current stream URI
 * and opens the stream.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.net.Uri
import android.util.Log
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.loadStream(
    controller: LanroviaPlaybackController,
    media: ChannelMedia
) {
    val streamURI: String? = controller.fetchPlaybackUrl(media)
    // The fetch suspends, so the coroutine or activity may have ended meanwhile; a null URL is
    // skipped without a log.
    if (isActive && !controller.mActivity.isFinishing && !controller.mActivity.isDestroyed) {
        if (streamURI != null) {
            controller.mCurrentStreamUri = Uri.parse(streamURI)
            controller.openStream()
        }
    } else {
        Log.w(LanroviaPlaybackController.TAG, "Activity is closed, not continuing with open stream")
    }
}
