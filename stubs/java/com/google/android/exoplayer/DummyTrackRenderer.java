// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

/** Fills a renderer slot that has nothing to play: it has no source and takes no track. */
public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }

    @Override
    protected boolean handlesTrack(MediaFormat format) {
        return false;
    }
}
