// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The stand-in player. Everything runs on the looper of the creating thread: prepare opens the
 * renderers' source (IDLE → PREPARING), enables the selected tracks (BUFFERING) and then plays
 * (READY); the position runs with {@link SystemClock#elapsedRealtime()} while READY and play is
 * wanted, and a known duration ends playback (ENDED). Listener calls are posted to that looper in
 * the order the changes happen. A source that cannot be opened is reported through
 * {@link ExoPlayer.Listener#onPlayerError} and the player returns to IDLE.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final MediaFormat[][] trackFormats;
    private final int[] selectedTracks;

    private final Runnable prepareTask = this::prepareRenderers;
    private final Runnable readyTask = this::becomeReady;
    private final Runnable endTask = this::reachEnd;

    private TrackRenderer[] renderers;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;

    private long durationMs = UNKNOWN_TIME;
    private long bufferDurationMs;
    /** Position when the clock last stopped. */
    private long positionMs;
    /** {@link SystemClock#elapsedRealtime()} when the clock started; -1 while it stands. */
    private long clockStartMs = -1;
    /** Whether a seek made while idle gives the start position of the next prepare. */
    private boolean startPositionSet;

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        // The stand-in's sources hold their whole buffer at once, so both buffer thresholds are
        // always met when a track is enabled.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        trackFormats = new MediaFormat[rendererCount][];
        selectedTracks = new int[rendererCount];
        Arrays.fill(selectedTracks, TRACK_DEFAULT);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        stopRenderers();
        this.renderers = renderers;
        Arrays.fill(trackFormats, null);
        durationMs = UNKNOWN_TIME;
        if (!startPositionSet) {
            positionMs = 0;
        }
        startPositionSet = false;
        setState(STATE_PREPARING);
        eventHandler.post(prepareTask);
    }

    private void prepareRenderers() {
        try {
            for (int i = 0; i < renderers.length; i++) {
                trackFormats[i] = renderers[i].prepareTracks();
            }
        } catch (IOException e) {
            reportError(new ExoPlaybackException(e));
            return;
        }
        for (int i = 0; i < renderers.length; i++) {
            if (trackFormats[i].length > 0) {
                durationMs = renderers[i].source.getDurationMs();
                bufferDurationMs = renderers[i].source.getBufferDurationMs();
            }
        }
        if (durationMs != UNKNOWN_TIME) {
            positionMs = Math.min(positionMs, durationMs);
        }
        setState(STATE_BUFFERING);
        for (int i = 0; i < renderers.length; i++) {
            enableSelectedTrack(i);
        }
        eventHandler.post(readyTask);
    }

    private void becomeReady() {
        setState(STATE_READY);
        for (TrackRenderer renderer : renderers) {
            renderer.onReadyChanged(true);
        }
    }

    private void reachEnd() {
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    private void enableSelectedTrack(int rendererIndex) {
        int track = selectedTracks[rendererIndex];
        if (track >= 0 && track < trackFormats[rendererIndex].length) {
            renderers[rendererIndex].onEnabled(trackFormats[rendererIndex][track]);
        }
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return trackFormats[rendererIndex] == null ? 0 : trackFormats[rendererIndex].length;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return trackFormats[rendererIndex][trackIndex];
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (selectedTracks[rendererIndex] == trackIndex) {
            return;
        }
        selectedTracks[rendererIndex] = trackIndex;
        if (playbackState == STATE_BUFFERING || playbackState == STATE_READY || playbackState == STATE_ENDED) {
            TrackRenderer renderer = renderers[rendererIndex];
            if (renderer.format != null) {
                renderer.onDisabled();
            }
            enableSelectedTrack(rendererIndex);
            renderer.onReadyChanged(playbackState == STATE_READY);
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        stopClock();
        this.playWhenReady = playWhenReady;
        int state = playbackState;
        // Listeners hear of the change from a posted task, after this call has returned. The
        // library's player calls them before returning and sends the commit only once its playback
        // thread has applied the change.
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
        startClockIfPlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (playbackState == STATE_IDLE) {
            this.positionMs = positionMs;
            startPositionSet = true;
        } else if (playbackState == STATE_PREPARING) {
            // The position is checked against the duration once the source is open.
            this.positionMs = positionMs;
        } else {
            eventHandler.removeCallbacks(readyTask);
            stopClock();
            this.positionMs = durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs);
            for (TrackRenderer renderer : renderers) {
                renderer.onReadyChanged(false);
            }
            setState(STATE_BUFFERING);
            eventHandler.post(readyTask);
        }
    }

    @Override
    public void stop() {
        stopRenderers();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        released = true;
        listeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    /** Cancels pending steps, halts the clock and disables the enabled tracks. */
    private void stopRenderers() {
        eventHandler.removeCallbacks(prepareTask);
        eventHandler.removeCallbacks(readyTask);
        stopClock();
        if (renderers != null) {
            for (TrackRenderer renderer : renderers) {
                if (renderer.format != null) {
                    renderer.onDisabled();
                } else {
                    renderer.onReadyChanged(false);
                }
            }
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The message is handled on the event looper, whereas the library's player handles it on
        // its own playback thread.
        eventHandler.post(() -> deliverMessage(target, messageType, message));
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The target handles the message at once on the calling thread. The library's player
        // instead hands it to its playback thread and blocks the caller until it is handled.
        deliverMessage(target, messageType, message);
    }

    private void deliverMessage(ExoPlayerComponent target, int messageType, Object message) {
        if (released) {
            return;
        }
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            reportError(e);
        }
    }

    /** Reports the error and stops playback, as ExoPlayer r1 does. */
    private void reportError(ExoPlaybackException error) {
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
        stop();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (clockStartMs != -1) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    /** Media held from the position on: the source's buffer once READY, none while buffering. */
    private long getBufferedPosition() {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            // The buffered position is worked out as the clock position plus the source's buffer
            // length. The library's player takes it from the renderers instead.
            long buffered = getCurrentPosition() + bufferDurationMs;
            return durationMs == UNKNOWN_TIME ? buffered : Math.min(buffered, durationMs);
        }
        return playbackState == STATE_BUFFERING ? getCurrentPosition() : UNKNOWN_TIME;
    }

    @Override
    public int getBufferedPercentage() {
        long bufferedPosition = getBufferedPosition();
        if (bufferedPosition == UNKNOWN_TIME || durationMs == UNKNOWN_TIME) {
            return 0;
        }
        return durationMs == 0 ? 100 : (int) (bufferedPosition * 100 / durationMs);
    }

    /** Moves to the state and posts the change to the listeners when it is one. */
    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        stopClock();
        playbackState = state;
        boolean playWhenReady = this.playWhenReady;
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
        startClockIfPlaying();
    }

    private void stopClock() {
        if (clockStartMs != -1) {
            positionMs = getCurrentPosition();
            clockStartMs = -1;
        }
        eventHandler.removeCallbacks(endTask);
    }

    private void startClockIfPlaying() {
        if (playWhenReady && playbackState == STATE_READY) {
            clockStartMs = SystemClock.elapsedRealtime();
            if (durationMs != UNKNOWN_TIME) {
                eventHandler.postDelayed(endTask, durationMs - positionMs);
            }
        }
    }
}
