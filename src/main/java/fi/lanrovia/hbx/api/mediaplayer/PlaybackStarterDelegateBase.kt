/*
 * Provides the base for starting playback through a playback starter. Subclasses decide, per
 * media, whether playback is local or cast, and build a playback intent for each media type.
 * createPlaybackIntent(Media?, Int) picks the typed overload from the runtime type. The Link
 * overload first fetches the resource on the thread pool, then feeds the parsed Media into that
 * same dispatch.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.os.AsyncTask
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

abstract class PlaybackStarterDelegateBase(var mContext: Context) {

    companion object {
        val TAG = PlaybackStarterDelegateBase::class.java.simpleName
    }

    enum class PlaybackLocation {
        LOCAL, CHROMECAST, HICAST
    }

    /**
     * The controller compares the result with LOCAL and may pass null media when no channel is
     * chosen yet.
     */
    abstract fun getPlaybackLocation(media: Media?): PlaybackLocation

    fun createPlaybackIntent(resource: Link) {
        val playbackIntentTask = AsyncHALContentTask(object : AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
            override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?,
                                                   response: HalResponse<ReadableRepresentation>): Boolean {

                // The response body is assumed to be present and to parse as Media.
                val media = HalObjectInstantiator.getObjectFromReadableRepresentation(response.body!!) as Media
                createPlaybackIntent(media, R.id.async_task_create_playback_session)

                return false
            }

        }, R.id.async_task_create_playback_session)

        playbackIntentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource.href)
    }

    /**
     * The smart casts select the abstract typed overloads, so no recursion takes place.
     * RecordingProgramMedia is tested before ProgramMedia, so it wins if a media is both. Null and
     * other types do nothing, and the channel overload receives no task id.
     */
    fun createPlaybackIntent(media: Media?, taskID: Int) {
        if(media != null) {
            if (media is RecordingProgramMedia) {
                createPlaybackIntent(media, taskID)
            } else if (media is ProgramMedia) {
                createPlaybackIntent(media, taskID)
            } else if (media is VodMedia) {
                createPlaybackIntent(media, taskID)
            } else if (media is ChannelMedia) {
                createPlaybackIntent(media)
            }
        }
    }

    abstract fun createPlaybackIntent(media: RecordingProgramMedia, taskID: Int)
    abstract fun createPlaybackIntent(media: ProgramMedia, taskID: Int)
    abstract fun createPlaybackIntent(channel: ChannelMedia)
    abstract fun createPlaybackIntent(media: VodMedia, taskID: Int)
    abstract fun createTrailerPlaybackIntent(media: VodMedia, taskID: Int)

}
