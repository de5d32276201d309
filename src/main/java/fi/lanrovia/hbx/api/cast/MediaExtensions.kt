/*
 * Converts a castable media item into a Cast MediaInfo, choosing stream type, content type,
 * metadata and artwork by the item's concrete type: live HLS for channels, buffered HLS for
 * recordings and buffered MP4 for video on demand. Each branch fills a MediaMetadata inside run
 * and ends that block with the built MediaInfo, which is what the branch returns. Logo and cover
 * URIs go through buildWebImage, which appends a height query parameter and records the pixel size
 * on the WebImage.
 */
package fi.lanrovia.hbx.api.cast

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import com.google.android.displaybitmaps.util.Utils
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import org.koin.core.get

/**
 * Any receiver that is not a ChannelMedia, RecordingProgramMedia or VodMedia throws
 * IllegalArgumentException; castCredentials may be null and is handed unchanged to getCCCustomData
 * in every branch.
 */
fun CastableMedia.mapToMediaInfo(context: Context, playbackHref: String, castCredentials: CastCredentials?): MediaInfo {
    return when (this) {
        is ChannelMedia -> {
            val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).run {
                putString(MediaMetadata.KEY_TITLE, title)
                putString(MediaMetadata.KEY_SUBTITLE, channelNumber)
                val ccCustomData = getCCCustomData(castCredentials)
                // The small logo wins over the large one, so at most one image is added, and none
                // when both are null.
                if (channelLogoUri != null) {
                    val webImage = buildWebImage(channelLogoUri!!.toUri())
                    addImage(webImage)
                } else if (channelLogoLargeUri != null) {
                    val webImage = buildWebImage(channelLogoLargeUri!!.toUri())
                    addImage(webImage)
                }

                // A live stream gets no duration; this MediaInfo is the value of the run block and
                // so of the branch.
                MediaInfo.Builder(playbackHref)
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setContentType("application/x-mpegurl")
                        .setMetadata(this)
                        .setCustomData(ccCustomData)
                        .build()
            }

            movieMetadata
        }
        is RecordingProgramMedia -> {
            val res = context.resources
            val channelMediaHolder = get<ChannelMediaHolder>()
            // Looks up the recording's channel through the Koin-provided holder; a missing channel
            // only drops the title suffix and the logo fallback.
            val programChannelMedia = channelMediaHolder.getChannelById(channelId)
            // For example, title News on a channel titled TV1 becomes "News ( TV1 )".
            val title = if (programChannelMedia == null) this.title else this.title + " ( " + programChannelMedia.title + " )"

            val movieMetadata = MediaMetadata().run {
                putString(MediaMetadata.KEY_TITLE, title)
                putString(MediaMetadata.KEY_SUBTITLE, description.orEmpty())

                val ccCustomData = getCCCustomData(castCredentials)
                // Uses the first of the configuration's locales when Utils.hasN() is true,
                // otherwise the single legacy locale field, to build the broadcast date calendar.
                val latest = if (Utils.hasN()) mStartTime.toCalendar(res.configuration.locales[0]) else mStartTime.toCalendar(res.configuration.locale)
                putDate(MediaMetadata.KEY_BROADCAST_DATE, latest)
                // The poster is preferred and used without a size; the channel logo is only the
                // fallback and is sized through buildWebImage.
                if (posterHref != null) {
                    val webImage = WebImage(Uri.parse(posterHref))
                    addImage(webImage)
                } else if (programChannelMedia?.channelLogoUri != null) {
                    val webImage = buildWebImage(programChannelMedia.channelLogoUri!!.toUri())
                    addImage(webImage)
                }

                MediaInfo.Builder(playbackHref)
                        .setContentType("application/x-mpegurl")
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setStreamDuration(mDuration?.toStandardDuration()?.millis ?: 0)
                        .setMetadata(this)
                        .setCustomData(ccCustomData)
                        .build()
            }

            movieMetadata
        }
        is VodMedia -> {
            val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).run {
                val res = context.resources
                putString(MediaMetadata.KEY_TITLE, title)
                // The resource flag vod_show_only_description is passed to getDescriptionAndPlot,
                // and a null result becomes an empty subtitle.
                putString(MediaMetadata.KEY_SUBTITLE, getDescriptionAndPlot(res.getBoolean(R.bool.vod_show_only_description)).orEmpty())

                val ccCustomData = getCCCustomData(castCredentials)
                var i = 0
                // The first image is the portrait cover, the rest are added as they are
                for (img in this@mapToMediaInfo.images) {
                    // Only the first image is scaled to 480x720 portrait; every image must have a
                    // non-null link, otherwise the !! throws.
                    val webImage = if (i++ == 0) {
                        buildWebImage(img.imageLinkHref!!.toUri(), 480, 720)
                    } else {
                        WebImage(Uri.parse(img.imageLinkHref))
                    }

                    addImage(webImage)
                }

                MediaInfo.Builder(playbackHref)
                        .setContentType("media/mp4")
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setStreamDuration(duration.toStandardDuration().millis)
                        .setMetadata(this)
                        .setCustomData(ccCustomData)
                        .build()
            }

            movieMetadata
        }
        else -> throw IllegalArgumentException()
    }
}

/**
 * Default landscape size is 720 wide and 480 high, so the URI gains height=480.
 */
fun buildWebImage(uri: Uri) = buildWebImage(uri, 720, 480)

/**
 * Only the height goes into the query; the width is recorded on the WebImage alone.
 * appendQueryParameter adds ?height=… or &height=… depending on whether the URI already has a
 * query, so the VOD cover call with 480, 720 appends height=720.
 */
fun buildWebImage(uri: Uri, width: Int, height: Int): WebImage {
    val builtUri = uri.buildUpon()
            .appendQueryParameter("height", height.toString())
            .build()
    return WebImage(builtUri, width, height)
}
