/*
 * Fetches HAL content on the IO dispatcher and starts the starter's prepared video session intent
 * after adding the playback link and session constraints. If the fetch returns no representation,
 * nothing is launched and the session-create task stays set. If there is no intent, the task is
 * still cleared.
 */
package app.cast.playback

import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaybackIntentLauncher(private val starter: PlaybackStarterDelegate, private val halUris: Array<String>, private val queryFlags: Int) {

    suspend fun launch() {
        withContext(Dispatchers.IO) {
            val queryData = HalAPI.getHal(starter.mContext, halUris, queryFlags)
            queryData.responseRR?.also { rr ->
                starter.mVideoSessionIntent?.also { intent ->
                    rr.getLinkByRel(starter.mContext.getString(R.string.hal_link_playback_uri))?.also { playback ->
                        playback.href?.also { link ->
                            // Pass the playback link on as the stream URI.
                            intent.putExtra("stream_uri", link)
                        }
                    }
                    // Constraints are added only after the stream URI, so the intent is complete
                    // before it is started.
                    HalAPI.populateSessionConstraints(rr, intent)
                    // The activity is started even when no playback link was found, just without
                    // the stream_uri extra.
                    starter.mContext.startActivity(intent)
                }
                starter.mSessionCreateTask = null
            }
        }
    }
}
