/*
 * Fetches a HAL resource and wraps it as a cast credentials form, returning null and logging a
 * warning unless the response code is 200 and a representation was parsed.
 */
package app.cast.playback

import android.util.Log
import fi.lanrovia.hbx.api.hal.datastructures.forms.CastCredentialsForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate

class CastCredentialsFetcher(private val starter: PlaybackStarterDelegate, private val halUri: String) {

    suspend fun fetch(): CastCredentialsForm? {
        val queryData = HalAPI.getHal(starter.mContext, arrayOf(halUri))

        // Both checks are needed, so a 200 response without a parsed representation still yields
        // null.
        return if (queryData.halReader.responseCode == 200 && queryData.responseRR != null) {
            CastCredentialsForm(queryData.responseRR)
        } else {
            Log.w(PlaybackStarterDelegate.TAG, "Error fetching cast credentials form.")
            null
        }
    }
}
