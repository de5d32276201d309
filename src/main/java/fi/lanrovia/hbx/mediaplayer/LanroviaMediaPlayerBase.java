/*
 * Holds the seven event listeners for every concrete player. Each setter only stores its listener
 * in a protected field, and subclasses read those fields directly when they report an event. There
 * is no list of listeners and no dispatch here. The class also gives empty defaults for moving the
 * video and capping the peak bitrate, so a player that needs neither only implements the rest of
 * the interface.
 */
package fi.lanrovia.hbx.mediaplayer;

/**
 * Common base of the players: keeps the listeners that the player reports its events to. A
 * listener that was never set stays null; subclasses decide whether they check for that.
 */
public abstract class LanroviaMediaPlayerBase implements LanroviaMediaPlayer {

    /**
     * Each field holds at most one listener: a second set replaces the first, and setting null
     * clears it.
     */
    protected LanroviaMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    protected LanroviaMediaPlayer.OnCompletionListener mOnCompletionListener;
    protected LanroviaMediaPlayer.OnErrorListener mOnErrorListener;
    protected LanroviaMediaPlayer.OnInfoListener mOnInfoListener;
    protected LanroviaMediaPlayer.OnPreparedListener mOnPreparedListener;
    protected LanroviaMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    protected LanroviaMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    @Override
    public void setOnBufferingUpdateListener(LanroviaMediaPlayer.OnBufferingUpdateListener listener) {
        // Stored exactly as given, null included; nothing in this class calls it, so no event
        // reaches it until a subclass reports one.
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnBHCompletionListener(LanroviaMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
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

    /**
     * A player without a video view of its own (audio only) has nothing to move or size; players
     * with one override this.
     */
    @Override
    public void resizeVideo(int x, int y, int w, int h) {
    }

    /**
     * A player that picks its stream variants by itself, or plays a single stream, has no peak
     * bitrate to cap, so the value is not used.
     */
    @Override
    public void preferredPeakBitRate(int bit) {
    }
}
