/*
 * Routes each kind of media to the Android TV playback screen or details screen. For each case it
 * builds an explicit Intent with string-keyed extras and starts it from the inherited context.
 * Channels go straight to playback and programs always go to details. Recordings and VOD titles go
 * to playback when they have a link, but first create a playback session on a background task when
 * the media requires one; the session response then supplies the stream URI and constraints. The
 * start helpers are the shared end point of the direct and session paths, and each one falls back
 * to details when its URI is null.
 */
package fi.lanrovia.hbx.api.client.tv

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase

class AndroidTvPlaybackStarterDelegate(context : Context) : PlaybackStarterDelegateBase(context) {

    /**
     * The media argument is ignored, so this holds even for null.
     */
    override fun getPlaybackLocation(media: Media?): PlaybackStarterDelegateBase.PlaybackLocation {
        // Playback is always done locally on Android TV
        return PlaybackStarterDelegateBase.PlaybackLocation.LOCAL
    }

    override fun createPlaybackIntent(channel: ChannelMedia) {
        val intent = Intent(mContext, PlaybackActivity::class.java)
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL)
        // Only the channel id is passed, so PlaybackActivity has to resolve the stream itself in
        // CHANNEL mode.
        intent.putExtra("stream_id", channel.channelId)
        // NEW_TASK lets the activity start from a context that is not an Activity. CLEAR_TOP
        // brings an existing PlaybackActivity instance in the task to the front and removes
        // activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mContext.startActivity(intent)
    }

    override fun createPlaybackIntent(media: ProgramMedia, taskID: Int) {
        // Programs always open the details view
        startProgramDetails(media)
    }

    override fun createPlaybackIntent(media: RecordingProgramMedia, taskID: Int) {
        // Without a playback link the recording cannot be played, so show its details instead
        if (!media.hasPlaybackLink()) {
            startProgramDetails(media)
            return
        }
        // The session path is asynchronous: this method returns at once, and playback starts later
        // from the callback, if at all.
        if (media.requiresSession()) {
            val task = SessionCreateAsyncHALContentTask(
                object : AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                    override fun onAsyncHALContentTaskDone(taskId : Int,
                                                           result : ReadableRepresentationAdapter?,
                                                           response : HalResponse<ReadableRepresentation>): Boolean {
                        // A response without a body starts nothing, neither playback nor the
                        // details fallback.
                        response.body?.let {
                            // PlaybackSession throws in its constructor when the response has no
                            // playback-url link, so the stream URI it yields is never null.
                            val session = PlaybackSession(it)
                            startRecordingPlayback(media, session.playbackUri, session.sessionConstraints)
                        }
                        return false
                    }
                },
                taskID
            )
            // The playback link is the session-creation resource passed to the task, not the
            // stream itself. The non-null assertion relies on hasPlaybackLink having returned true
            // above.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media.playbackLink!!.href)
        }
        else {
            // Without a session the playback link href is the stream URI itself, and no
            // constraints bundle is sent.
            startRecordingPlayback(media, media.playbackLink!!.href, null)
        }
    }

    override fun createPlaybackIntent(media: VodMedia, taskID: Int) {
        // If there is no video reference we should show the details view...
        if (!media.hasVideo()) {
            startVodDetails(media)
            return
        }
        // Mirrors the recording flow, but ends in startVodPlayback with preferTrailer false, so
        // the title stays unmarked.
        if (media.requiresSession()) {
            val task = SessionCreateAsyncHALContentTask(
                object : AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                    override fun onAsyncHALContentTaskDone(taskId : Int,
                                                           result : ReadableRepresentationAdapter?,
                                                           response : HalResponse<ReadableRepresentation>): Boolean {
                        response.body?.let {
                            val session = PlaybackSession(it)
                            startVodPlayback(media, session.playbackUri, session.sessionConstraints, false)
                        }
                        return false
                    }
                },
                taskID
            )
            // The non-null assertion relies on hasVideo having returned true above, which presumes
            // that hasVideo implies a playback link.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media.playbackLink!!.href)
        }
        else {
            startVodPlayback(media, media.playbackLink!!.href, null, false)
        }
    }

    override fun createTrailerPlaybackIntent(media: VodMedia, taskID: Int) {
        // If there is no trailer available, show the details view instead...
        if (!media.hasTrailer()) {
            startVodDetails(media)
            return
        }
        // Trailers use their own session flag and link, separate from the main video's.
        if (media.trailerRequireSession()) {
            val task = SessionCreateAsyncHALContentTask(
                object : AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                    override fun onAsyncHALContentTaskDone(taskId : Int,
                                                           result : ReadableRepresentationAdapter?,
                                                           response : HalResponse<ReadableRepresentation>): Boolean {
                        response.body?.let {
                            val session = PlaybackSession(it)
                            // preferTrailer true makes startVodPlayback append the trailer label
                            // to the title.
                            startVodPlayback(media, session.playbackUri, session.sessionConstraints, true)
                        }
                        return false
                    }
                },
                taskID
            )
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media.trailerLink!!.href)
        }
        else {
            startVodPlayback(media, media.trailerLink!!.href, null, true)
        }
    }

    fun startProgramDetails(media: ProgramMedia) {
        val intent = Intent(mContext, DetailsActivity::class.java)
        intent.putExtra(
            "mode",
            if (media is RecordingProgramMedia) DetailsActivity.Mode.RECORDING else DetailsActivity.Mode.PROGRAM
        )
        // Only the resource href is passed, so DetailsActivity must load the item itself.
        intent.putExtra("mediaItem", media.resourceHref)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mContext.startActivity(intent)
    }

    fun startRecordingPlayback(media: RecordingProgramMedia, uri: String?, sessionConstraint: Bundle?) {
        // If playback link is not available, we open the details view instead
        if (uri == null) {
            startProgramDetails(media)
            return
        }

        val intent = Intent(mContext, PlaybackActivity::class.java)
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
        intent.putExtra("stream_uri", uri)
        // The bundle is added only on the session path, so for direct links PlaybackActivity finds
        // no session_constraint_bundle extra at all.
        if (sessionConstraint != null) {
            intent.putExtra("session_constraint_bundle", sessionConstraint)
        }
        intent.putExtra("stream_title", media.title)
        intent.putExtra("stream_poster", media.posterHref)
        intent.putExtra("stream_description", media.description)
        // Shows the recording start as the date, a space, then the time. The time formatter is
        // taken from the context, while the date formatter is a shared one.
        intent.putExtra("primary-info",
            DateFormatHelper.dateFormat.print(media.mStartTime) + " " +
                DateFormatHelper.getTimeFormat(mContext).print(media.mStartTime))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mContext.startActivity(intent)
    }

    fun startVodDetails(media: VodMedia) {
        val intent = Intent(mContext, DetailsActivity::class.java)
        intent.putExtra("mode", DetailsActivity.Mode.VOD)
        intent.putExtra("mediaItem", media.resourceHref)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mContext.startActivity(intent)
    }

    /**
     * preferTrailer only changes the displayed title; the caller has already chosen the trailer or
     * main URI.
     */
    fun startVodPlayback(media: VodMedia, uri: String?, sessionConstraint: Bundle?, preferTrailer: Boolean) {
        // If there is no video uri, just open up the details view
        if (uri == null) {
            startVodDetails(media)
            return
        }

        val intent = Intent(mContext, PlaybackActivity::class.java)
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
        intent.putExtra("stream_uri", uri)
        intent.putExtra("stream_title",
            if (preferTrailer) "${media.title} (${StringService.getText(mContext, R.string.general_watch_trailer)})" else media.title)
        intent.putExtra("stream_poster", media.posterHref)
        intent.putExtra("stream_description",
            media.getShortDescription(mContext.resources.getBoolean(R.bool.vod_show_only_description)))
        if (sessionConstraint != null) {
            intent.putExtra("session_constraint_bundle", sessionConstraint)
        }
        // VOD items fill both info lines, director first and year second, whereas recordings fill
        // only primary-info with their start time.
        intent.putExtra("primary-info", media.director)
        intent.putExtra("secondary-info", media.yearString)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mContext.startActivity(intent)
    }
}
