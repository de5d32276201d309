/*
 * Gets HAL data for one content id on the main thread, turns it into a RecordingProgramMedia and
 * returns the raw HAL response.
 */
package app.cast.playback

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the recording and, when a cast session is connected, starts playback on it.
suspend fun PlaybackStarterDelegate.loadRecording(
    contentId: String,
    limit: Int,
) = withContext(Dispatchers.Main) {
    val halAPI = HalAPI.getHal(mContext, arrayOf(contentId), limit)
    // A null response ends the coroutine with null and leaves mSessionCreateTask untouched.
    val hal = halAPI.responseRR ?: return@withContext null
    val recording = HalObjectInstantiator.getObjectFromReadableRepresentation(hal) as RecordingProgramMedia

    mCastSession?.let {
        if (it.isConnected) {
            startCastPlayback(recording)
        }
    }

    // Cleared whether or not cast playback was started.
    mSessionCreateTask = null
    hal
}
