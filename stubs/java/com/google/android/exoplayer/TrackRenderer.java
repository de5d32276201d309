// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the tracks of one kind from a sample source. The player prepares it, enables it with the
 * selected track, tells it when playback is ready and disables it again; subclasses report these
 * steps to their listeners.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Source of the renderer's tracks; null for a renderer without media. */
    final SampleSource source;

    /** Format of the enabled track; null while disabled. */
    protected MediaFormat format;
    /** Whether playback is ready at the current position. */
    protected boolean ready;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /** Whether this renderer plays tracks of the given format. */
    protected abstract boolean handlesTrack(MediaFormat format);

    /** Opens the source and returns the tracks of it that this renderer plays. */
    final MediaFormat[] prepareTracks() throws IOException {
        List<MediaFormat> tracks = new ArrayList<>();
        if (source != null) {
            for (MediaFormat track : source.prepare()) {
                if (handlesTrack(track)) {
                    tracks.add(track);
                }
            }
        }
        return tracks.toArray(new MediaFormat[0]);
    }

    /** The track of the given format starts to play. */
    protected void onEnabled(MediaFormat format) {
        this.format = format;
    }

    /** The enabled track stops playing. */
    protected void onDisabled() {
        this.format = null;
        this.ready = false;
    }

    /** Playback became ready (media at hand for the position) or stopped being so. */
    protected void onReadyChanged(boolean ready) {
        // ExoPlayer r1 renderers report readiness themselves through isReady(), but here it is
        // only pushed in from outside.
        this.ready = ready;
    }

    /** Renderers that take messages override this. */
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // A message type the renderer does not take is dropped, as ExoPlayer r1's renderers do.
    }
}
