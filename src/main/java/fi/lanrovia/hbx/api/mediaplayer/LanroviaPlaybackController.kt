package fi.lanrovia.hbx.api.mediaplayer

import android.net.Uri
import android.util.Log
import android.view.View
import androidx.lifecycle.coroutineScope
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import kotlinx.coroutines.async

class LanroviaPlaybackController {

    companion object {

        val TAG = LanroviaPlaybackController::class.java.simpleName

    }

    /**
     * When playStream is false the channel opens even without a playback URI or link; only a
     * requested stream with neither goes to media resolution instead.
     */
    fun openChannel(media: ChannelMedia, playStream: Boolean) {
        if(!playStream || media.hasPlaybackUri() || media.hasPlaybackLink()) {

            // With no access delegate every channel opens; a delegate that refuses leaves playback
            // stopped with the placeholder shown, while program info and channel data still
            // update.
            if(channelAccessDelegate == null || channelAccessDelegate!!.shouldOpenChannel(media)) {

                placeholderImage?.visibility = View.INVISIBLE
                messageView?.visibility = View.INVISIBLE

                postSessionExpireForm()

                currentMedia = media
                streamUri = Uri.parse((currentMedia as ChannelMedia).playbackUrlHref)

                updateProgramInfo()
                updateChannelData()


                prepareCastMedia(currentMedia)

                // Any location other than LOCAL, or no playback starter at all, hands playback to
                // the starter and hides the local loading indicator.
                if(dataAccessActivity != null &&
                        dataAccessActivity?.playbackStarter?.getPlaybackLocation(media) !=
                        PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {

                    hideLoadingIndicator();
                    dataAccessActivity?.playbackStarter?.createPlaybackIntent(currentMedia, R.id.async_task_create_playback_session)

                } else {

                    if(media.hasPlaybackUri()) {
                        openStream();
                    } else if(media.hasPlaybackLink()) {
                        // A playback link must be resolved before streaming, so this work runs in
                        // the activity lifecycle scope and ends with it.
                        mActivity.lifecycle.coroutineScope.async {
                            OpenStreamCoroutine(this@LanroviaPlaybackController)
                        }
                    }
                }

            } else {

                currentMedia = media;

                mMediaPlayer?.stopPlayback()

                showPlaceholder()

                updateProgramInfo()
                updateChannelData()
            }

        } else {

            Log.w(TAG, "Stream has no uri defined.")
            cancelHide()

            mActivity.lifecycle.coroutineScope.async {
                ResolveMediaCoroutine(this@LanroviaPlaybackController)
            }
        }
    }

}
