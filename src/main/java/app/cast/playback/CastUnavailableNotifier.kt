/*
 * Loads a channel media resource on the main dispatcher and, when a connected cast session exists,
 * tries to start remote playback for it, showing a short toast when that attempt does not succeed.
 * Every path that gets a representation clears the starter's session-create task. The fetched
 * representation is returned in all cases, or null when the fetch produced none.
 */
package app.cast.playback

import android.util.Log
import android.widget.Toast
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CastUnavailableNotifier(private val starter: PlaybackStarterDelegate, private val halUri: String) {

    suspend fun resolve(): ReadableRepresentation? = withContext(Dispatchers.Main) {
        val queryData = HalAPI.getHal(starter.mContext, arrayOf(halUri))

        queryData.responseRR?.also { rr ->
            val media = HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as ChannelMedia

            if (starter.mCastSession != null && starter.mCastSession!!.isConnected) {
                // Remote playback is only attempted when the media carries a credentials form link
                // with an href.
                if (media.castCredentialsFormLink?.href != null) {
                    val remoteMedia = starter.startCastPlayback(media)
                    if (remoteMedia != null) {
                        starter.mSessionCreateTask = null
                        // Returning here on success skips the toast and the clearing below.
                        return@withContext queryData.responseRR
                    }
                }

                Log.w(PlaybackStarterDelegate.TAG, "Cast credentials form href was null")
                withContext(Dispatchers.Main) {
                    Toast.makeText(starter.mContext,
                        StringService.getText(starter.mContext, R.string.error_casting_not_available), Toast.LENGTH_SHORT)
                        .apply { show() }
                }
                starter.mSessionCreateTask = null
            } else {
                // With no connected session, no toast is shown and the task is just cleared.
                starter.mSessionCreateTask = null
            }
        }

        return@withContext queryData.responseRR
    }
}
