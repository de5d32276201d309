/*
 * Autoplays a MediaInfo on the current cast session from the main thread, after wiring a callback
 * handler to the session's remote media client and showing a short toast that names the target
 * device.
 */
package app.cast.playback

import android.widget.Toast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.umee.tv.R

import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlaybackStarterDelegate.loadCast(mediaInfo: MediaInfo) =
    withContext(Dispatchers.Main) {
        refreshCastSession()
        // refreshCastSession runs first so that mCastSession is current. With no session the block
        // yields null, while a session without a remote media client yields Unit, the same value
        // as a load that was started.
        val session = mCastSession ?: return@withContext null
        val remoteMediaClient = session.remoteMediaClient ?: return@withContext Unit

        // The one handler is both registered on the client and handed to loadRemoteMedia, so it
        // must be built from this client and session before either use.
        val callbackHandler =
            createCallbackHandler(
                remoteMediaClient = remoteMediaClient,
                castSession = session,
            )

        // Registers cast callback.
        remoteMediaClient.registerCallback(callbackHandler)

        // Autoplay makes playback begin as soon as the receiver has loaded the media.
        val request =
            MediaLoadRequestData
                .Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .build()

        Toast
            .makeText(
                mContext,
                mContext.getString(
                    R.string.cast_casting_to_device,
                    session.castDevice?.friendlyName,
                ),
                Toast.LENGTH_SHORT,
            ).show()

        PlaybackStarterDelegate.TAG
        mediaInfo.metadata?.getString("com.google.android.gms.cast.metadata.TITLE")
        loadRemoteMedia(
            client = remoteMediaClient,
            data = request,
            callback = callbackHandler,
        )
        Unit
    }
