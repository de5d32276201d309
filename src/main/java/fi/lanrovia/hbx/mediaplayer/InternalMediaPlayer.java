/*
 * Adapts the platform VideoView to the LanroviaMediaPlayer interface. Each constructor registers
 * this object for prepared and error events and installs a prepared listener that calls start, so
 * playback begins once preparation finishes unless another listener replaces it. onPrepared
 * captures the underlying MediaPlayer, which track queries, getSelectedTrack and subtitle
 * selection need. Video size reports record the aspect ratio and refit the view to the display.
 * resizeVideo instead pins the view to a fixed rectangle that onMeasure keeps. Buffering, info,
 * seek and error events are passed to the cached listeners when set.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InternalMediaPlayer extends VideoView
        implements LanroviaMediaPlayer,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public static final String TAG = InternalMediaPlayer.class.getSimpleName();

    /**
     * Both fields are written by onVideoSizeChanged and read by scaleVideoView.
     */
    public boolean hasValidVideoSize = false;
    public float videoAspectRatio;

    // cached listeners
    public LanroviaMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    public LanroviaMediaPlayer.OnErrorListener errorListener;
    public LanroviaMediaPlayer.OnInfoListener infoListener;
    public LanroviaMediaPlayer.OnPreparedListener preparedListener;
    public LanroviaMediaPlayer.OnSeekCompleteListener seekCompleteListener;

    /**
     * Assigned only in onPrepared, so it is null until the first preparation, and track queries
     * made before then throw NullPointerException.
     */
    public android.media.MediaPlayer mediaPlayer;

    public Context context;

    /**
     * Wraps the subtitle tracks found by getSubtitleCapability; selection goes through the outer
     * view's captured MediaPlayer.
     */
    public class SubtitleTrackCapability implements SubtitleCapability {
        public SubtitleTrackCapability(List<LanroviaTrackInfo> subtitles) {
            Iterator<LanroviaTrackInfo> iterator = subtitles.iterator();
            // An empty list returns before anything is read.
            if (!iterator.hasNext()) {
                return;
            }
            LanroviaTrackInfo subtitle = iterator.next();
            subtitle.getLanguage();
            String languageCode = subtitle.getLanguage();
            subtitle.getId();

            // Locale is built from the first subtitle's language code.
            new Locale(languageCode);
        }

        @Override
        public List<LocalizedAsset> getAvailableSubtitleTracks() {
            return null;
        }

        @Override
        public LocalizedAsset getCurrentSubtitleTrack() {
            return null;

        }

        @Override
        public void setCurrentSubtitleTrack(LocalizedAsset track) {
            try {
                // selectTrack takes an index into the platform track array, which matches the ids
                // getTracksInfo assigns; an IllegalStateException is caught, so a selection in the
                // wrong player state has no effect.
                mediaPlayer.selectTrack(track.getId());
            } catch (IllegalStateException ex) {
                ex.getCause();

            }
        }
    }


    public InternalMediaPlayer(Context context) {
        super(context);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        // Instance field initializers run after super returns and before this line, so
        // startOnPreparedListener is already set here.
        setOnHBPreparedListener(startOnPreparedListener);
        this.context = context;
    }

    public InternalMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(startOnPreparedListener);
        this.context = context;
    }

    public InternalMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(startOnPreparedListener);
        this.context = context;


    }

    private List<LanroviaTrackInfo> getTracksInfo() {
        // Type 0 matches every track in getTracksInfo, so this lists all of them.
        return getTracksInfo(0);
    }

    public final LanroviaMediaPlayer.OnPreparedListener startOnPreparedListener = new LanroviaMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared() {
            start();
        }
    };
    public int fixedHeight = 0;
    public int fixedWidth = 0;

    @Override
    public String buildTrackName(int trackType, int trackIndex) {
        return "Not available";
    }


    @Override
    public void destroy() {

    }

    @Override
    public void enableSubtitle(boolean enable) {

    }

    @Override
    public AudioTrackCapability getAudioTrackCapability() {
        return null;
    }

    @Override
    public int getSelectedTrack(int trackCount) {
        // MediaPlayer.getSelectedTrack exists from API 21, and the argument is passed on to it as
        // the track type; older systems get -1.
        if (Build.VERSION.SDK_INT >= 21) {
            return mediaPlayer.getSelectedTrack(trackCount);

        } else {
            return -1;
        }
    }

    @Override
    public SubtitleCapability getSubtitleCapability() {
        return new SubtitleTrackCapability(this.getTracksInfo(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE));
    }


    @Override
    public int getTrackCount(int trackType) {
        return this.getTracksInfo(trackType).size();
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(int trackID) {
        // Linear search whose ids are array indexes, so getTrackInfo(2) returns the third platform
        // track; null when no id matches.
        for (LanroviaTrackInfo trackInfo : getTracksInfo()) {
            if (trackInfo.getId() == trackID) {
                return trackInfo;

            }
        }
        return null;
    }


    @Override
    public List<LanroviaTrackInfo> getTracksInfo(int track_type) {
        List<LanroviaTrackInfo> retval = new ArrayList<LanroviaTrackInfo>();
        // this should check with trackinfo and return matches
        MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
        // The platform can return null here, which yields an empty list.
        if (info == null) return retval;
        for (int i = 0; i < info.length; i++) {
            MediaPlayer.TrackInfo trackInfo = info[i];
            // A type of 0 keeps every track; otherwise only equal types are kept. For types [1, 2,
            // 2], asking for 2 yields ids 1 and 2.
            if (trackInfo.getTrackType() == track_type || track_type == 0) {
                retval.add(new LanroviaTrackInfo(trackInfo.getTrackType(), i, trackInfo.getLanguage()));
            }
        }
        return retval;


    }


    @Override
    public void initMediaPlayer(Context context) {
    }

    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        if (errorListener != null) {
            // The listener's answer is passed back; false lets VideoView go on with its default
            // error handling.
            return errorListener.onError(what, extra);
        }
        return false;
    }

    @Override
    public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            return infoListener.onInfo(what, extra);
        }
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fixed size applies only when resizeVideo set both dimensions nonzero; otherwise
        // VideoView measures itself.
        if (fixedWidth != 0 && fixedHeight != 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(percent);
        }
    }


    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        // VideoView passes its internal player here; this is the only place the reference is
        // captured.
        mediaPlayer = mp;

        // A partial wake lock keeps the CPU running during playback and needs the WAKE_LOCK
        // permission.
        mp.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Set after preparation, so events raised before it are not seen here.
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Never null unless a caller passes null to setOnHBPreparedListener, which makes this line
        // throw.
        preparedListener.onPrepared();
    }


    @Override
    public void openVideo() {
    }

    @Override
    public void preferredPeakBitRate(int bitrate) {
    }


    @Override
    public void release(boolean cleartargetstate) {
        // VideoView.stopPlayback stops and releases its player.
        stopPlayback();

    }

    @Override
    public void resizeVideo(int left, int top, int width, int height) {
        // Nonzero values switch onMeasure to this fixed size.
        fixedHeight = height;
        fixedWidth = width;
        this.getHolder().setFixedSize(width, height);

        // The cast needs a RelativeLayout parent. Removing CENTER_IN_PARENT lets the left and top
        // margins place the view.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
        lp.leftMargin = left;
        lp.topMargin = top;
        setLayoutParams(lp);
        requestLayout();


        invalidate();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void scaleVideoView() {
        Point realSize = new Point();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // getRealSize gives the full display, system bars included; it needs API 17, as the
        // annotation marks.
        wm.getDefaultDisplay().getRealSize(realSize);
        float windowWidth = realSize.x;
        float windowHeight = realSize.y;
        float windowRatio = windowWidth / windowHeight;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // Set video to fullscreen aligned to the center of window
        if (realSize.x > realSize.y) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = 0;
        } else {
            lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.actionbar_default_height);

        }
        // MATCH_PARENT stays when no valid video size is known.
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;


        if (hasValidVideoSize) {
            // On a 1920x1080 display (ratio 1.78), a 2.35 video gets width 1920 and height 817; a
            // 4:3 video (1.33) gets height 1080 and width 1440.
            if (videoAspectRatio >= windowRatio) {
                // Adjust size for black bars on top and bottom
                lp.width = (int) windowWidth;
                lp.height = (int) (lp.width / videoAspectRatio);
            } else if (videoAspectRatio < windowRatio) {
                // Adjust size for black bars on the sides
                lp.height = (int) windowHeight;
                lp.width = (int) (lp.height * videoAspectRatio);
            }
        }

        setLayoutParams(lp);


    }

    @Override
    public void setOnBHCompletionListener(LanroviaMediaPlayer.OnCompletionListener l) {


    }


    @Override
    public void setOnBufferingUpdateListener(LanroviaMediaPlayer.OnBufferingUpdateListener l) {
        // Each listener setter only stores its listener; events are dropped while the matching
        // listener is null.
        bufferingUpdateListener = l;
    }

    @Override
    public void setOnHBErrorListener(LanroviaMediaPlayer.OnErrorListener l) {
        errorListener = (l);

    }

    @Override
    public void setOnHBInfoListener(LanroviaMediaPlayer.OnInfoListener l) {
        infoListener = (l);

    }

    @Override
    public void setOnHBPreparedListener(LanroviaMediaPlayer.OnPreparedListener l) {
        preparedListener = (l);
    }

    @Override
    public void setOnHBSeekCompleteListener(LanroviaMediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = (l);

    }

    @Override
    public void setOnHBVideoSizeChangedListener(LanroviaMediaPlayer.OnVideoSizeChangedListener l) {

    }

    @Override
    public void setSelectedTrack(int trackType, int trackIndex) {

    }


    @Override
    public void setVideoURI(Uri video) {
        // VideoView opens the URI and prepares it asynchronously, which leads to onPrepared.
        super.setVideoURI(video);
    }


    @Override
    public void setupSurfaceView() {

    }

    @Override
    public String toggleDebug() {
        return "";
    }

    @Override
    public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
        // A zero width or height means the size is unknown, so the default ratio is used.
        if (width != 0 && height != 0) {
            hasValidVideoSize = true;
        } else {
            hasValidVideoSize = false;
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        }

        // The ratio defaults to 16:9 and is taken from the reported width and height when valid.
        videoAspectRatio = 16f / 9f;  //default aspect ratio
        if (hasValidVideoSize) {
            // The cast avoids integer division: 1280x720 gives 1.78 rather than 1.
            videoAspectRatio = (float) width / height;
        }
        // Runs on every size report, so a size change mid-stream refits the view.
        scaleVideoView();
    }

    @Override
    public void onSeekComplete(android.media.MediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();

        }

    }


}
