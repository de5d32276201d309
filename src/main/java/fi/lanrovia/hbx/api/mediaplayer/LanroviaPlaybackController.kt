/*
 * Drives a video screen around a LanroviaMediaPlayer. It finds the activity's views, creates the
 * player through Koin with itself as the listener, and turns the player's prepare, buffering,
 * info, seek, completion and error callbacks into UI state. setupMedia chooses a path by video
 * mode. VOD and NPTV open a stream URI directly. Channels go through attachChannelList,
 * openChannelById, openMedia and openChannel down to openStream, which either hands off to the
 * activity's playback starter or launches setVideoUri. Positions pass through playerProgress into
 * the shared SessionConstraints, which supplies seek limits and session forms. The expected call
 * order is constructor, initViews, then setupMedia.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.displaybitmaps.util.Utils
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.umee.tv.R
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.cast.mapToMediaInfo
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SystemUiHider
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.ProvisionDelegate
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability
import org.joda.time.Period
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The constructor bundle is read only by init, to pick the video mode. mImageFetcher loads channel
 * logos and VOD posters; when it is null those images are simply not loaded.
 */
class LanroviaPlaybackController(
    val mActivity: FragmentActivity,
    bundle: Bundle,
    private val mImageFetcher: ImageFetcher?) : LanroviaMediaPlayer.OnPreparedListener, LanroviaMediaPlayer.OnBufferingUpdateListener, LanroviaMediaPlayer.OnCompletionListener, LanroviaMediaPlayer.OnErrorListener, LanroviaMediaPlayer.OnInfoListener, LanroviaMediaPlayer.OnSeekCompleteListener,
    SeekBar.OnSeekBarChangeListener,
    ChannelMediaHolder.ProgramSetChangedListener,
    View.OnClickListener,
    View.OnKeyListener,
    KoinComponent {

    /**
     * setupVideoMode sets this from ARG_VIDEO_MODE and falls back to CHANNEL. CHANNEL shows a
     * passive program progress bar. VOD and NPTV get a seek bar, a play/pause button and step
     * buttons.
     */
    enum class VideoMode {
        CHANNEL, VOD, NPTV
    }

    /**
     * openChannel asks this before starting any channel. A false answer stops the player and shows
     * the placeholder. When channelAccessDelegate is null, every channel is opened.
     */
    interface ChannelAccessDelegate {
        fun shouldOpenChannel(channel: ChannelMedia): Boolean
    }

    /**
     * Called from onCompletion, after the session expire form has been posted.
     */
    interface CompletionHandler {
        fun onCompletion()
    }

    /**
     * The context is held weakly; if it has already been collected, completion does nothing.
     */
    class DefaultCompletionHandler(context: Context) : CompletionHandler {
        private val contextReference = WeakReference(context)
        override fun onCompletion() {
            contextReference.get()?.let {
                Toast.makeText(it, R.string.playback_finished, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * initViews installs this handler for VOD and NPTV when the play/pause button exists. It shows
     * the same toast and, for an Activity, finishes it 3000 ms later.
     */
    class VODCompletionHandler(context: Context) : CompletionHandler {
        private val contextReference = WeakReference(context)
        override fun onCompletion() {
            contextReference.get()?.let { c ->
                Toast.makeText(c, R.string.playback_finished, Toast.LENGTH_LONG).show()
                if (c is Activity) {
                    // A Handler created without a Looper binds to the calling thread's looper, so
                    // onCompletion must run on a thread that has one.
                    Handler().postDelayed({ c.finish() }, 3000)
                }
            }
        }
    }

    /**
     * initAudioAssetFeatureLayout runs both from initViews and when the player reports rendering
     * start, so the track button is recomputed after the player knows its tracks.
     */
    interface LanguageDelegate {
        fun showLanguageDialog(styleId: Int)
        fun initAudioAssetFeatureLayout(): Boolean
        fun setOnCloseListener(listener: LanguageDialogListener)
    }

    interface LanguageDialogListener {
        fun onLanguageDialogClose(success: Boolean)
    }

    /**
     * Mirrors LanguageDelegate for subtitle tracks; the controller calls it at the same two
     * points.
     */
    interface SubtitleDelegate {
        fun showSubtitleDialog(styleId: Int)
        fun initSubtitleFeatureLayout(): Boolean
        fun setOnCloseListener(listener: SubtitleDialogListener)
    }

    interface SubtitleDialogListener {
        fun onSubtitleDialogClose(success: Boolean)
    }

    /**
     * The ARG_ keys are the bundle keys read by setupVideoMode and setupMedia.
     * ASYNC_TASK_POST_EXTEND_SESSION_FORM is the task id handed to every checkSessionEnd call.
     */
    companion object {
        @JvmField
        val ASYNC_TASK_POST_EXTEND_SESSION_FORM = R.id.async_task_post_extend_form
        val TAG: String = LanroviaPlaybackController::class.java.simpleName
        const val ARG_STREAM_URI = "stream_uri"
        const val ARG_STREAM_ID = "stream_id"
        const val ARG_VIDEO_TITLE = "stream_title"
        const val ARG_VIDEO_DESCRIPTION = "stream_description"
        const val ARG_MEDIA_INFO = "media_info_bundle"
        const val ARG_VIDEO_POSTER_LINK = "stream_poster"
        const val ARG_VIDEO_MODE = "video_mode"
    }

    /**
     * Read once, lazily, from the default shared preferences. When true, showErrorMessage prefers
     * the raw message passed to setErrorMessage, and initViews shows the analytics toggle.
     */
    private val developerFlag by lazy {
        PreferenceManager.getDefaultSharedPreferences(mActivity.baseContext)
            .getBoolean("DEVELOPER_VALUE", false)
    }

    inner class DefaultLanguageDelegate : LanguageDelegate {
        override fun setOnCloseListener(listener: LanguageDialogListener) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun showLanguageDialog(styleId: Int) {
            // The themed wrapper and the explicit style id both apply styleId to the dialog.
            val builder = AlertDialog.Builder(ContextThemeWrapper(mActivity, styleId), styleId)
            // Nothing is shown when the player, its audio capability or its track list is null.
            mMediaPlayer?.audioTrackCapability?.let { audioTrackCapability ->
                audioTrackCapability.availableAudioTracks?.let { availableTracks ->
                    val adapter = LanguageArrayAdapter(availableTracks, mActivity,
                        android.R.layout.simple_list_item_single_choice, availableTracks,
                        audioTrackCapability, this, builder)
                    // The checked position given to the dialog is the current track's id, or 0
                    // when there is no current track.
                    audioTrackCapability.currentAudioTrack.let {
                        builder.setSingleChoiceItems(
                            adapter, it?.id ?: 0
                        ) { dialog, which ->
                            audioTrackCapability.availableAudioTracks?.get(which)?.let { track ->
                                audioTrackCapability.currentAudioTrack = track
                            }
                            dialog.dismiss()
                        }
                    }
                    builder.setCancelable(true)
                    builder.create().show()
                }
            }
        }

        /**
         * The click listener is attached only once, because repeated calls see
         * hasOnClickListeners. The button shows, and true is returned, only with two or more
         * tracks: one track gives GONE and false. A layout without btAudioAsset returns false.
         */
        override fun initAudioAssetFeatureLayout(): Boolean {
            findViewById(R.id.btAudioAsset)?.let { audioAssetButton ->
                if (!audioAssetButton.hasOnClickListeners()) {
                    audioAssetButton.setOnClickListener {
                        showLanguageDialog(R.style.AuraAlertDialog)
                    }
                }
                val tracks = mMediaPlayer?.audioTrackCapability?.availableAudioTracks
                "Found tracks: ${tracks?.size}"
                val show = !tracks.isNullOrEmpty() && tracks.size > 1
                audioAssetButton.visibility = if (show) View.VISIBLE else View.GONE
                return show
            }
            return false
        }
    }

    inner class DefaultSubtitleDelegate : SubtitleDelegate {
        override fun setOnCloseListener(listener: SubtitleDialogListener) {
        }

        /**
         * Works like the audio dialog, but it reads the player's subtitle capability.
         */
        override fun showSubtitleDialog(styleId: Int) {
            Log.i(TAG, "Show subtitle dialog")
            val builder = AlertDialog.Builder(ContextThemeWrapper(mActivity, styleId), styleId)
            mMediaPlayer?.subtitleCapability?.let { subtitleTrackCapability ->
                subtitleTrackCapability.availableSubtitleTracks?.let { availableTracks ->
                    val adapter = SubtitleArrayAdapter(availableTracks, mActivity,
                        android.R.layout.simple_list_item_single_choice, availableTracks,
                        subtitleTrackCapability, this, builder)
                    // The checked position is the current track's index in the list, or 0 with no
                    // current track. A current track missing from the list gives indexOf's -1,
                    // which leaves no item checked.
                    subtitleTrackCapability.currentSubtitleTrack.let {
                        builder.setSingleChoiceItems(
                            adapter,
                            it?.let { availableTracks.indexOf(it) } ?: 0
                        ) { dialog, which ->
                            subtitleTrackCapability.availableSubtitleTracks?.get(which)?.let { track ->
                                subtitleTrackCapability.currentSubtitleTrack = track
                            }
                            dialog.dismiss()
                        }
                    }
                    builder.setCancelable(true)
                    builder.create().show()
                }
            }
        }

        /**
         * Same rules as the audio button: a single listener, and visible only for more than one
         * subtitle track.
         */
        override fun initSubtitleFeatureLayout(): Boolean {
            findViewById(R.id.btSubtitleAsset)?.let { subtitleAssetButton ->
                if (!subtitleAssetButton.hasOnClickListeners()) {
                    subtitleAssetButton.setOnClickListener {
                        showSubtitleDialog(
                            R.style.AuraAlertDialog
                        )
                    }
                }
                val tracks = mMediaPlayer?.subtitleCapability?.availableSubtitleTracks
                "Found tracks: ${tracks?.size}"
                val show = !tracks.isNullOrEmpty() && tracks.size > 1
                subtitleAssetButton.visibility = if (show) View.VISIBLE else View.GONE
                return show
            }
            return false
        }
    }

    /**
     * Decides from the channel and the network type, and writes the reason into the placeholder
     * text. That text is what showPlaceholder later reveals when access is refused.
     */
    inner class DefaultChannelAccessDelegate : ChannelAccessDelegate {
        override fun shouldOpenChannel(channel: ChannelMedia): Boolean {
            val wifiOnlyChannels = mActivity.resources.getStringArray(R.array.wifi_only_channels)
            // 1 = wifi network
            if (listOf(*wifiOnlyChannels).contains(channel.channelTerm)
                && HalReader.checkNetworkType(mActivity) != 1) {
                mtvPlaceholderText?.text = StringService.getText(mActivity,
                    R.string.error_channel_only_playable_on_wifi_network)
                return false
            }
            // Ordinals 1 and 2 set their error text and refuse. Ordinal 0 and any other value
            // clear the text and allow the channel.
            return when (channel.playbackAccessStatus.ordinal) {
                0 -> {
                    mtvPlaceholderText?.text = null
                    true
                }
                1 -> {
                    mtvPlaceholderText?.text = StringService.getText(mActivity,
                        R.string.error_channel_not_playable_on_device)
                    false
                }
                2 -> {
                    mtvPlaceholderText?.text = StringService.getText(mActivity,
                        R.string.error_channel_not_purchased)
                    false
                }
                else -> {
                    mtvPlaceholderText?.text = null
                    true
                }
            }
        }
    }

    /**
     * Only the started and resumed callbacks attach the session. A start failure refreshes the
     * options menu, and the other callbacks take no action.
     */
    private inner class SessionListener : SessionManagerListener<CastSession> {

        /**
         * With a local player present, joining a cast session stops local playback and returns
         * before the menu is invalidated. Without a player, only the menu is refreshed.
         */
        fun attachCastSession(session: CastSession) {
            mCastSession = session
            if (mCastSession != null && mMediaPlayer != null) {
                mMediaPlayer?.stopPlayback()
                return
            }
            mActivity.invalidateOptionsMenu()
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            TAG
        }

        override fun onSessionEnding(session: CastSession) {
            TAG
        }

        override fun onSessionResumeFailed(session: CastSession, i: Int) {
            TAG
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            attachCastSession(session).also { TAG }
        }

        override fun onSessionResuming(session: CastSession, s: String) {
            TAG
        }

        override fun onSessionStartFailed(session: CastSession, i: Int) {
            TAG
            mActivity.invalidateOptionsMenu()
        }

        override fun onSessionStarted(session: CastSession, s: String) {
            attachCastSession(session).also { TAG }
        }

        override fun onSessionStarting(session: CastSession) {
            TAG
        }

        override fun onSessionSuspended(session: CastSession, i: Int) {
            TAG
        }
    }


    /**
     * Each read builds a new SessionListener, so a caller that registers it and later unregisters
     * it must keep the returned instance.
     */
    val sessionManagerListener: SessionManagerListener<*>
        get() = SessionListener()

    var channelAccessDelegate: ChannelAccessDelegate? = DefaultChannelAccessDelegate()
    /**
     * Replaced by VODCompletionHandler in initViews for VOD and NPTV.
     */
    var completionHandler: CompletionHandler? = DefaultCompletionHandler(mActivity)
        @JvmName("setCompletionHandler") set


    var languageDelegate: LanguageDelegate = DefaultLanguageDelegate()
    var subtitleDelegate: SubtitleDelegate = DefaultSubtitleDelegate()

    /**
     * Taken from the shared CastContext in init when cast is enabled, and updated by
     * SessionListener.
     */
    var mCastSession: CastSession? = null
    /**
     * Set by openChannel and openChannelById. suspend saves it as the last open channel when it is
     * a ChannelMedia.
     */
    var mCurrentMedia: Media? = null
    /**
     * Comes from ARG_MEDIA_INFO, or is rebuilt by prepareCastMedia for castable media.
     */
    var mMediaInfo: MediaInfo? = null
    private var mCurrentProgram: ProgramMedia? = null
    var mSystemUiHider: SystemUiHider? = null
    /**
     * Created in initViews. Until then it is null, which is why nearly every method guards it.
     */
    internal var mMediaPlayer: LanroviaMediaPlayer? = null
    private var mLoadingIndicator: ProgressBar? = null
    private var mBufferingIndicator: ProgressBar? = null
    var videoMode: VideoMode? = null
    /**
     * The input to openStream; openChannel, setupMedia and attachChannelList set it from the
     * channel, the bundle or the preferences.
     */
    var mCurrentStreamUri: Uri? = null
    private var mControlsFrame: FrameLayout? = null
    private lateinit var mtvStart: TextView
    private lateinit var mtvStop: TextView
    private var mtvCurrentProgramDetail: TextView? = null
    private lateinit var mtvCurrentProgramTitle: TextView
    private var mtvCurrentChannel: TextView? = null
    private var mivLogo: ImageView? = null
    private var mPlayPauseButton: ImageView? = null
    private var mivPlaceholder: ImageView? = null
    private var mtvPlaceholderText: TextView? = null
    var mfVideoOverlay: View? = null
    private lateinit var mvProgressBarGroup: View
    private var mVideoDescriptionView: View? = null
    private var mLiveTvRecyclerView: RecyclerView? = null
    private var mProgressBar: ProgressBar? = null
    private var mSeekBar: SeekBar? = null
    /**
     * True while a drag, a step seek or a seek request is pending. While it is set, updateSeekBar
     * leaves the bar where the user put it.
     */
    private var seeking = false
    private var mtvChannelNumber: TextView? = null
    private var mPlaceholderImageFetcher: ImageFetcher? = null
    var mActionBar: ActionBar? = null
    /**
     * mErrorMessage holds a single message for developer mode. mErrorWhat and mErrorExtra hold the
     * last error codes for the generic text.
     */
    private var mErrorMessage: String? = null
    private var mErrorWhat: Int = 0
    private var mErrorExtra: Int = 0

    // Hide-able views
    private var mVideoView: View? = null
    // Animation flag.
    var mShowAnimations = false

    private var mDataAccessActivity: DataAccessActivity? = null

    // Screen orientation
    private var mOrientation = -1

    /**
     * Bound to the constructing thread's looper. It runs the hide runnable and the batched
     * step-seek runnable.
     */
    private val mHandler = Handler()
    /**
     * Gates the restart of the hide delay on touch. setOrientation turns it off in portrait and
     * back on in landscape.
     */
    var mAutoHide = true

    // Actions
    private val mHideRunnable = ActionRunnable(0, this)
    /**
     * Applies the accumulated step offset relative to the live position, clamped. For example, a
     * position of 60000 ms plus 30000 pending seeks to 90000 if the limits allow it. It then
     * resets the offset and the seeking flag.
     */
    private val mSeekRunnable = Runnable {
        mMediaPlayer?.seekTo(clampPosition((mMediaPlayer?.currentPosition ?: 0) + pendingSeekMs))
        pendingSeekMs = 0
        seeking = false
    }
    /**
     * The progress timer posts mUpdateProgramRunnable here every second, so the refresh runs on
     * this handler's thread and not on the Timer thread.
     */
    internal var mUpdateProgramHandler: Handler = Handler()
    internal val mUpdateProgramRunnable = ActionRunnable(2, this)

    /**
     * Non-null only while the progress timer runs; startProgressTimer uses this to avoid starting
     * a second timer.
     */
    private var mTimer: Timer? = null

    val timeFormatter by lazy {
        DateFormatHelper.getTimeFormat(mActivity)
    }

    /**
     * Set by play and pause. While paused, the buffering indicator is not shown even though the
     * player is not playing.
     */
    private var mPaused: Boolean = false

    /**
     * A high-performance Wi-Fi lock is created on first use. onPrepared and onResume acquire it
     * when it is not held, and suspend releases it; it is null when no WifiManager is available.
     */
    private val wifiLock by lazy {
        assert(mActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) != null)
        val wm = mActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "video_lock")
    }
    /**
     * One instance is shared for the controller's lifetime. setSessionConstraintBundle resets it
     * for each new session.
     */
    val sessionConstraints = SessionConstraints()
    private val provisionDelegate: ProvisionDelegate by inject()
    private val channelMediaHolder: ChannelMediaHolder by inject()

    private val toggleClickListener = View.OnClickListener {
        mSystemUiHider?.toggle()
    }

    /**
     * Views must be looked up before the player is created. The player must exist before the track
     * delegates run, and mControlsFrame must be set before setOrientation pads it.
     */
    @SuppressLint("SetTextI18n")
    fun initViews() {
        if (mActivity is AppCompatActivity) {
            mActionBar = mActivity.supportActionBar

        }
        // These views are cast to non-null types, so a layout without them makes the cast throw.
        mtvStart = findViewById(R.id.tv_program_start) as TextView
        mtvStop = findViewById(R.id.tv_program_stop) as TextView
        mPlayPauseButton = findViewById(R.id.iv_play_pause) as ImageView?
        val stepBackward = findViewById(R.id.step_backward) as FrameLayout?
        val stepForward = findViewById(R.id.step_forward) as FrameLayout?
        val stepBackwardText = findViewById(R.id.step_backward_num) as TextView?
        val stepForwardText = findViewById(R.id.step_forward_num) as TextView?

        mtvCurrentProgramDetail = findViewById(R.id.tv_current_program_detail) as TextView?
        mtvCurrentProgramTitle = findViewById(R.id.tv_current_program_title) as TextView
        mivLogo = findViewById(R.id.logo) as ImageView?
        mtvCurrentChannel = findViewById(R.id.tv_current_channel) as TextView?
        mfVideoOverlay = findViewById(R.id.video_overlay_frame)

        mvProgressBarGroup = findViewById(R.id.progress_bar_group) as View
        mVideoDescriptionView = findViewById(R.id.video_activity_description)
        mtvChannelNumber = findViewById(R.id.channel_number) as TextView?

        mLoadingIndicator = findViewById(R.id.loading_indicator) as? ProgressBar
        mLoadingIndicator?.visibility = View.GONE

        mBufferingIndicator = findViewById(R.id.buffering_indicator) as? ProgressBar
        mBufferingIndicator?.visibility = View.GONE
        mBufferingIndicator?.max = 100

        // In case that there's no playback goin on
        if (mVideoDescriptionView == null) {
            // A detached view stands in so later visibility changes always have a target.
            mVideoDescriptionView = View(mActivity)
        }
        // The placeholder fetcher is sized from the view here; showPlaceholder resizes it before
        // every load. The image starts hidden, and a tap opens the channel_no_access_url text only
        // when that text is not empty.
        mivPlaceholder = findViewById(R.id.iv_placeholder) as ImageView?
        mivPlaceholder?.let { iv ->
            mPlaceholderImageFetcher = ImageFetcherHelper.getImageFetcher(mActivity, iv.width, iv.height)?.also { fetcher ->
                fetcher.setLoadingImage(R.drawable.ab_transparent_dark_holo)
            }
            iv.visibility = View.INVISIBLE
            val openablePlaceholder = StringService.getText(mActivity, R.string.channel_no_access_url)

            if (openablePlaceholder.isNotEmpty()) {
                iv.setOnClickListener {
                    mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(openablePlaceholder.toString())))
                }
            }
        } ?: run {
            // A detached ImageView stands in when the layout lacks one, so showPlaceholder still
            // reaches the text.
            mivPlaceholder = ImageView(mActivity)
        }

        mtvPlaceholderText = findViewById(R.id.channel_message) as TextView?
        // In case that there's no playback goin on
        if (mtvPlaceholderText == null) {
            // A detached TextView stands in so access and error messages can always be written.
            mtvPlaceholderText = TextView(mActivity)
        }
        mVideoView = findViewById(R.id.fullscreen_content)

        // Taps on the video, the frame or the overlay toggle the system UI and the controls.
        mVideoView?.setOnClickListener(toggleClickListener)
        findViewById(R.id.video_activity_frame)?.setOnClickListener(toggleClickListener)
        mfVideoOverlay?.setOnClickListener(toggleClickListener)

        // The controller is passed in as the player's listener. The content view is cast to
        // SurfaceView, so a content view of another type throws here.
        mMediaPlayer = get<LanroviaMediaPlayer> { parametersOf(this@LanroviaPlaybackController, mVideoView as SurfaceView?) }

        // Touches on the controls restart the hide delay instead of letting the controls vanish
        // mid-use.
        mControlsFrame = (findViewById(R.id.fullscreen_content_controls_frame) as? FrameLayout)?.also { controls ->
            controls.setOnTouchListener(mDelayHideTouchListener)
        }
        when (videoMode) {
            VideoMode.CHANNEL -> {
                mProgressBar = findViewById(R.id.progress_bar) as ProgressBar?
                mProgressBar?.isActivated = true
            }
            VideoMode.VOD, VideoMode.NPTV -> {
                // The seek bar is cast to a non-null type, so VOD and NPTV layouts must contain
                // it.
                mSeekBar = findViewById(R.id.seek_bar) as SeekBar
                mSeekBar?.setOnSeekBarChangeListener(this)

                mPlayPauseButton?.also { playPause ->
                    playPause.setImageResource(R.drawable.selector_btn_pause)

                    // The step buttons are wired only when both buttons and both labels exist. The
                    // labels show the configured jump seconds.
                    if (listOf(stepBackward, stepForward, stepBackwardText, stepForwardText).all {
                            it != null
                        }) {
                        stepBackwardText?.text = mActivity.resources.getInteger(R.integer.player_jump_backward_seconds).toString()
                        stepForwardText?.text = mActivity.resources.getInteger(R.integer.player_jump_forward_seconds).toString()
                        stepBackward?.setOnClickListener(this)
                        stepForward?.setOnClickListener(this)
                    }

                    // Installed only when a play/pause button exists; otherwise the default
                    // toast-only handler remains.
                    completionHandler = VODCompletionHandler(mActivity)

                    playPause.setOnClickListener(this)
                    playPause.setOnKeyListener(this)
                }

            }
            else -> {
            }
        }

        // Normal screens and smaller ones (size below LARGE) hide the program title and get no
        // animations; large and xlarge screens show the title and get animations.
        val screenSize = mActivity.resources
            .configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        mtvCurrentProgramTitle.visibility = if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            View.GONE
        } else {
            View.VISIBLE
        }

        mShowAnimations = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE

        // setting orientation to properly set the proper layout
        setOrientation(mActivity.resources.configuration.orientation)

        (mActivity as? AppCompatActivity)?.also { compatible ->

            // 6 = hide navigation flags
            mSystemUiHider = SystemUiHider.getInstance(compatible, mVideoView, 6)
            mSystemUiHider?.setup()

        }
        // executePendingTransactions makes the fragment's generic_recycler_view exist before the
        // next lookup. That lookup casts to a non-null type and would throw without it.
        findViewById(R.id.channel_categories_container)?.let { categoryContainer ->
            categoryContainer.setOnTouchListener(mDelayHideTouchListener)
            if (mActivity.resources.getBoolean(R.bool.uses_channel_category_filters)) {
                val frag = CategoryFilterFragment.newInstance(
                    false,
                    R.layout.generic_fragment_list, false, 0
                )
                (mActivity as? AppCompatActivity)?.also { compatible ->

                    val supportFragmentManager = compatible.supportFragmentManager
                    supportFragmentManager.beginTransaction().replace(categoryContainer.id, frag)
                        .commit()
                    supportFragmentManager.executePendingTransactions()
                }

                (mActivity.findViewById<View>(R.id.generic_recycler_view) as RecyclerView)
                    .addOnItemTouchListener(TouchInterceptor(this))
            } else {
                categoryContainer.visibility = View.GONE
            }
        }

        // The controls hide 3 s after setup unless a touch restarts the delay.
        scheduleHide(3000)

        mControlsFrame?.let { controls ->
            mSystemUiHider?.setOnVisibilityChangeListener(DelayedHideListener(controls, this))
        }

        // Without a prepared player these usually find no tracks and hide the buttons; onInfo
        // repeats them when rendering starts.
        languageDelegate.initAudioAssetFeatureLayout()
        subtitleDelegate.initSubtitleFeatureLayout()



        // The analytics button appears only in developer mode, and a tap only flips its selected
        // state.
        if (developerFlag) {
            (findViewById(R.id.btAnalytics) as? Button)?.also { analyticsToggle ->
                analyticsToggle.setOnClickListener {
                    analyticsToggle.isSelected = !analyticsToggle.isSelected
                }
                analyticsToggle.visibility = View.VISIBLE

            }
        }
    }

    /**
     * Only ChannelMedia fills the logo, number and channel name; other media leave these views as
     * they are.
     */
    private fun updateChannelData() {
        (mCurrentMedia as? ChannelMedia)?.let { media ->
            val channelLogoUri = media.channelLogoUri
            mivLogo?.let { logo ->
                mImageFetcher?.loadImage(channelLogoUri, logo)
            }
            mtvChannelNumber?.text = media.channelNumber
            mtvCurrentChannel?.text = media.name
        }
    }

    /**
     * There are three cases. No program clears the views. A program not equal to mCurrentProgram
     * refills them. An unchanged program only refreshes progress, which is what the once-a-second
     * timer usually hits.
     */
    fun updateProgramInfo() {
        // Update information only for regular channel media
        val media = mCurrentMedia as? ChannelMedia ?: return
        val program = media.currentProgram
        if (program == null) {
            mCurrentProgram = null
            mtvCurrentProgramDetail?.text = mActivity.getString(R.string.empty_text)
            mActionBar?.title = ""
            mtvCurrentProgramTitle.text = StringService.getText(mActivity, R.string.tv_no_program)
            mvProgressBarGroup.visibility = View.INVISIBLE

        } else if (program != mCurrentProgram) {
            "Setting program: $program"
            mCurrentProgram = program
            mtvCurrentProgramTitle.text = program.title
            mvProgressBarGroup.visibility = View.VISIBLE
            mtvCurrentProgramDetail?.visibility = View.VISIBLE
            mtvStart.text = timeFormatter.print(program.mStartTime)
            mtvStop.text = timeFormatter.print(program.mStopTime)

            if (mActivity.resources.getBoolean(R.bool.uses_html_descriptions)) {
                mtvCurrentProgramDetail?.text = Html.fromHtml(program.description, Html.FROM_HTML_MODE_LEGACY)
            } else {
                mtvCurrentProgramDetail?.text = program.description
                // Fetch the complete program data when the loaded view is not full
                if ((program.view ?: Media.View.PARTIAL).compareTo(Media.View.FULL) > 0) {
                    EPGService.runFetchProgramData(mActivity, program.resourceHref)
                }
            }
            mActionBar?.title = program.title
        } else {
            refreshProgress()
        }
    }

    // Binds delayed hide handler to all of user interface
    var mDelayHideTouchListener: View.OnTouchListener = View.OnTouchListener { v, event ->
        if (mSystemUiHider != null && mSystemUiHider!!.isVisible() && mAutoHide) {
            delayedHide(3000)
        }
        when (v.id) {
            // RecyclerView handles his own focus so don't interfere
            R.id.channel_categories_container -> false
            R.id.hlist_live_tv -> false
            R.id.generic_recycler_view -> false
            R.id.tv_current_program_detail -> false
            else -> true
        }
    }

    /**
     * Behaves exactly like scheduleHide: cancel any pending hide, then post a new one.
     */
    fun delayedHide(delay: Int) {
        cancelHide()
        mHandler.postDelayed(mHideRunnable, delay.toLong())
    }

    /**
     * CHANNEL shows the current program's percent (0 without a program) and lets the session
     * constraints decide on extending. VOD and NPTV update the duration before the seek bar, so
     * the bar's max is set before its progress.
     */
    private fun refreshProgress() {
        when (videoMode) {
            VideoMode.CHANNEL -> {
                if (!mActivity.isFinishing && mProgressBar != null) {
                    mProgressBar!!.progress = (mCurrentMedia as? ChannelMedia)?.currentProgram?.progressPercent
                        ?: 0
                }
                sessionConstraints.checkSessionEnd(mActivity, ASYNC_TASK_POST_EXTEND_SESSION_FORM)
            }
            VideoMode.VOD, VideoMode.NPTV -> {
                updateDuration()
                updateSeekBar()
            }
            else -> {
            }
        }
    }

    /**
     * The codes are kept for showErrorMessage. The indicators are hidden and the pending hide is
     * cancelled so the message stays on screen. Every code not returning early ends in the generic
     * message, and true always tells the player the error was handled.
     */
    override fun onError(what: Int, extra: Int): Boolean {
        Log.e(TAG, "An error has occurred: $what, $extra")
        mErrorWhat = what
        mErrorExtra = extra
        hideLoadingIndicator()
        mBufferingIndicator?.visibility = View.GONE
        cancelHide()

        when (what) {
            MediaPlayer.MEDIA_ERROR_IO -> {
                StringService.getText(mActivity, R.string.error_server_no_data)
                showErrorMessage()
                StringService.getText(mActivity, android.R.string.VideoView_error_text_invalid_progressive_playback)
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                getString(android.R.string.VideoView_error_text_unknown)
                mMediaPlayer?.suspend()
            }
            // The player is suspended, given the same URI and resumed. If it rejects that with
            // IllegalStateException, the stream is reopened on the UI thread. No message is shown
            // in either case.
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                mMediaPlayer?.suspend()
                StringService.getText(mActivity, R.string.error_server_died)
                try {
                    mMediaPlayer?.setVideoURI(mCurrentStreamUri)
                    mMediaPlayer?.resume()
                } catch (ise: IllegalStateException) {
                    mActivity.runOnUiThread { openStream() }
                }
                return true
            }
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ->
                StringService.getText(mActivity, android.R.string.VideoView_error_text_invalid_progressive_playback)

            // Suspends the player, then falls through to the generic message.
            501 -> mMediaPlayer?.suspend()

            82000008 -> { /* any drm error */
                // Only with a protection type from the session constraints is a forced
                // re-provision started in the activity's lifecycle scope and the DRM text shown
                // with the extra code. Without one, nothing is shown, and true is still returned.
                if (!sessionConstraints.protectionType.isNullOrEmpty()) {
                    mActivity.lifecycleScope.async {
                        provisionDelegate.autoProvision(force = true)
                    }

                    mtvPlaceholderText?.text = "${StringService.getText(mActivity, R.string.general_drm_error)} ($extra)"
                    showPlaceholder()
                }
                return true
            }
        }

        showErrorMessage()
        return true
    }

    /**
     * Nothing is shown unless the video view is attached to a window. In developer mode a stored
     * raw message is shown once and then cleared. Otherwise the generic text is followed by a new
     * line and the codes, for example what 100 and extra 0 end in "100 (0)".
     */
    private fun showErrorMessage() {
        if (mVideoView?.windowToken != null) {
            val message = if (!mErrorMessage.isNullOrEmpty() && developerFlag) {
                mErrorMessage.also { mErrorMessage = null }
            } else {
                "${StringService.getText(mActivity, R.string.video_error_text_unknown)}\n$mErrorWhat ($mErrorExtra)"
            }
            mtvPlaceholderText?.text = message
            showPlaceholder()
        }
    }

    /**
     * Stored until the next showErrorMessage; it is used only in developer mode.
     */
    override fun setErrorMessage(error: String) {
        mErrorMessage = error
    }

    /**
     * Acts only when the orientation actually changes. The controls frame gets bottom padding for
     * a soft navigation bar, and the description view and auto-hide are switched according to the
     * orientation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setOrientation(newOrientation: Int) {
        if (mOrientation != newOrientation) {
            mOrientation = newOrientation
            // Measures extra space on the bottom of navigation menu
            // So fix the view not be hidden behind the navigation menu
            val configuration = ViewConfiguration.get(mActivity)
            // The padding branch runs only without a permanent menu key and when Utils.hasKitKat()
            // is false.
            if (!configuration.hasPermanentMenuKey() && !Utils.hasKitKat()) {
                val configurationPadding: Int
                var navigationBarPadding = 0
                val resources = mActivity.resources
                val outValue = TypedValue()
                val insetIsTranslucentAttr = resources.getIdentifier("windowIsFloating", "attr", "android")
                mActivity.theme.resolveAttribute(insetIsTranslucentAttr, outValue, true)
                // Translucent navigation counts only on API 21, and only when the resolved
                // attribute points to a true boolean resource.
                val translucentNavigation = (outValue.resourceId != 0 && Build.VERSION.SDK_INT == 21 && mActivity.theme.resources.getBoolean(outValue.resourceId))

                val currentConfiguration = resources.configuration
                // Soft keys are assumed in portrait and in landscape at 528 dp height or more. A
                // 400 dp landscape screen gets 0 padding; otherwise the padding is the system
                // navigation bar height plus navigation_bar_default_extra.
                var hasSoftMenuKeys = !(currentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE && currentConfiguration
                    .screenHeightDp < 528)
                if (currentConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    hasSoftMenuKeys = true
                }
                if (hasSoftMenuKeys && !translucentNavigation) {
                    val navigationResId = resources.getIdentifier("navigation_bar_height", "dimen",
                        "android")
                    if (navigationResId > 0) {
                        navigationBarPadding = resources.getDimensionPixelSize(navigationResId)
                    }
                    configurationPadding = navigationBarPadding + resources.getDimensionPixelSize(R.dimen.navigation_bar_default_extra)
                } else {
                    configurationPadding = 0
                }

                // set appropriate padding on bottom of controls view
                mControlsFrame?.let { frame ->
                    frame.setPadding(0, 0, 0, configurationPadding)
                    // Below Lollipop the frame is also shifted down by the same amount.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        frame.translationY = configurationPadding.toFloat()
                    }
                    frame.requestLayout()
                }
            }

            // hide the description view in landscape orientation
            if (!mActivity.resources.getBoolean(R.bool.show_program_description_in_lanscape)) {
                if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                    mVideoDescriptionView?.visibility = View.VISIBLE
                    cancelHide()
                    mSystemUiHider?.show()
                    mAutoHide = false
                } else if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
                    mVideoDescriptionView?.visibility = View.GONE
                    scheduleHide(3000)
                    mAutoHide = true
                }
            }

        }
    }

    /**
     * LanroviaApi Callbacks
     */
    override fun onPrepared() {
        // durationReady lets updateDuration trust the duration from now on, until openStream
        // resets it.
        seeking = false
        durationReady = true

        if (wifiLock?.isHeld == false) wifiLock?.acquire()
        hideLoadingIndicator()
        scheduleHide(3000)

        mMediaPlayer?.start()

        // Restores the saved position only for players that report they cannot seek backward,
        // using playerProgress read after start.
        mMediaPlayer?.also { player ->
            if (!player.canSeekBackward() && playerProgress >= 0) {
                "Seeking to previous position: $playerProgress"
                mMediaPlayer?.seekTo(playerProgress)
            }
        }

        refreshProgress()
    }

    /**
     * 100 percent hides the indicator. Any lower value shows it only while the player is neither
     * playing nor paused by the user; for example, 40 percent during playback leaves the
     * visibility unchanged.
     */
    override fun onBufferingUpdate(percent: Int) {
        // Update the progress bar associated with the media player.
        mBufferingIndicator?.progress = percent
        if (percent == 100) {
            mBufferingIndicator?.visibility = View.GONE
        } else if (mMediaPlayer?.isPlaying != true && !mPaused) {
            mBufferingIndicator?.visibility = View.VISIBLE
        }
    }

    override fun onCompletion() {
        // The expire form is posted first, because the completion handler may finish the activity.
        postSessionExpireForm()
        completionHandler?.onCompletion()
    }

    /**
     * Rendering start recomputes the track buttons, since tracks are known by then. Returning
     * false leaves the default handling to the player.
     */
    override fun onInfo(what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> if (mMediaPlayer?.isPlaying != true && !mPaused)
                mBufferingIndicator?.visibility = View.VISIBLE
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> mBufferingIndicator?.visibility = View.GONE
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                mBufferingIndicator?.visibility = View.GONE
                languageDelegate.initAudioAssetFeatureLayout()
                subtitleDelegate.initSubtitleFeatureLayout()
            }
        }
        return false
    }

    /**
     * Both ChannelMediaHolder callbacks re-run updateProgramInfo, which picks up a changed current
     * program.
     */
    override fun onProgramsDeleted() {
        updateProgramInfo()
    }

    override fun onProgramsUpdated() {
        updateProgramInfo()
    }


    /**
     * Seeking
     */
    override fun onSeekComplete() {
        seeking = false
        mBufferingIndicator?.visibility = View.GONE
        refreshProgress()
    }

    /**
     * A user drag counts as seeking only when the player can seek backward.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser && mMediaPlayer != null && mMediaPlayer!!.canSeekBackward()) {
            seeking = true
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        seeking = true
        cancelHide()
    }

    /**
     * The seek happens only if a drag marked seeking. The target is the bar's progress clamped to
     * the duration and session limits, and the controls hide again after 3 s.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (seeking) {
            mMediaPlayer?.seekTo(clampPosition(seekBar.progress))
            seeking = false
        }
        scheduleHide(3000)
    }

    fun cancelHide() {
        mHandler.removeCallbacks(mHideRunnable)
    }

    /**
     * Cancelling first keeps a single hide queued. Calling it repeatedly only pushes the hide
     * further away.
     */
    fun scheduleHide(delay: Int) {
        cancelHide()
        mHandler.postDelayed(mHideRunnable, delay.toLong())
    }


    fun setupVideoMode(bundle: Bundle?) {
        videoMode = bundle?.getSerializable(ARG_VIDEO_MODE) as? VideoMode ?: VideoMode.CHANNEL
    }

    /**
     * Skipped while seeking so a drag is not overwritten. Writing playerProgress also updates the
     * session position and runs the session end check. The secondary progress marks the furthest
     * allowed position only when that lies before the end.
     */
    fun updateSeekBar() {
        if (mActivity.isFinishing) return
        if (mSeekBar == null) {
            Log.w(TAG, "Seek bar is not initialized")
            return
        }
        if (mMediaPlayer == null) {
            mSeekBar?.progress = 0
            mtvStart.text = "00:00"
            mSeekBar?.secondaryProgress = 0
        } else try {
            if (!seeking) {

                val position = mMediaPlayer!!.currentPosition
                mSeekBar?.progress = position
                playerProgress = position
                mtvStart.text = DateFormatHelper.msDurationFormatter(position)
                val l = sessionConstraints.seekLimits
                if (!l.mMaxIsEnd) mSeekBar?.secondaryProgress = l.mMaxPos
            }
        } catch (ise: IllegalStateException) {
            // Player not ready, the next refresh will update the bar
        }

    }

    private var durationReady: Boolean = false

    /**
     * The duration goes into the session constraints even when it is unknown, because
     * clampPosition caps positions at it. Until onPrepared, or with a negative duration, the stop
     * label shows 00:00 and the bar's max is left alone.
     */
    open fun updateDuration() {
        if (mMediaPlayer == null || mActivity.isFinishing) return

        val d = mMediaPlayer?.duration ?: 0

        sessionConstraints.mediaDuration = d
        if (!durationReady || d < 0) {
            // Duration is unknown
            mtvStop.text = "00:00"
            mSeekBar?.secondaryProgress = 0
            return
        }
        mtvStop.text = DateFormatHelper.msDurationFormatter(d)
        mSeekBar?.max = d
    }

    /**
     * Returns true only when this call started the player; it does nothing while already playing.
     */
    fun play(): Boolean {
        var playing = false
        if (!isPlaying) {
            mMediaPlayer?.start()
            mPaused = false
            mPlayPauseButton?.setImageResource(R.drawable.selector_btn_pause)
            scheduleHide(3000)
            playing = true
        }
        return playing
    }

    /**
     * The argument is in seconds: it is multiplied by 1000 before being added to
     * the pending offset. Repeated presses within one second cancel the queued seek and
     * accumulate, so three presses of +10 give a pending offset of 30000 ms and a single seekTo
     * when the last press is one second old.
     */
    fun seekBy(deltaSeconds: Int) {
        cancelHide()
        mHandler.removeCallbacks(mSeekRunnable)
        seeking = true

        pendingSeekMs += deltaSeconds * 1000
        val pos = pendingSeekMs
        mSeekBar?.progress = (pos + (mMediaPlayer?.currentPosition ?: 0))
        mHandler.postDelayed(mSeekRunnable, 1000)
    }

    /**
     * Requests closer than 3000 ms to the current progress are ignored. From 10000 ms, a target of
     * 12000 returns false, and 14000 seeks and returns true.
     */
    fun seek(ms: Int): Boolean {
        var seekAllowed = false
        val position = playerProgress
        val pos = clampPosition(ms)
        if (Math.abs(position - pos) >= 3000) {
            seekAllowed = true
            mMediaPlayer?.seekTo(pos)
        }
        return seekAllowed
    }

    /**
     * Clamps in two steps: first to 0 through the player's duration, then to the session limits.
     * For example, with a 600000 ms duration and forward skipping disallowed after reaching 120000
     * ms, a request for 300000 returns 120000.
     */
    fun clampPosition(pos: Int): Int {
        val clampedPos = Math.max(Math.min(pos, playerDuration), 0)

        // Clamp to the allowed interval [min, max]
        val limits = sessionConstraints.seekLimits

        return Math.max(Math.min(clampedPos, limits.mMaxPos), limits.mMinPos)
    }

    /**
     * The progress is refreshed before pausing, so the last position reaches the session
     * constraints. Controls then stay visible because the pending hide is cancelled.
     */
    fun pause(): Boolean {
        var paused = false
        if (isPlaying) {
            refreshProgress()

            mMediaPlayer?.pause()
            mPaused = true
            mPlayPauseButton?.setImageResource(R.drawable.selector_btn_play)
            cancelHide()
            paused = true
        }
        return paused
    }

    val isPlaying: Boolean
        get() = mMediaPlayer?.isPlaying ?: false

    /**
     * Returns the state it switched to: true for play, false for pause.
     */
    fun togglePlay(): Boolean {
        val play: Boolean
        if (isPlaying) {
            pause()
            play = false
        } else {
            play()
            play = true
        }
        return play
    }

    fun scaleVideoView() {
        mMediaPlayer?.scaleVideoView()
    }

    /**
     * Play/pause toggles immediately. The step buttons pass the configured seconds to seekBy,
     * negated for backward, so a backward setting of 10 seeks by -10. Any other view, or a missing
     * player, does nothing.
     */
    override fun onClick(v: View?) {
        if (mMediaPlayer == null) return

        val action: Int

        val buttonId = v?.id
        if (buttonId != null && buttonId == R.id.iv_play_pause) {
            togglePlay()
            return
        } else if (buttonId != null && buttonId == R.id.step_backward) {
            action = mActivity.resources.getInteger(R.integer.player_jump_backward_seconds) * -1
        } else if (buttonId != null && buttonId == R.id.step_forward) {
            action = mActivity.resources.getInteger(R.integer.player_jump_forward_seconds)
        } else {
            return
        }

        seekBy(action)
    }

    /**
     * The play/pause key acts only on ACTION_DOWN, but the up event is also consumed so it is not
     * handled elsewhere.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        return if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.action == KeyEvent.ACTION_DOWN) onClick(mPlayPauseButton)
            true
        } else {
            false
        }
    }

    /**
     * Unlike onKey, this has no event to check and acts on every call with the play/pause key
     * code.
     */
    fun onKeyDown(keyCode: Int): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            onClick(mPlayPauseButton)
            return true
        }
        return false
    }


    /**
     * Session constraints from the bundle are applied first: the old session is cleared and its
     * saved position restored. Only then does the video mode decide how the media is opened.
     */
    fun setupMedia(bundle: Bundle?) {

        bundle?.let {
            mMediaInfo = bundle.getParcelable(ARG_MEDIA_INFO)

            val seekConstraintBundle = bundle.getBundle("session_constraint_bundle")
            seekConstraintBundle?.let {
                sessionConstraints.setSessionConstraintBundle(seekConstraintBundle)
            }
            playerProgress = sessionConstraints.position
            seek(playerProgress)

            sessionConstraints.checkSessionEnd(mActivity, ASYNC_TASK_POST_EXTEND_SESSION_FORM)
        }
        when (videoMode) {
            VideoMode.CHANNEL -> {
                mLiveTvRecyclerView = mActivity.findViewById<View>(R.id.hlist_live_tv) as RecyclerView?
                attachChannelList(bundle)
            }

            VideoMode.VOD -> {
                // A missing ARG_STREAM_URI becomes the parsed empty_text string.
                mCurrentStreamUri = Uri.parse(bundle?.getString(ARG_STREAM_URI, getString(R.string.empty_text)))
                openStream()

                if (mActionBar != null) {
                    // setting both title and subtitle
                    val title: CharSequence? = if (mMediaInfo?.metadata?.containsKey(MediaMetadata.KEY_TITLE) == true) {
                        mMediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)
                    } else if (bundle != null && bundle.containsKey(ARG_VIDEO_TITLE)) {
                        bundle.getString(ARG_VIDEO_TITLE)
                    } else {
                        null
                    }
                    if (title.isNullOrEmpty()) {
                        mActionBar?.setTitle(R.string.empty_text)
                        mtvCurrentProgramTitle.setText(R.string.empty_text)
                    } else {
                        mActionBar?.title = title
                        mtvCurrentProgramTitle.text = title
                    }
                }

                // A description is looked for only when mMediaInfo exists: the metadata subtitle,
                // or ARG_VIDEO_DESCRIPTION. Without mMediaInfo the detail view gets empty text.
                val description = mMediaInfo?.let { info ->
                    if (info.metadata?.containsKey(MediaMetadata.KEY_SUBTITLE) == true) {
                        info.metadata?.getString(MediaMetadata.KEY_SUBTITLE)
                    } else {
                        bundle?.getString(ARG_VIDEO_DESCRIPTION)
                    }
                }

                if (!description.isNullOrEmpty()) {
                    mtvCurrentProgramDetail?.visibility = View.VISIBLE
                    if (mActivity.resources.getBoolean(R.bool.uses_html_descriptions)) {
                        mtvCurrentProgramDetail?.text = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        mtvCurrentProgramDetail?.text = description
                    }
                } else {
                    mtvCurrentProgramDetail?.setText(R.string.empty_text)
                }


                if (bundle != null && bundle.containsKey(ARG_VIDEO_POSTER_LINK)) {
                    mImageFetcher?.loadImage(bundle.getString(ARG_VIDEO_POSTER_LINK), mivLogo)
                }
            }

            VideoMode.NPTV -> {
                if (bundle != null) {
                    // A NullPointerException while parsing returns before the channel list is
                    // attached.
                    try {
                        mCurrentStreamUri = Uri.parse(
                            bundle.getString(ARG_STREAM_URI,
                                mActivity.getString(R.string.empty_text)
                            ))
                    } catch (npe: NullPointerException) {
                        return
                    }
                    openStream()
                }

                // Unlike CHANNEL, NPTV casts hlist_live_tv to a non-null type, so the layout must
                // contain it.
                mLiveTvRecyclerView = mActivity.findViewById<View>(R.id.hlist_live_tv) as RecyclerView
                attachChannelList(bundle)
            }

            else -> {
            }
        }


    }

    /**
     * An explicit ARG_STREAM_ID wins. Otherwise, only with a DataAccessActivity whose starter
     * reports LOCAL for null media, the last saved channel is reopened by id, then by its saved
     * URI. With no saved channel, the first filtered channel opens.
     */
    private fun attachChannelList(bundle: Bundle?) {
        val prefs = PreferenceManager
            .getDefaultSharedPreferences(mActivity.baseContext)
        bundle?.takeIf {
            it.containsKey(ARG_STREAM_ID)
        }?.also { bund ->
            try {
                openChannelById(bund.getString(ARG_STREAM_ID))
            } catch (npe: NullPointerException) {
                Log.e(TAG, "Error opening channel", npe)
            }
        } ?: mDataAccessActivity?.let { da ->
            if (da.playbackStarter?.getPlaybackLocation(null) == PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {
                if (prefs.getString("last_open_channel_key", null) != null) {
                    if (!openChannelById(prefs.getString("last_open_channel_key", null))) {
                        mCurrentStreamUri = Uri.parse(prefs.getString("last_open_channel_uri_key",
                            getString(R.string.empty_text)))
                        openStream()

                    }
                } else if (channelMediaHolder.filteredChannelMediaList.isNotEmpty()) {
                    openMedia(channelMediaHolder.filteredChannelMediaList[0])
                }
            }
        }

        mLiveTvRecyclerView?.addOnItemTouchListener(TouchInterceptor(this))

    }

    /**
     * Returns false for a null id or an unknown channel. A match is selected in the adapter,
     * scrolled into view with default_gap as the offset, opened, and true is returned.
     */
    private fun openChannelById(id: String?) = id?.let {
        channelMediaHolder.getChannelById(it)?.let { media ->
            mCurrentMedia = media
            mLiveTvRecyclerView?.apply {
                (adapter as ChannelMediaRVAdapter).setSelectedChannel(media).also { channelIndex ->
                    (layoutManager as LinearLayoutManager).apply {
                        scrollToPositionWithOffset(channelIndex,
                            mActivity.resources.getDimensionPixelSize(R.dimen.default_gap)
                        )
                    }
                }
            }
            openMedia(media)
            true
        }

    } ?: false

    /**
     * The play event is sent before the channel is opened, whatever the access delegate later
     * decides.
     */
    fun openMedia(channelMedia: ChannelMedia) {
        mDataAccessActivity?.sendMediaPlayEvent(channelMedia)
        openChannel(channelMedia, true)
    }

    /**
     * When playStream is false the channel opens even without a playback URI or link; only a
     * requested stream with neither goes to media resolution instead, which fetches the full
     * channel resource and calls this method again with playStream false.
     */
    fun openChannel(media: ChannelMedia, playStream: Boolean) {
        if(!playStream || media.hasPlaybackUri() || media.hasPlaybackLink()) {

            if(channelAccessDelegate == null || channelAccessDelegate!!.shouldOpenChannel(media)) {

                mivPlaceholder?.visibility = View.INVISIBLE
                mtvPlaceholderText?.visibility = View.INVISIBLE

                // The previous session's position is posted and its constraints cleared before
                // mCurrentMedia changes.
                postSessionExpireForm()

                mCurrentMedia = media
                mCurrentStreamUri = Uri.parse((mCurrentMedia as ChannelMedia).playbackUrlHref)

                updateProgramInfo()
                updateChannelData()


                prepareCastMedia(mCurrentMedia)

                // For non-local playback the starter builds the playback intent and no local
                // stream is opened.
                if(mDataAccessActivity != null &&
                        mDataAccessActivity?.playbackStarter?.getPlaybackLocation(media) !=
                        PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {

                    hideLoadingIndicator();
                    mDataAccessActivity?.playbackStarter?.createPlaybackIntent(mCurrentMedia, R.id.async_task_create_playback_session)

                } else {

                    // A direct URI opens at once. A link is resolved by loadStream in the
                    // lifecycle scope. With neither, as with playStream false, the channel info
                    // updates but no stream starts.
                    if(media.hasPlaybackUri()) {
                        openStream();
                    } else if(media.hasPlaybackLink()) {
                        mActivity.lifecycle.coroutineScope.async {
                            loadStream(this@LanroviaPlaybackController, media)
                        }
                    }
                }

            } else {

                // Access refused: the media is still recorded and its info shown, but playback
                // stops and the placeholder with the delegate's reason appears.
                mCurrentMedia = media;

                mMediaPlayer?.stopPlayback()

                showPlaceholder()

                updateProgramInfo()
                updateChannelData()
            }

        } else {

            Log.w(TAG, "Stream has no uri defined.")
            cancelHide()

            // No URI or link and playStream true hides nothing and hands the channel to
            // resolveMedia.
            mActivity.lifecycle.coroutineScope.async {
                resolveMedia(this@LanroviaPlaybackController, media)
            }
        }
    }

    /**
     * Without a resource link nothing happens. Otherwise the channel resource is fetched, and the
     * parsed response, or the original channel when there is none, is opened with playStream
     * false.
     */
    suspend fun loadChannelResource(channelMedia: ChannelMedia) {
        val channelResourceLink = channelMedia.resourceLink ?: return
        val resourceData = HalAPI.getHal(mActivity, arrayOf(channelResourceLink.href))
        openChannel(
            resourceData.responseRR?.let { rr ->
                HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as ChannelMedia
            } ?: channelMedia,
            false
        )
    }

    /**
     * mMediaInfo is rebuilt only for CastableMedia that has a castHref while a stream URI is set;
     * in every other case it keeps its previous value.
     */
    fun prepareCastMedia(media: Media?) {
        // Setup native casting
        val castingMedia = media as? CastableMedia
        if (castingMedia != null && mCurrentStreamUri != null) {
            val castUri = (media as CastableMedia).castHref
            castUri?.also { pathUri ->
                mMediaInfo = castingMedia.mapToMediaInfo(mActivity, pathUri, null)
            }

        }
    }

    /**
     * Opens the current stream uri, either locally or through the playback starter
     */
    fun openStream() {
        val uri = mCurrentStreamUri ?: run {
            Log.w(TAG, "Current channel uri was not set")
            return
        }
        // Reset so updateDuration shows 00:00 until the new stream is prepared.
        durationReady = false

        cancelHide()
        mLoadingIndicator?.visibility = View.VISIBLE
        val media = mCurrentMedia

        prepareCastMedia(media)

        val dataAccess = mDataAccessActivity
        // Non-local playback goes to the starter and hides the loading indicator. Local playback
        // launches setVideoUri in the lifecycle scope.
        if (dataAccess != null && media != null
            && dataAccess.playbackStarter.getPlaybackLocation(media) != PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {

            hideLoadingIndicator()
            dataAccess.playbackStarter.createPlaybackIntent(media, R.id.async_task_create_playback_session)
            return
        }

        try {
            "Opening stream: $uri"
            mActivity.lifecycleScope.launch {
                setVideoUri(media, uri, this@LanroviaPlaybackController)
            }
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "Unable to open stream: ${ise.message}")
            hideLoadingIndicator()
        }
    }


    /**
     * Returns null without a playback link. Otherwise the link is sent an empty PUT, and the
     * session constraints are rebuilt from the response. playerProgress takes the session
     * position, which also runs the session end check. The playback-url relation is preferred over
     * playbackuri.
     */
    suspend fun fetchPlaybackUrl(channel: ChannelMedia): String? {
        val playbackLink = channel.playbackLink ?: return null
        val content = HalAPI.putHal(mActivity, "", arrayOf(playbackLink.href))
        sessionConstraints.setSessionConstraintBundle(
            SessionConstraints.populateSessionConstraints(content.responseRR)
        )
        playerProgress = sessionConstraints.position
        return content.responseRR?.getLinkByRel("xrtv:playback-url")?.href
            ?: content.responseRR?.getLinkByRel("xrtv:playbackuri")?.href
    }

    /**
     * Hides nothing further and releases the player; calling it without a player does nothing.
     */
    fun destroy() {
        if (mMediaPlayer != null) {
            cancelHide()
            mMediaPlayer?.destroy()
        }
    }

    fun hideLoadingIndicator() {
        mLoadingIndicator?.visibility = View.GONE
    }

    /**
     * The getter adopts the player's position except when it reads 0, so a restored 90000 ms
     * survives a freshly opened player still at 0. The setter mirrors the value into the session
     * constraints, which raises their max position, and checks the session end.
     */
    var playerProgress: Int = 0
        get() {
            if (mMediaPlayer == null || mMediaPlayer!!.currentPosition != 0) {
                field = mMediaPlayer?.currentPosition ?: field
            }
            return field
        }
        set(value) {
            field = value
            sessionConstraints.position = value
            sessionConstraints.checkSessionEnd(mActivity, ASYNC_TASK_POST_EXTEND_SESSION_FORM)
        }

    /**
     * 0 without a player, which makes clampPosition return at most 0.
     */
    val playerDuration: Int
        get() = mMediaPlayer?.duration ?: 0

    /**
     * The placeholder image is loaded from service_url plus channel_placeholder_uri at the view's
     * current size.
     */
    fun showPlaceholder() {
        mivPlaceholder?.visibility = View.VISIBLE
        mivPlaceholder?.also {
            mPlaceholderImageFetcher?.also { ifetch ->
                ifetch.setImageSize(it.width, it.height)
                ifetch.setUniform(true)
                ifetch.loadImage(getString(R.string.service_url) + StringService.getText(mActivity, R.string.channel_placeholder_uri),
                    it)
            }
            mtvPlaceholderText?.visibility = View.VISIBLE
        }
    }

    /**
     * One refresh is posted at once, then the Timer posts another every 1000 ms. A second call
     * while the timer runs does nothing.
     */
    fun startProgressTimer() {
        if (null == mTimer) {
            mUpdateProgramHandler.post(mUpdateProgramRunnable)
            val task = object : TimerTask() {
                override fun run() {
                    mUpdateProgramHandler.post(mUpdateProgramRunnable)
                }
            }
            val timer = Timer()
            mTimer = timer
            timer.schedule(task, 0, 1000)
        }
    }

    /**
     * cancel stops further runs and purge drops queued tasks; mTimer is cleared so
     * startProgressTimer can start again.
     */
    fun stopProgressTimer() {
        mTimer?.apply {
            cancel()
            purge()
            mTimer = null
        }
    }

    /**
     * Resumes the refresh timer, takes the Wi-Fi lock again when needed, and resumes the player.
     */
    open fun onResume() {
        startProgressTimer()
        if (wifiLock?.isHeld == false) wifiLock?.acquire()
        mMediaPlayer?.resume()
    }

    /**
     * The timer stops, the Wi-Fi lock is released, the position is posted (which clears the
     * session) and the player is suspended. A channel's id and URL are then saved for
     * attachChannelList. The first apply is Kotlin's scope function; the second writes the editor
     * asynchronously.
     */
    open fun suspend() {
        stopProgressTimer()
        cancelHide()
        if (wifiLock?.isHeld == true) wifiLock?.release()
        postSessionExpireForm()
        mMediaPlayer?.suspend()

        PreferenceManager.getDefaultSharedPreferences(mActivity.baseContext).edit()
            .apply {
                mCurrentMedia.let { current ->
                    if (current is ChannelMedia) {
                        putString("last_open_channel_key", current.channelId)
                        putString("last_open_channel_uri_key", current.playbackUrlHref)
                    }
                }
            }
            .apply()
    }

    /**
     * Unlike suspend, this keeps the Wi-Fi lock and the session forms.
     */
    open fun onPause() {
        stopProgressTimer()

        mMediaPlayer?.pause()
    }

    /**
     * Posts the current position to the session expire form.
     */
    private fun postSessionExpireForm() {
        sessionConstraints.sessionExpireForm?.also { form ->
            sessionConstraints.position
            val estimatedPosition = playerProgress
            val period = Period.millis(estimatedPosition)
            form.value = period.toString()
            PostFormAsyncHalContentTask(mActivity, R.id.async_task_post_bookmark_form)
                .execute(form)
            sessionConstraints.clearSession()
        }
    }

    /**
     * Accumulated by seekBy and consumed by mSeekRunnable.
     */
    var pendingSeekMs: Int = 0

    fun getSubtitleCapability(): SubtitleCapability? {
        return mMediaPlayer?.subtitleCapability
    }

    fun getAudioTrackCapability(): AudioTrackCapability? {
        return mMediaPlayer?.audioTrackCapability

    }

    fun getString(resId: Int): String {
        return mActivity.getString(resId)
    }

    fun findViewById(resourceId: Int): View? {
        return mActivity.findViewById(resourceId)
    }

    /**
     * mDataAccessActivity is set only when the activity is a DataAccessActivity; otherwise the
     * remote-playback branches never run. The cast session is read only when cast is enabled.
     */
    init {
        if (mActivity is DataAccessActivity) {
            mDataAccessActivity = mActivity
        }
        setupVideoMode(bundle)
        mPaused = false
        if (mActivity.resources.getBoolean(R.bool.enable_cast)) {
            val castContext = CastContext.getSharedInstance(mActivity)
            mCastSession = castContext.sessionManager.currentCastSession
        }
    }
}
