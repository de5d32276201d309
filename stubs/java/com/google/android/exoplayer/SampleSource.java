// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;

/**
 * A source of media samples shared by the renderers of one stream.
 *
 * <p>The stand-in opens the stream's URI through the source's data source and reads no media. Every
 * stream it accepts has one video track, two audio tracks ("en", "fi") and one text track ("fi").
 * The duration comes from the URI's query parameter {@code duration} in milliseconds; without it
 * the duration is unknown, as for a live stream.
 */
public abstract class SampleSource {

    /** Query parameter of the stream URI that gives the duration in milliseconds. */
    public static final String DURATION_PARAMETER = "duration";

    private static final int VIDEO_BITRATE = 2400000;
    private static final int AUDIO_BITRATE = 128000;

    private final long bufferBytes;
    private MediaFormat[] formats;
    private long durationMs = ExoPlayer.UNKNOWN_TIME;

    /**
     * @param allocator gives the buffer in allocations of its individual length
     * @param requestedBufferSize bytes of buffer wanted, rounded up to whole allocations
     */
    protected SampleSource(Allocator allocator, int requestedBufferSize) {
        long allocationLength = allocator.getIndividualAllocationLength();
        bufferBytes = (requestedBufferSize + allocationLength - 1) / allocationLength * allocationLength;
    }

    /** Opens the stream and returns its URI; throws when it cannot be opened. */
    protected abstract Uri open() throws IOException;

    /** Whether the video of the stream switches between qualities by itself. */
    protected abstract boolean isAdaptive();

    /** Opens the stream on the first call; returns the tracks of the stream. */
    final MediaFormat[] prepare() throws IOException {
        if (formats == null) {
            Uri uri = open();
            String duration = uri.getQueryParameter(DURATION_PARAMETER);
            durationMs = duration == null ? ExoPlayer.UNKNOWN_TIME : Long.parseLong(duration);
            boolean adaptive = isAdaptive();
            formats = new MediaFormat[] {
                    MediaFormat.createVideoFormat("1", MimeTypes.VIDEO_H264,
                            adaptive ? MediaFormat.NO_VALUE : VIDEO_BITRATE, 1280, 720, adaptive),
                    MediaFormat.createAudioFormat("2", MimeTypes.AUDIO_AAC, AUDIO_BITRATE, 2, 48000, "en"),
                    MediaFormat.createAudioFormat("3", MimeTypes.AUDIO_AAC, AUDIO_BITRATE, 2, 48000, "fi"),
                    MediaFormat.createTextFormat("4", MimeTypes.TEXT_VTT, "fi")
            };
        }
        return formats;
    }

    /** Duration in milliseconds once prepared, {@link ExoPlayer#UNKNOWN_TIME} when not known. */
    final long getDurationMs() {
        return durationMs;
    }

    /** How much media the buffer holds at the stream's bitrate, in milliseconds. */
    final long getBufferDurationMs() {
        return bufferBytes * 8000 / (VIDEO_BITRATE + AUDIO_BITRATE);
    }
}
