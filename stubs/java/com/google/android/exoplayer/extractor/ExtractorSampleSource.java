// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

/** A progressive stream (MP4, TS, ...) at one URI, in a single quality. */
public final class ExtractorSampleSource extends SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        super(allocator, requestedBufferSize);
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    protected Uri open() throws IOException {
        dataSource.open(uri);
        dataSource.close();
        return uri;
    }

    @Override
    protected boolean isAdaptive() {
        return false;
    }
}
