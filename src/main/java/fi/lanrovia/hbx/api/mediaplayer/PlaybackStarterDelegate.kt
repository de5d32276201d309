/*
 * Decides where playback of a piece of media starts: on a connected Cast session, on a remote
 * playback device reached through a cast-intent form, or locally in VideoActivity. Each
 * createPlaybackIntent overload first checks that it runs on the main thread. It then drops the
 * request while a session-create task is running, refreshes the Cast session and branches on the
 * result. Local VOD and recording playback first runs a SessionCreateAsyncHALContentTask. Its
 * result arrives in onAsyncHALContentTaskDone, which reads the redirect location and either starts
 * the stored intent or switches to casting. The overloads and that callback share
 * mSessionCreateTask, pendingTaskId, currentMedia, mVideoSessionIntent and mCastSession, so each
 * start sets them before its task executes.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import app.cast.playback.CastCredentialsFetcher
import app.cast.playback.CastUnavailableNotifier
import app.cast.playback.PlaybackIntentLauncher
import app.cast.playback.loadCast
import app.cast.playback.loadRecording
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultTransform
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.TransformedResult
import com.google.android.gms.common.internal.Preconditions
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.app.LanroviaMobileApplication
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.cast.mapToMediaInfo
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.util.runOnUiThread
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.CastCredentialsForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.CastIntentForm
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

/**
 * Acts as the callback target for its own HAL tasks so that session-create and cast-form results
 * come back here. Each of the four shown callbacks first forwards to mCBbHandler, so the caller
 * still sees task progress.
 */
