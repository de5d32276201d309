/*
 * Runs playback in a bound Android service instead of in this object. initMediaPlayer binds
 * without creating the service, setVideoURI starts the service with the URI, and
 * onServiceConnected then supplies the service reference that every other call reads. That
 * reference is the shared state: it is null until the connection arrives, and null again after a
 * disconnect or release. In those gaps isPlaying reports false and stopPlayback does nothing. The
 * stored URI lets openVideo and resume play the last stream again after suspend has stopped it.
 */
package fi.lanrovia.hbx.mediaplayer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayerBase;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayerService;
import fi.lanrovia.hbx.mediaplayer.LanroviaTrackInfo;
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability;

/**
 * Player whose stream plays in {@link LanroviaMediaPlayerService}. A URI is handed to the service
 * with ACTION_PLAY_RADIO, which starts it; state and control go through the bound service. Calls
 * other than setVideoURI, openVideo, resume, isPlaying and the stop calls act on the player the
 * service holds, so they need the service bound and playing a URI.
 */
public class RadioServicePlayer extends LanroviaMediaPlayerBase implements ServiceConnection {

    public Context context;
    /**
     * The last URI given to setVideoURI, which openVideo replays; before the first setVideoURI it
     * is null.
     */
    public Uri uri;
    public LanroviaMediaPlayerService service;
    /**
     * Set as soon as bindService is called, not when the connection arrives, so release unbinds
     * even if onServiceConnected never ran; clearing it keeps a second release from unbinding
     * twice.
     */
    private boolean bound;

    @Override
    public void initMediaPlayer(Context context) {
        // The application context, so the binding does not hold an activity.
        this.context = context.getApplicationContext();
        // Without BIND_AUTO_CREATE the binding waits until the first URI starts the service.
        this.context.bindService(new Intent(this.context, LanroviaMediaPlayerService.class), this, 0);
        bound = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Arrives asynchronously, some time after initMediaPlayer has returned; the cast assumes
        // the binder is the one LanroviaMediaPlayerService hands out.
        service = ((LanroviaMediaPlayerService.MediaBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; the binding stays registered, so bound stays true and
        // release still unbinds.
        service = null;
    }

    @Override
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // The URI travels as the intent's data. Every call sends a new start command with it, even
        // for the same URI.
        context.startService(new Intent(LanroviaMediaPlayerService.ACTION_PLAY_RADIO, uri, context,
                LanroviaMediaPlayerService.class));
    }

    /**
     * The service takes the URI only.
     */
    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        setVideoURI(uri);
    }

    /**
     * Plays the last URI again; stopping released the service's player, so the service makes a
     * new one.
     */
    @Override
    public void openVideo() {
        setVideoURI(uri);
    }

    @Override
    public void resume() {
        openVideo();
    }

    @Override
    public void suspend() {
        // Suspend stops rather than pauses, which is why resume goes through openVideo and starts
        // the URI over.
        stopPlayback();
    }

    /**
     * Stops the stream, the notification and the locks of the service.
     */
    @Override
    public void stopPlayback() {
        if (service != null) {
            service.stopPlayback();
        }
    }

    @Override
    public void release(boolean clearTargetState) {
        // Stops before unbinding, because release then clears service and a later stopPlayback
        // would do nothing.
        stopPlayback();
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }

    @Override
    public void destroy() {
        release(true);
    }

    @Override
    public boolean isPlaying() {
        // Reports false instead of failing while the connection has not arrived or after release.
        return service != null && service.isPlaying();
    }

    @Override
    public void start() {
        service.mediaPlayer.start();
    }

    @Override
    public void pause() {
        service.mediaPlayer.pause();
    }

    @Override
    public void seekTo(int msec) {
        service.mediaPlayer.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return service.mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return service.mediaPlayer.getDuration();
    }

    @Override
    public void scaleVideoView() {
        service.mediaPlayer.scaleVideoView();
    }

    @Override
    public void setupSurfaceView() {
        service.mediaPlayer.setupSurfaceView();
    }

    @Override
    public boolean canSeekForward() {
        return service.mediaPlayer.canSeekForward();
    }

    @Override
    public boolean canSeekBackward() {
        return service.mediaPlayer.canSeekBackward();
    }

    @Override
    public AudioTrackCapability getAudioTrackCapability() {
        return service.mediaPlayer.getAudioTrackCapability();
    }

    @Override
    public SubtitleCapability getSubtitleCapability() {
        return service.mediaPlayer.getSubtitleCapability();
    }

    @Override
    public void enableSubtitle(boolean enable) {
        service.mediaPlayer.enableSubtitle(enable);
    }

    @Override
    public String toggleDebug() {
        return service.mediaPlayer.toggleDebug();
    }

    @Override
    public int getTrackCount(int type) {
        return service.mediaPlayer.getTrackCount(type);
    }

    @Override
    public String buildTrackName(int type, int index) {
        return service.mediaPlayer.buildTrackName(type, index);
    }

    @Override
    public void setSelectedTrack(int type, int index) {
        service.mediaPlayer.setSelectedTrack(type, index);
    }

    @Override
    public int getSelectedTrack(int type) {
        return service.mediaPlayer.getSelectedTrack(type);
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(int index) {
        return service.mediaPlayer.getTrackInfo(index);
    }

    @Override
    public List<LanroviaTrackInfo> getTracksInfo(int trackType) {
        return service.mediaPlayer.getTracksInfo(trackType);
    }
}
