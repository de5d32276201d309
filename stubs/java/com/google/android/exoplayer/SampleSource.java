// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

import java.io.IOException;

/**
 * A source of media samples shared by the renderers of one stream. The stand-in opens the stream
 * and reads what it says of its tracks and length, but no media.
 */
public abstract class SampleSource {

    private final long bufferBytes;
    private MediaFormat[] formats;
    /** Length in milliseconds once open; {@link ExoPlayer#UNKNOWN_TIME} when not known, as for a live stream. */
    protected long durationMs = ExoPlayer.UNKNOWN_TIME;
    /** Bits per second of the stream once open; {@link MediaFormat#NO_VALUE} when not known. */
    protected int bitrate = MediaFormat.NO_VALUE;

    /**
     * @param allocator gives the buffer in allocations of its individual length
     * @param requestedBufferSize bytes of buffer wanted, rounded up to whole allocations
     */
    protected SampleSource(Allocator allocator, int requestedBufferSize) {
        long allocationLength = allocator.getIndividualAllocationLength();
        bufferBytes = (requestedBufferSize + allocationLength - 1) / allocationLength * allocationLength;
    }

    /**
     * Opens the stream and returns its tracks, setting {@link #durationMs} and {@link #bitrate} where
     * the stream tells them; throws when it cannot be opened.
     */
    protected abstract MediaFormat[] open() throws IOException;

    /** Opens the stream on the first call; returns the tracks of the stream. */
    final MediaFormat[] prepare() throws IOException {
        if (formats == null) {
            // ExoPlayer r1 prepares a source by loading media in the background, but here open()
            // runs once, in the calling thread, and no samples are ever read.
            formats = open();
        }
        return formats;
    }

    /** Duration in milliseconds once prepared, {@link ExoPlayer#UNKNOWN_TIME} when not known. */
    final long getDurationMs() {
        return durationMs;
    }

    /** How much media the buffer holds at the stream's bitrate, in milliseconds; none at an unknown bitrate. */
    final long getBufferDurationMs() {
        return bitrate > 0 ? bufferBytes * 8000 / bitrate : 0;
    }
}
