/*
 * Adapts the ExoPlayer engine to the LanroviaMediaPlayerBase contract. setVideoURI stores the URI
 * and opens it, and prepare picks an HLS or extractor renderer builder from the path; the builder
 * answers through onRenderers or onRenderersError. onRenderers fills empty renderer slots, hands
 * the surface to the video renderer and prepares the player. ExoPlayer, renderer and sample-source
 * events are then turned into the base class's prepared, info, buffering, completion and error
 * listener calls. The SurfaceView holder callback keeps the renderer's surface in step with the
 * view, scaleVideoView fits the view to the video's aspect ratio, and TrackCapability exposes the
 * audio and subtitle tracks.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.GeobMetadata;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.PrivMetadata;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExoMediaPlayer  extends LanroviaMediaPlayerBase
        implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        HlsSampleSource.EventListener, MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>, TextRenderer {

    /**
     * STATE_IDLE and STATE_PREPARING are fixed here, while the other three reuse ExoPlayer's
     * values, so playerState can store the state passed to onPlayerStateChanged unchanged.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
    public static final int STATE_READY = ExoPlayer.STATE_READY;
    public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

    public static final int TRACK_DEFAULT = 0;
    public static final int TRACK_DISABLED = -1;

    /**
     * Renderer slot count the player is created with; onRenderers reads this many entries from the
     * builder's array, and loadStartTimes has this many entries indexed by source id.
     */
    public static final int RENDERER_COUNT = 4;

    // US number format with exactly two fraction digits
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    static {
        NUMBER_FORMAT.setMinimumFractionDigits(2);
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Builder from the latest prepare call, kept so that release can cancel a build that is still
     * running.
     */
    public RendererBuilder rendererBuilder;

    // Prepare state, used internaly to let and know when Exoplayer is ready prepared to use.
    public int prepareState;

    /**
     * Last state seen by onPlayerStateChanged, compared there so that completion fires only on
     * entering STATE_ENDED.
     */
    public int playerState;

    /**
     * Set in onRenderers from the builder's callback and read in onVideoSizeChanged.
     */
    public BandwidthMeter bandwidthMeter;
    public Context context;
    public SurfaceView surfaceView;
    /**
     * Surface handed to the video renderer; blockingClearSurfaceView sets it to null and sends
     * null so the renderer releases it.
     */
    public Surface surface;
    public TrackRenderer videoRenderer;
    /**
     * Display width over height, including the pixel aspect ratio, computed in onVideoSizeChanged
     * and read by scaleVideoView.
     */
    public float videoAspectRatio;
    public boolean videoSizeKnown = false;

    /**
     * elapsedRealtime of the most recent load start for each source id, recorded in onLoadStarted.
     */
    public long[] loadStartTimes;

    public ExoPlayer player;

    // Handler to move messages to main thread
    public final Handler mainHandler;

    // Get tag of the class for logging
    public static String getTag() {
        return "ExoMediaPlayer";
    }

    /**
     * The surface callback is registered before the holder's current surface is read, so later
     * creation and destruction of the surface still reach the renderer. The player is created with
     * 1000 ms as the minimum buffer before playback starts and 5000 ms after a rebuffer.
     */
    public ExoMediaPlayer(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;

        // Start to check surface changes
        this.surfaceView.setVisibility(View.VISIBLE);
        playerState = STATE_IDLE;

        this.surfaceView.getHolder().addCallback(surfaceCallback);
        surface = surfaceView.getHolder().getSurface();

        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one.
        mainHandler = new Handler();
        loadStartTimes = new long[RENDERER_COUNT];

        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
        player.addListener(this);

    }

    @Override
    public String buildTrackName(int rendererIndex, int trackIndex) {
        MediaFormat format = player.getTrackFormat(rendererIndex, trackIndex);
        String trackName;
        if (format.adaptive) {
            trackName = "auto";
        } else {
            String details;
            if (MimeTypes.isVideo(format.mimeType)) {
                String resolution = format.width != -1 && format.height != -1
                        ? format.width + "x" + format.height : "";
                details = joinWithComma(resolution, bitrateString(format));
            } else if (MimeTypes.isAudio(format.mimeType)) {
                String channels = format.channelCount != -1 && format.sampleRate != -1
                        ? format.channelCount + "ch, " + format.sampleRate + "Hz" : "";
                details = joinWithComma(joinWithComma(languageString(format), channels), bitrateString(format));
            } else {
                details = joinWithComma(languageString(format), bitrateString(format));
            }
            trackName = joinWithComma(details, trackIdString(format));
            // Reached when every part was empty: width, height and bitrate are -1, there is no
            // language and no track id.
            if (trackName.length() == 0) {
                trackName = "unknown";
            }
        }
        return trackName;
    }

    public static String bitrateString(MediaFormat format) {
        int bitrate = format.bitrate;
        // -1 means the bitrate is unknown and gives an empty string; otherwise bits per second
        // become megabits with two decimals, so 2500000 becomes "2.50Mbit".
        return bitrate == -1 ? "" : String.format(Locale.US, "%.2fMbit", bitrate / 1000000f);
    }

    // Joins two parts with ", ", skipping empty ones
    public static String joinWithComma(String first, String second) {
        // Empty parts add no separator: ("", "x") gives "x", ("en", "") gives "en", and ("en",
        // "2ch, 48000Hz") gives "en, 2ch, 48000Hz".
        if (first.length() == 0) {
            return second;
        } else if (second.length() != 0) {
            return first + ", " + second;
        }
        return first;
    }

    public static String languageString(MediaFormat format) {
        // The ISO 639 code "und" (undetermined) and an empty language both count as no language.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    public static String trackIdString(MediaFormat format) {
        // The id is wrapped in parentheses with a leading space, so an id of 1 gives " (1)".
        return format.trackId == null ? "" : " (" + format.trackId + ")";
    }

    @Override
    public void setupSurfaceView() {
    }

    @Override
    public void openVideo() {
        // prepare only starts the renderer build, so play-when-ready is set now; ExoPlayer then
        // starts playback as soon as preparation completes.
        prepare();
        player.setPlayWhenReady(true);
    }

    public void prepare() {
        // release checks this marker; it becomes STATE_BUFFERING in onRenderers and STATE_IDLE in
        // onRenderersError.
        prepareState = STATE_PREPARING;
        String userAgent = Util.getUserAgent(context, "ExoPlayer");

        int mediaType;

        // Requires a non-null videoUri. A path containing ".m3u8" in any letter case is played as
        // HLS, and any other path goes through the extractor builder.
        if (videoUri.getEncodedPath().toLowerCase().contains(".m3u8")) {
            mediaType = 2;
        } else {
            mediaType = 3;
        }

        RendererBuilder rendererBuilder;
        switch (mediaType) {
            case 2:
                rendererBuilder = new HlsRendererBuilder(context, userAgent, videoUri);
                break;
            case 3:
                rendererBuilder = new ExtractorRendererBuilder(context, userAgent, videoUri);
                break;
            // mediaType is set only to 2 or 3 above, so this branch does not run.
            default:
                throw new IllegalStateException("Unsupported type: " + mediaType);
        }

        this.rendererBuilder = rendererBuilder;
        // Preparation continues only when the builder calls back onRenderers or onRenderersError
        // on this player.
        rendererBuilder.buildRenderers(this);
    }

    /**
     * A newly created surface is sent to the renderer without waiting. A destroyed one is cleared
     * with a blocking send, so the renderer has dropped it before surfaceDestroyed returns.
     */
    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setSurfaceView(holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            blockingClearSurfaceView();
        }
    };

    @Override
    public void enableSubtitle(boolean enabled) {
    }

    @Override
    public AudioTrackCapability getAudioTrackCapability() {
        // Built fresh from the audio renderer slot on every call, with no entry that turns audio
        // off.
        return new TrackCapability(LocalizedAsset.TYPE_AUDIO, null);
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public void destroy() {
        // release runs while the player still exists because it may call player.stop. Since
        // release already cleared videoRenderer, blockingClearSurfaceView here only drops the
        // surface reference without messaging the released player.
        release(true);
        player.release();
        player = null;

        surfaceView.getHolder().removeCallback(surfaceCallback);
        blockingClearSurfaceView();
        surfaceView = null;
    }

    @Override
    public int getCurrentPosition() {
        return ((int) player.getCurrentPosition());
    }

    @Override
    public int getDuration() {
        return ((int) player.getDuration());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return player.getSelectedTrack(rendererIndex);
    }

    @Override
    public SubtitleCapability getSubtitleCapability() {
        // The first entry turns subtitles off.
        LocalizedAsset none = new LocalizedAsset();
        none.id = SubtitleCapability.SUBTITLES_DISABLED;
        none.type = LocalizedAsset.TYPE_TEXT;
        none.name = context.getString(R.string.movie_language_none);
        return new TrackCapability(LocalizedAsset.TYPE_TEXT, none);
    }

    /**
     * The tracks of one renderer (LocalizedAsset.TYPE_AUDIO or TYPE_TEXT, which are also the
     * renderer slots) as assets whose id is the track index. The list is built once, so the current
     * track is one of its elements.
     */
    public class TrackCapability implements AudioTrackCapability, SubtitleCapability {
        public final int rendererIndex;
        public final List<LocalizedAsset> tracks = new ArrayList<LocalizedAsset>();

        /**
         * Tracks are read once, at construction, from the player's current track list, so tracks
         * that appear later need a new capability object.
         */
        public TrackCapability(int rendererIndex, LocalizedAsset disabledTrack) {
            this.rendererIndex = rendererIndex;
            if (disabledTrack != null) {
                tracks.add(disabledTrack);
            }
            for (int i = 0; i < getTrackCount(rendererIndex); i++) {
                MediaFormat format = player.getTrackFormat(rendererIndex, i);
                LocalizedAsset track = new LocalizedAsset();
                track.id = i;
                track.type = rendererIndex;
                track.languageCode = format.language;
                // A Locale is created only when languageString reports a real language, so "und"
                // and empty languages give a null locale.
                track.locale = languageString(format).length() == 0 ? null : new Locale(format.language);
                track.name = buildTrackName(rendererIndex, i);
                tracks.add(track);
            }
        }

        /**
         * Looks up the player's selected index among the asset ids, and the subtitle off entry
         * matches when the selection equals SUBTITLES_DISABLED. It returns null when no asset has
         * that id.
         */
        public LocalizedAsset getCurrentTrack() {
            int selected = getSelectedTrack(rendererIndex);
            for (LocalizedAsset track : tracks) {
                if (track.id == selected) {
                    return track;
                }
            }
            return null;
        }

        @Override
        public List<LocalizedAsset> getAvailableAudioTracks() {
            // Both interface views return this same list, not a copy.
            return tracks;
        }

        @Override
        public LocalizedAsset getCurrentAudioTrack() {
            return getCurrentTrack();
        }

        @Override
        public void setCurrentAudioTrack(LocalizedAsset language) {
            // The asset id is used directly as the track index for this renderer.
            setSelectedTrack(rendererIndex, language.id);
        }

        @Override
        public List<LocalizedAsset> getAvailableSubtitleTracks() {
            return tracks;
        }

        @Override
        public LocalizedAsset getCurrentSubtitleTrack() {
            return getCurrentTrack();
        }

        @Override
        public void setCurrentSubtitleTrack(LocalizedAsset track) {
            // Choosing the off entry passes SUBTITLES_DISABLED as the track index.
            setSelectedTrack(rendererIndex, track.id);
        }
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return player.getTrackCount(rendererIndex);
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(int streamType) {
        Log.w(getTag(), "getTrackInfo not implemented");
        return null;
    }

    @Override
    public List<LanroviaTrackInfo> getTracksInfo(int streamType) {
        Log.w(getTag(), "getTracksInfo not implemented");
        return new ArrayList<LanroviaTrackInfo>();
    }

    @Override
    public void initMediaPlayer(Context context) {
        this.context = context;
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is also true while buffering or before
        // preparation ends.
        return player.getPlayWhenReady();
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {

        logInternalError("decoderInitializationError", e);

        // Only the message is stored for this error; no onError call follows.
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        logInternalError("audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", "
                + elapsedSinceLastFeedMs + "]", null);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        logInternalError("audioTrackWriteError", e);
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                     long initializationDurationMs) {
        // Prepared is signalled whenever a decoder reports that it has finished initialising, not
        // once per prepare.
        mOnPreparedListener.onPrepared();
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // The first frame drawn to the surface is reported as MEDIA_INFO_VIDEO_RENDERING_START
        // with extra 0.
        mOnInfoListener.onInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        if (VerboseLogUtil.isTagEnabled(getTag())) {
            // Time since this source's load began, taken from the entry set in onLoadStarted.
            long downloadTime = SystemClock.elapsedRealtime() - loadStartTimes[sourceId];
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        logInternalError("loadError", e);
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
        // The message is set before onError, so the listener can read it when it is notified.
        mOnErrorListener.onError(MEDIA_ERROR_UNKNOWN, 0);
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                              long mediaStartTimeMs, long mediaEndTimeMs) {
        // sourceId indexes an array of RENDERER_COUNT entries, so it must be below 4.
        loadStartTimes[sourceId] = SystemClock.elapsedRealtime();
        VerboseLogUtil.isTagEnabled(getTag());
    }


    @Override
    public void onMetadata(Map<String, Object> metadata) {
        // Logs each ID3 frame: TXXX, PRIV and GEOB values are cast to their classes and their
        // fields are written out, while any other key is logged by name only.
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String format;
            if (TxxxMetadata.TYPE.equals(entry.getKey())) {
                TxxxMetadata txxx = (TxxxMetadata) entry.getValue();
                format = String.format(
                        "ID3 TimedMetadata %s: description=%s, value=%s", TxxxMetadata.TYPE, txxx.description, txxx.value);
            } else if (PrivMetadata.TYPE.equals(entry.getKey())) {
                PrivMetadata priv = (PrivMetadata) entry.getValue();
                format = String.format("ID3 TimedMetadata %s: owner=%s",
                        PrivMetadata.TYPE, priv.owner);
            } else if (GeobMetadata.TYPE.equals(entry.getKey())) {
                GeobMetadata geob = (GeobMetadata) entry.getValue();
                format = String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        GeobMetadata.TYPE, geob.mimeType, geob.filename, geob.description);
            } else {
                format = String.format("ID3 TimedMetadata %s", entry.getKey());
            }
            Log.i(getTag(), format);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Falling behind the live window is handled by reopening the same URI; all other errors go
        // to the error listener.
        if (e.getCause() instanceof BehindLiveWindowException) {
            logInternalError("playerError", e);
            openVideo();
        } else {
            mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
            mOnErrorListener.onError(MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (state == ExoPlayer.STATE_BUFFERING) {
            // The percentage reported is the one buffered at the moment of this transition.
            mOnBufferingUpdateListener.onBufferingUpdate(player.getBufferedPercentage());
        } else if (state == ExoPlayer.STATE_ENDED && playerState != STATE_ENDED) {
            mOnCompletionListener.onCompletion();
        }

        this.playerState = state;
    }

    /**
     * The builder's array is indexed by LocalizedAsset type and must have at least RENDERER_COUNT
     * slots.
     */
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {

        for (int i = 0; i < RENDERER_COUNT; i++) {
            // Empty slots get a DummyTrackRenderer, so every slot passed to player.prepare holds a
            // renderer.
            if (renderers[i] == null) {
                renderers[i] = new DummyTrackRenderer();
            }
        }
        // Complete preparation.
        this.videoRenderer = renderers[LocalizedAsset.TYPE_VIDEO];

        CodecCounters codecCounters = videoRenderer instanceof MediaCodecTrackRenderer
                ? ((MediaCodecTrackRenderer) videoRenderer).codecCounters
                : renderers[LocalizedAsset.TYPE_AUDIO] instanceof MediaCodecTrackRenderer
                ? ((MediaCodecTrackRenderer) renderers[LocalizedAsset.TYPE_AUDIO]).codecCounters : null;

        this.bandwidthMeter = bandwidthMeter;
        // videoRenderer must be set first, because sendSurfaceToRenderer returns early while it is
        // null; a surface created before this point is delivered here.
        sendSurfaceToRenderer(false);
        player.prepare(renderers);
        prepareState = STATE_BUFFERING;
    }

    public void onRenderersError(Exception e) {
        mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
        mOnErrorListener.onError(MEDIA_ERROR_UNKNOWN, 0);
        // A failed build returns to idle after the error is reported.
        prepareState = STATE_IDLE;
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        int bitrate = (int) bandwidthMeter.getBitrateEstimate();
        // A zero dimension marks the size unknown, which makes scaleVideoView leave the view at
        // MATCH_PARENT.
        if (width == 0 || height == 0) {
            videoSizeKnown = false;
            Log.e(getTag(), "invalid video width(" + width + ") or height(" + (height) + ")");
        } else {
            videoSizeKnown = true;
        }

        // Example: 1440x1080 with a pixel ratio of 1.3333 gives 1920 / 1080, about 1.78.
        videoAspectRatio = (width * pixelWidthHeightRatio) / height;

        scaleVideoView();
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void release(boolean hideImage) {
        // Cancels a build that is still running and stops the player only once onRenderers has
        // prepared it. Clearing videoRenderer makes later surface sends return early.
        if (this.rendererBuilder != null) {
            this.rendererBuilder.cancel();
        }

        if (prepareState == STATE_BUFFERING) {
            player.stop();
        }
        videoRenderer = null;
    }

    @Override
    public void resume() {
        // An IllegalStateException from reopening is logged, not thrown.
        if (videoUri != null) {
            try {
                openVideo();
            } catch (IllegalStateException e) {
                logInternalError("Error resuming playback", e);
            }
        } else {
            Log.w(getTag(), "No video uri set");
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void scaleVideoView() {
        // Letterboxes or pillarboxes the view within the display's real size. Example on 1920x1080
        // (about 1.78): a 2.35 video gets width 1920 and height 817, and a 1.33 video gets height
        // 1080, width 1440 and horizontal centring.
        Point currentSize = new Point();
        float currentAspectRatio;
        RelativeLayout.LayoutParams lp;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // getRealSize includes system decoration areas and needs API 17, hence the TargetApi
        // annotation.
        display.getRealSize(currentSize);

        currentAspectRatio = (float) currentSize.x / currentSize.y;
        // The cast requires the SurfaceView's parent to be a RelativeLayout.
        lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

        // In landscape the view is centred vertically; in portrait it sits below a margin of
        // action-bar height.
        if (currentSize.x > currentSize.y) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = (0);
        } else {
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = (context.getResources().getDimensionPixelSize(R.dimen.actionbar_default_height));
        }


        // MATCH_PARENT stays in place when the video size is unknown.
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        if (videoSizeKnown) {
            if (videoAspectRatio >= currentAspectRatio) {
                lp.width = (currentSize.x);
                lp.height = ((int) (lp.width / videoAspectRatio));
                lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                if (videoAspectRatio < currentAspectRatio) {
                    lp.height = (currentSize.y);
                    lp.width = ((int) (lp.height * videoAspectRatio));
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }
            }
        }

        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void seekTo(int time) {
        player.seekTo(time);
    }

    @Override
    public void setOnBHCompletionListener(LanroviaMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(LanroviaMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnHBErrorListener(LanroviaMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnHBInfoListener(LanroviaMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnHBPreparedListener(LanroviaMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnHBSeekCompleteListener(LanroviaMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnHBVideoSizeChangedListener(LanroviaMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        player.setSelectedTrack(rendererIndex, trackIndex);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
    }

    public Uri videoUri = null;
    @Override
    public void setVideoURI(Uri uri)
    {
        videoUri = uri;
        // Setting the URI opens the video and starts playback at once.
        openVideo();
    }
    @Override
    public void start() {
        // player is null after destroy, so start does nothing then.
        if (this.player != null) {
            player.setPlayWhenReady(true);
        }

    }

    @Override
    public void stopPlayback() {
        player.stop();
    }

    @Override
    public void suspend() {
        release(true);
    }

    @Override
    public String toggleDebug() {
        return "Debug not implemented";
    }

    /**
     * Waits until the video renderer has received the null surface before returning.
     */
    public void blockingClearSurfaceView() {
        surface = null;
        sendSurfaceToRenderer(true);
    }
    /**
     * Contract for the HLS and extractor builders chosen in prepare: buildRenderers hands results
     * back through onRenderers or onRenderersError, and release calls cancel.
     */
    public interface RendererBuilder {
        void buildRenderers(ExoMediaPlayer player);
        void cancel();
    }

    public final void logInternalError(String type, Exception e) {
        Log.e(getTag(), "internalError [" + type + "]", e);
    }

    /**
     * blocking uses blockingSendMessage, which waits for the renderer to take the surface;
     * otherwise sendMessage only queues it.
     */
    public final void sendSurfaceToRenderer(boolean blocking) {
        if (videoRenderer == null) {
            // We're not ready yet.
            return;
        }

        if (blocking) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    surface);
        } else {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    surface);
        }
    }

    /**
     * Called from surfaceCreated. Before renderers exist the surface is only stored, and
     * onRenderers sends it later.
     */
    public void setSurfaceView(Surface surface){
        this.surface = surface;
        sendSurfaceToRenderer(false);
    }

}
