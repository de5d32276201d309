// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.metadata;

/** Holds the interface through which timed metadata (ID3 frames) is delivered; the stand-in parses none. */
public final class MetadataTrackRenderer {

    /**
     * Not constructible, whereas ExoPlayer r1's is a track renderer.
     */
    private MetadataTrackRenderer() {
    }

    /** Receives parsed metadata. */
    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }
}
