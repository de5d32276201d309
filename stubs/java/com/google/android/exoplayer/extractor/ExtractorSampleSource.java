// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;

/**
 * A progressive stream (MP4, TS, ...) at one URI, in a single quality. The stand-in reads no
 * container, so the stream has one video and one audio track of which nothing is known, and no
 * known length.
 */
public final class ExtractorSampleSource extends SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        super(allocator, requestedBufferSize);
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    protected MediaFormat[] open() throws IOException {
        dataSource.open(uri);
        dataSource.close();
        // ExoPlayer r1 sniffs the container to find the real tracks, but here one H.264 and one
        // AAC track are reported whatever the URI holds.
        return new MediaFormat[] {
                MediaFormat.createVideoFormat("1", MimeTypes.VIDEO_H264, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                        MediaFormat.NO_VALUE, false),
                MediaFormat.createAudioFormat("2", MimeTypes.AUDIO_AAC, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
                        MediaFormat.NO_VALUE, null)
        };
    }
}
