/*
 * Declares the media player API that the service drives. The API covers listener registration, URI
 * input, playback control, timing, track selection and capability queries. The shared constants
 * give the code values used for error and info callbacks. In the service, a player is first built
 * with initMediaPlayer and its error and prepared listeners are set. Then setVideoURI is called,
 * and start is called only once onPrepared fires.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * An interface that defines the public functionality (API) of the Lanrovia Media Player.
 */
public interface LanroviaMediaPlayer {

    // Track type constants
    int TRACK_DISABLED = -1;
    /**
     * This value is 0, next to TRACK_DISABLED at -1.
     */
    int TRACK_DEFAULT = 0;

    // Media error constants
    int MEDIA_ERROR_UNKNOWN = 1;
    /**
     * These are the what/extra codes passed to OnErrorListener.onError; the values up to
     * MEDIA_ERROR_TIMED_OUT match android.media.MediaPlayer's error codes.
     */
    int MEDIA_ERROR_SERVER_DIED = 100;
    int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    int MEDIA_ERROR_IO = -1004;
    int MEDIA_ERROR_MALFORMED = -1007;
    int MEDIA_ERROR_UNSUPPORTED = -1010;
    int MEDIA_ERROR_TIMED_OUT = -110;
    /**
     * The codes marked CUSTOM lie outside the platform's error set and belong to this player
     * alone.
     */
    int MEDIA_DRM_REQUIRE_RELOGIN = 501; // CUSTOM
    int MEDIA_DRM_ERROR = 82000008; // CUSTOM

    // Media info constants
    int MEDIA_INFO_UNKNOWN = 1;
    int MEDIA_INFO_STARTED_AS_NEXT = 2;
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /**
     * These are the codes passed to OnInfoListener.onInfo; buffering is reported as a start and
     * end pair, 701 then 702.
     */
    int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_BAD_INTERLEAVING = 800;
    int MEDIA_INFO_NOT_SEEKABLE = 801;
    int MEDIA_INFO_METADATA_UPDATE = 802;
    int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;
    int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    // Event Listeners
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    interface OnCompletionListener {
        void onCompletion();
    }
    /**
     * Every setter except the buffering one carries the HB prefix.
     */
    void setOnBHCompletionListener(OnCompletionListener listener);

    interface OnErrorListener {
        /**
         * This is a second error path, separate from onError; the service does nothing with the
         * message.
         */
        void setErrorMessage(String message);
        /**
         * Returning true reports the error as handled; the service returns true after releasing
         * its resources.
         */
        boolean onError(int what, int extra);
    }
    void setOnHBErrorListener(OnErrorListener listener);

    interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }
    void setOnHBInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        /**
         * The service calls start from here, so playback must not be started before this callback.
         */
        void onPrepared();
    }
    void setOnHBPreparedListener(OnPreparedListener listener);

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }
    void setOnHBSeekCompleteListener(OnSeekCompleteListener listener);

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }
    void setOnHBVideoSizeChangedListener(OnVideoSizeChangedListener listener);


    /* URI */
    void setVideoURI(Uri uri);
    void setVideoURI(Uri uri, Map<String, String> headers);

    /* Playback Control */
    void scaleVideoView();
    void openVideo();
    void suspend();
    void resume();
    void stopPlayback();
    void start();
    void pause();
    /**
     * The service calls release(true) and then drops its reference, so the instance is not used
     * again.
     */
    void release(boolean clearTargetState);
    void preferredPeakBitRate(int bit);

    /* Time */
    void seekTo(int msec);
    /**
     * Positions, durations and seekTo values are all in milliseconds.
     */
    int getCurrentPosition();
    int getDuration();

    /* Initialization & Creation */
    void initMediaPlayer(Context context);
    void setupSurfaceView();

    /* Status */
    boolean isPlaying();

    /* Capabilities */
    boolean canSeekForward();
    boolean canSeekBackward();
    AudioTrackCapability getAudioTrackCapability();
    SubtitleCapability getSubtitleCapability();
    void enableSubtitle(final boolean enable);

    /* Resize */
    void resizeVideo(int x, int y, int w, int h);

    /* Misc */
    String toggleDebug();
    void destroy();

    /* Track Selection */
    int getTrackCount(int type);
    String buildTrackName(int type, int index);
    /**
     * Tracks are addressed by a type plus an index within that type.
     */
    void setSelectedTrack(int type, int index);
    int getSelectedTrack(int type);
    LanroviaTrackInfo getTrackInfo(int index);
    /**
     * Each LanroviaTrackInfo entry carries type, id and language.
     */
    List<LanroviaTrackInfo> getTracksInfo(int trackType);

}