class PlaybackStarterDelegate(
        context: Context,
        private val mCBbHandler: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks)
    : PlaybackStarterDelegateBase(context), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
    /**
     * Session-create task of the current request. isSessionTaskRunning reads it to reject
     * overlapping starts, and it is set back to null when a task is canceled or completes.
     */
    var mSessionCreateTask: SessionCreateAsyncHALContentTask? = null

    /**
     * Built before the session task executes. onAsyncHALContentTaskDone later adds stream_uri and
     * the session constraints, then starts it, so it must belong to the same request as
     * pendingTaskId.
     */
    var mVideoSessionIntent: Intent? = null

    /**
     * Media of the pending session request. The done callback maps it to a media info bundle or
     * casts it. The VOD, recording and trailer paths set it, but the ProgramMedia path does not.
     */
    private var currentMedia: Media? = null

    /**
     * onAsyncHALContentTaskDone handles a result as a playback session only when the result's
     * taskID equals this value.
     */
    private var pendingTaskId: Int = 0

    /**
     * Refreshed from the shared CastContext by refreshCastSession. When R.bool.enable_cast is
     * false it keeps its previous value, which starts as null.
     */
    var mCastSession: CastSession? = null

    /**
     * Single thread for the coroutines that load casts, push forms and launch intents, so these
     * run one after another and off the main thread.
     */
    private val dispatcher = newSingleThreadContext("intentLauncher")

    /**
     * Returns the link unchanged, or logs it, shows the given string resource as a short toast and
     * returns null, so that callers can write `?: return`.
     */
    private fun requireLink(link: Link?, @StringRes errorResId: Int): Link? {
        if (link == null) {
            Log.e(TAG, "Media resource link was null")
            Toast.makeText(mContext,
                    StringService.getText(mContext, errorResId),
                    Toast.LENGTH_SHORT).show()
            return null
        }
        return link
    }

    /**
     * Channel playback needs no session task. With a connected Cast session it casts when the
     * channel has a credentials form link, and otherwise leaves the outcome to
     * CastUnavailableNotifier. Without a session it goes remote or starts VideoActivity directly
     * with the channel id as stream_id.
     */
    override fun createPlaybackIntent(channel: ChannelMedia) {
        Preconditions.checkMainThread("Must be called from the main thread.")

        // A running session-create task makes every overload return silently, so repeated taps
        // while a session is being created are ignored.
        if (isSessionTaskRunning()) {
            return
        }

        refreshCastSession()

        // Playback when no Chromecast session is connected: remote device or local player.
        fun handleNoCastSession() {

            // The remote route applies when the default route is not selected and the selected
            // device's profile differs from that one profile string. A null selected device also
            // makes the comparison true.
            if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                    LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
                fetchCastIntentForm(channel)
                return
            }

            // If default route was not selected, then we have no business locally,
            // the fetchCastIntentForm above will take us to the remote device.
            if (LanroviaMobileApplication.isDefaultRouteSelected) {
                // Reached only on the default route. When the route is not the default but the
                // device has that profile, neither branch runs and nothing starts.
                val playbackIntent = Intent(mContext, VideoActivity::class.java)
                playbackIntent.putExtra("stream_id", channel.channelId)
                playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL)
                // The context need not be an Activity (e.g. the push message service).
                playbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                mContext.startActivity(playbackIntent)
                mVideoSessionIntent = playbackIntent
            }
        }

        // startCastPlayback fetches credentials through castCredentialsFormLink, so a channel
        // without that href is routed to CastUnavailableNotifier instead.
        if (mCastSession?.isConnected == true) {
            GlobalScope.launch(dispatcher) {
                if (channel.castCredentialsFormLink?.href == null) {
                    CastUnavailableNotifier(this@PlaybackStarterDelegate, channel.resourceHref).resolve()
                } else {
                    startCastPlayback(channel)
                }
            }
        } else {
            handleNoCastSession()
        }
    }

    /**
     * Program playback depends entirely on recordingLink. On Cast the recording href is loaded
     * through loadRecording. Locally, PlaybackIntentLauncher receives the href together with a
     * fixed string and the task id.
     */
    override fun createPlaybackIntent(media: ProgramMedia, taskId: Int) {
        Preconditions.checkMainThread("Must be called from the main thread.")

        if (isSessionTaskRunning()) {
            return
        }

        fun handleNoCastSession() {
            if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                    LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
                fetchCastIntentForm(media)
                return
            }

            // Only the VOD mode and the poster are set here. The stream itself comes from what
            // PlaybackIntentLauncher does with the recording href.
            val startPlaybackIntent = Intent(mContext, VideoActivity::class.java).apply {
                putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                putExtra("stream_poster", media.posterHref)
            }
            mVideoSessionIntent = startPlaybackIntent

            media.recordingLink?.also {l ->
                val limiterDummy = "playback-session"

                // Runs on the single-thread dispatcher, which keeps the launcher's work off the
                // main thread.
                GlobalScope.launch(dispatcher) {
                    PlaybackIntentLauncher(this@PlaybackStarterDelegate,
                            arrayOf(l.href, limiterDummy), taskId).launch()
                }
            }
        }

        // Without a recording link the method returns before it creates a task or reads the Cast
        // session.
        val playbackLink = media.recordingLink ?: return

        // Stored together with pendingTaskId so that a completed result carrying taskId is treated
        // as this request's session.
        mSessionCreateTask = SessionCreateAsyncHALContentTask(this, taskId)

        pendingTaskId = taskId

        refreshCastSession()

        if (mCastSession?.isConnected == true) { // Chromecast
            GlobalScope.launch(dispatcher) {
                loadRecording(playbackLink.href, taskId)
            }
        } else {
            handleNoCastSession()
        }
    }

    /**
     * VOD playback requires playbackLink and toasts general_unavailable without it. On Cast the
     * media goes through startCastPlayback. Locally a session-create task runs against
     * playbackLink, and onAsyncHALContentTaskDone finishes the start.
     */
    override fun createPlaybackIntent(media: VodMedia, taskID: Int) {
        Preconditions.checkMainThread("Must be called from the main thread.")

        if (isSessionTaskRunning()) {
            return
        }

        val playbackLink = requireLink(media.playbackLink, R.string.general_unavailable) ?: return

        fun handleNoCastSession() {
            if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                    LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
                fetchCastIntentForm(media)
                return
            }
            val startPlaybackIntent = Intent(mContext, VideoActivity::class.java).apply {
                putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
                putExtra("stream_poster", media.posterHref)
            }
            mVideoSessionIntent = startPlaybackIntent

            // Set before executeOnExecutor because the done callback matches the result against it
            // as soon as the task completes.
            pendingTaskId = taskID
            mSessionCreateTask = SessionCreateAsyncHALContentTask(this, taskID).apply {
                // An empty JSON body is attached before the task runs.
                setJsonData("")
            }
            // Runs on the thread-pool executor, so this request does not queue behind other
            // AsyncTasks on the serial executor.
            mSessionCreateTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.href)
        }

        // Set before branching, so both the local intent built in the callback and a later switch
        // to casting use this media.
        currentMedia = media

        refreshCastSession()

        if (mCastSession?.isConnected == true) { // Chromecast
            GlobalScope.launch(dispatcher) {
                startCastPlayback(media)
            }
        } else {
            handleNoCastSession()
        }

    }

    /**
     * On Cast a recording is loaded by resourceHref, yet playbackLink must still exist to get that
     * far. The local path matches VOD except that no JSON body is set on the task.
     */
    override fun createPlaybackIntent(media: RecordingProgramMedia, taskId: Int) {
        Preconditions.checkMainThread("Must be called from the main thread.")

        if (isSessionTaskRunning()) {
            return
        }

        val playbackLink = requireLink(media.playbackLink,
                R.string.recordings_unavailable_recording) ?: return

        refreshCastSession()

        if (mCastSession?.isConnected == true) { // Chromecast
            GlobalScope.launch(dispatcher) {
                loadRecording(media.resourceHref, taskId)
            }
            return
        }

        // Not using Chromecast

        if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
            fetchCastIntentForm(media)
            return
        }

        // The task, pendingTaskId, currentMedia and mVideoSessionIntent are all assigned before
        // the execute call below, because the done callback reads all four.
        mSessionCreateTask = SessionCreateAsyncHALContentTask(this, taskId)

        pendingTaskId = taskId

        currentMedia = media

        val startPlaybackIntent = Intent(mContext, VideoActivity::class.java).apply {
            putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
            putExtra("stream_poster", media.posterHref)
        }
        mVideoSessionIntent = startPlaybackIntent

        mSessionCreateTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.href)

    }

    /**
     * On Cast, trailer playback casts the whole media through startCastPlayback, which uses
     * castHref and not trailerLink. Locally, a session is created only when trailerRequireSession
     * returns true. Otherwise VideoActivity starts at once.
     */
    override fun createTrailerPlaybackIntent(media: VodMedia, taskID: Int) {
        Preconditions.checkMainThread("Must be called from the main thread.")

        if (isSessionTaskRunning()) {
            return
        }

        val trailerLink = requireLink(media.trailerLink, R.string.general_unavailable) ?: return

        refreshCastSession()

        if (mCastSession?.isConnected == true) { // Chromecast
            GlobalScope.launch(dispatcher) {
                startCastPlayback(media)
            }
            return
        }

        // Not using Chromecast

        if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
            fetchCastIntentForm(media)
            return
        }

        pendingTaskId = taskID

        currentMedia = media

        val startPlaybackIntent = Intent(mContext, VideoActivity::class.java).apply {
            putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD)
            putExtra("stream_poster", media.posterHref)
        }
        mVideoSessionIntent = startPlaybackIntent

        // The session branch sends the trailer href to the session task, with the same empty body
        // and the same callback handling as VOD.
        if (media.trailerRequireSession()) {
            mSessionCreateTask = SessionCreateAsyncHALContentTask(this, taskID).apply {
                setJsonData("")
            }
            mSessionCreateTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trailerLink.href)
        } else {
            startPlaybackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without a session there is no redirect, so the media info bundle carries the trailer
            // href and no stream_uri is added.
            startPlaybackIntent.putExtra("media_info_bundle",
                    media.mapToMediaInfo(mContext, trailerLink.href, null))
            mContext.startActivity(startPlaybackIntent)
            // No session task belongs to this start.
            mSessionCreateTask = null
        }
    }

    /**
     * Runs an AsyncHALContentTask on castIntentFormLink under the
     * ASYNC_TASK_FETCH_CAST_INTENT_FORM id. onAsyncHALContentTaskDone then picks the option
     * matching the selected device and submits the form. Without the link only a warning is
     * logged.
     */
    @Suppress("DEPRECATION")
    fun fetchCastIntentForm(media: Media) {
        media.castIntentFormLink?.let {
            AsyncHALContentTask(this, ASYNC_TASK_FETCH_CAST_INTENT_FORM)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it.href)
        } ?: Log.w(TAG, "Resource was empty!")
    }

    /**
     * Each returned callback keeps its own toast flags. An idle state with an error reason shows
     * one error toast and stops the client. Buffering shows the casting toast once and clears the
     * error flag, and so does every other state. For example, IDLE with error, then BUFFERING,
     * then IDLE with error again shows the error toast twice but the casting toast only once.
     */
    fun createCallbackHandler(remoteMediaClient: RemoteMediaClient, castSession: CastSession)
            : RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {

        private var errorToastShown: Boolean = false
        private var castingToastShown: Boolean = false

        override fun onSendingRemoteMediaRequest() {
        }

        override fun onStatusUpdated() {
            Preconditions.checkMainThread("Must be called from the main thread.")

            // Status updates are ignored until the client has a media status.
            val mediaStatus = remoteMediaClient.mediaStatus ?: return
            when (mediaStatus.playerState) {
                MediaStatus.PLAYER_STATE_IDLE -> {
                    if (mediaStatus.idleReason == MediaStatus.IDLE_REASON_ERROR) {
                        if (!errorToastShown) {
                            Toast.makeText(mContext, StringService.getText(mContext,
                                    R.string.video_error_text_cast_playback),
                                    Toast.LENGTH_SHORT).show()
                            errorToastShown = true
                        }
                        // The stop is sent on every error update, even when the toast has already
                        // been shown.
                        remoteMediaClient.stop()
                    }
                }
                MediaStatus.PLAYER_STATE_BUFFERING -> {
                    if (!castingToastShown) {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.cast_casting_to_device, castSession.castDevice?.friendlyName),
                                Toast.LENGTH_SHORT).show()
                        castingToastShown = true
                    }
                    errorToastShown = false
                }
                else -> errorToastShown = false
            }
        }

        override fun onAdBreakStatusUpdated() {
        }

        override fun onQueueStatusUpdated() {
        }

        override fun onMetadataUpdated() {
        }

        override fun onPreloadStatusUpdated() {
        }
    }

    /**
     * True only for a task in RUNNING state. A task that was created but never executed (PENDING),
     * or one that has FINISHED, does not block new requests.
     */
    fun isSessionTaskRunning(): Boolean {
        return mSessionCreateTask?.let {
            it.status == AsyncTask.Status.RUNNING
        } ?: false
    }

    /**
     * currentCastSession may be null, and callers treat a null session as not connected.
     */
    fun refreshCastSession() {
        Preconditions.checkMainThread("Must be called from the main thread.")

        if (mContext.resources.getBoolean(R.bool.enable_cast)) {
            val castContext = CastContext.getSharedInstance(mContext)
            mCastSession = castContext.sessionManager.currentCastSession
        }
    }

    /**
     * Works in two steps: it fetches the credentials form on the IO dispatcher, then submits it
     * with HalAPI.sendFormAsync and awaits the response. It returns null when the media has no
     * form link, the fetch yields no form, or the response has no representation.
     */
    suspend fun fetchCastCredentials(media: Media): CastCredentials? {
        if (media.castCredentialsFormLink == null) return null
        var credentials: CastCredentials? = null
        media.castCredentialsFormLink?.href?.let { link ->
            val fetcher: CastCredentialsForm? = withContext(Dispatchers.IO) {
                CastCredentialsFetcher(this@PlaybackStarterDelegate, link).fetch()
            }
            fetcher?.let {
                credentials = HalAPI.sendFormAsync(mContext, it).await().responseRR?.let { representation ->
                    val properties = representation.properties
                    // Only String-to-String entries are passed on
                    val stringProperties = if (properties.all { e -> e.key is String && e.value is String }) {
                        properties
                    } else {
                        Log.w("asMapOfType", "Type check failed, filtering map content")
                        properties.filter { e -> e.key is String && e.value is String }
                    }
                    // Both branches leave only String keys and String values in the map.
                    CastCredentials.fromPropertiesMap(stringProperties as Map<String, String>)
                }
            }
        }
        return credentials
    }

    /**
     * Calls load on the main dispatcher and chains a transform onto it. On success the given
     * callback is unregistered on the UI thread and null is returned. On failure the readable
     * status code is logged and the status is passed on unchanged.
     */
    suspend fun loadRemoteMedia(client: RemoteMediaClient, data: MediaLoadRequestData,
                                callback: RemoteMediaClient.Callback): TransformedResult<Result> = coroutineScope {
        withContext(Dispatchers.Main) {
                    client.load(data).then(object : ResultTransform<RemoteMediaClient.MediaChannelResult, Result>() {
                        override fun onSuccess(mediaChannelResult: RemoteMediaClient.MediaChannelResult): PendingResult<Result>? {
                            mContext.runOnUiThread { client.unregisterCallback(callback) }
                            return null
                        }

                        override fun onFailure(status: Status): Status {
                            Log.w(TAG, "Load failed: ${CastStatusCodes.getStatusCodeString(status.statusCode)}")
                            return super.onFailure(status)
                        }
                    })
                }
            }

    /**
     * Looks up credentials, maps the media to MediaInfo with castHref (or an empty string when
     * castHref is null), then hands it to loadCast. When no credentials are found, the main
     * dispatcher shows the casting-unavailable toast.
     */
    suspend fun startCastPlayback(media: Media) = coroutineScope {
        fetchCastCredentials(media)?.let { credentials ->
            // TODO Remove unsafe cast
            val info = (media as CastableMedia).mapToMediaInfo(mContext, media.castHref ?: "", credentials)
            loadCast(info)
        } ?: withContext(Dispatchers.Main) {
            Toast.makeText(mContext, StringService.getText(mContext,
                    R.string.error_casting_not_available), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {
        mCBbHandler.onPreExecuteAsyncHALContentTask(taskID)
    }

    /**
     * Clearing the task lets the next start build a fresh one.
     */
    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        mCBbHandler.onAsyncHALContentTaskCanceled(taskID)
        mSessionCreateTask = null
    }

    /**
     * The result is forwarded before it is handled here. A null body ends handling unless the
     * taskID is in SKIP_NULL_CHECK_TASKS. A matching pendingTaskId needs a redirect location and
     * plays it locally or by casting. The cast-form id instead submits the device's option. Every
     * path clears mSessionCreateTask and returns false.
     */
    @Suppress("DEPRECATION")
    override fun onAsyncHALContentTaskDone(taskID: Int, resource: ReadableRepresentationAdapter?,
            response: HalResponse<ReadableRepresentation>): Boolean {
        mCBbHandler.onAsyncHALContentTaskDone(taskID, resource, response)

        val result = response.body

        mSessionCreateTask.let { task ->
            if (AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) || result != null) {

                if (pendingTaskId == taskID) {
                    // With no redirect location, the server's error "message" value is shown, or
                    // error_server_no_data when that value is absent, as a long toast.
                    if (task?.redirectLocation == null) {
                        Toast.makeText(mContext, response.error?.getValue("message", null)
                                as String?
                                ?: StringService.getText(
                                        mContext, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
                        mSessionCreateTask = null
                        return false
                    }

                    // The session is checked again here because the user may have connected or
                    // disconnected Cast while the session task was running.
                    refreshCastSession()

                    // Start playback at the redirect location
                    task.redirectLocation?.let {l ->
                        currentMedia?.also {media ->
                            if (mCastSession == null || !mCastSession!!.isConnected) {
                                mVideoSessionIntent?.apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    putExtra("stream_uri", l)
                                    if (media is CastableMedia) {
                                        putExtra("media_info_bundle",
                                                media.mapToMediaInfo(mContext, l, null))
                                    }
                                    // The task's session constraints are copied into the intent
                                    // before it starts, together with the redirect set as
                                    // stream_uri.
                                    task.populateSessionConstraints(this)
                                    mContext.startActivity(this)
                                }
                            } else {
                                // startCastPlayback treats the media as CastableMedia.
                                GlobalScope.launch(dispatcher) {
                                    startCastPlayback(media)
                                }
                            }
                        }
                    }
                } else if (ASYNC_TASK_FETCH_CAST_INTENT_FORM == taskID) { // Pushing remote playback
                    // The option chosen is the first one whose label ends the selected device's
                    // title. For example, a title "Hall STB" with options labelled "TV" and "STB"
                    // selects "STB". With no match or no selected device, nothing is sent.
                    val form = CastIntentForm(requireNotNull(result))
                    LanroviaMobileApplication.selectedPlaybackDevice?.also { device ->
                        form.options.firstOrNull { device.title.endsWith(it.label) }?.let {

                            form.selectedOption = it

                            val msg = mContext.getString(R.string.cast_casting_to_device, device.title)
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()

                            // The filled form is submitted on the dispatcher under
                            // ASYNC_TASK_PUSH_TO_STB, and only after the casting toast has been
                            // shown.
                            GlobalScope.launch(dispatcher) {
                                HalAPI.sendFormAsync(mContext, form,
                                        ASYNC_TASK_PUSH_TO_STB).await()
                            }
                        }
                    }
                }
            } else {
                // A null body for a task that is not in the skip list ends the task here without
                // further handling.
                mSessionCreateTask = null
                return false
            }
        }

        // Reached after a successful session start or a form push, so the next request is not
        // blocked by this task.
        mSessionCreateTask = null

        return false
    }

    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        mCBbHandler.registerOnFinishedListener(asyncTask)
    }

    /**
     * Uses the same three-way test as the start methods: a connected Cast session gives
     * CHROMECAST, the remote-route condition gives HICAST, and everything else gives LOCAL.
     */
    override fun getPlaybackLocation(media: Media?): PlaybackStarterDelegateBase.PlaybackLocation {
        Preconditions.checkMainThread("Must be called from the main thread.")

        refreshCastSession()

        return if (mCastSession?.isConnected == true) {
            PlaybackStarterDelegateBase.PlaybackLocation.CHROMECAST
        } else if (!LanroviaMobileApplication.isDefaultRouteSelected &&
                LanroviaMobileApplication.selectedPlaybackDevice?.profile != "hiboxapp/xrtv/device/cc") {
            PlaybackStarterDelegateBase.PlaybackLocation.HICAST
        } else {
            PlaybackStarterDelegateBase.PlaybackLocation.LOCAL
        }
    }

    override val callbackContext: Context get() = mContext

    companion object {
        /**
         * Used as the log tag throughout the class.
         */
        val TAG: String = PlaybackStarterDelegate::class.java.simpleName
        /**
         * Resource ids serve as task ids. This one tags the form submission that pushes playback
         * to the remote device.
         */
        val ASYNC_TASK_PUSH_TO_STB = R.id.async_task_push_to_device
        /**
         * Task id that onAsyncHALContentTaskDone compares against to recognise a fetched
         * cast-intent form.
         */
        val ASYNC_TASK_FETCH_CAST_INTENT_FORM = R.id.async_task_fetch_extended_media_devices
    }
}
