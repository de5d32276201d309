// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

/**
 * An HLS stream read through its chunk source. Opening the playlist is reported to the listener as
 * a manifest load of source {@code eventSourceId}.
 */
public final class HlsSampleSource extends SampleSource {

    /** Receives load events; called through the event handler. */
    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    // Values of ExoPlayer r1's Chunk.TYPE_MANIFEST and Chunk.TRIGGER_INITIAL; -1 is an unknown
    // length or media time.
    private static final int TYPE_MANIFEST = 4;
    private static final int TRIGGER_INITIAL = 1;
    private static final long UNKNOWN = -1;

    private final HlsChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    /**
     * @param bufferSizeContribution bytes of the load control's buffer this source uses
     * @param eventSourceId id passed with each event to tell sources apart
     */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        super(loadControl.getAllocator(), bufferSizeContribution);
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    protected Uri open() throws IOException {
        long startMs = SystemClock.elapsedRealtime();
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onLoadStarted(eventSourceId, UNKNOWN, TYPE_MANIFEST,
                    TRIGGER_INITIAL, null, UNKNOWN, UNKNOWN));
        }
        Uri uri = chunkSource.openPlaylist();
        long endMs = SystemClock.elapsedRealtime();
        if (eventHandler != null && eventListener != null) {
            // The stand-in reads none of the playlist's bytes.
            eventHandler.post(() -> eventListener.onLoadCompleted(eventSourceId, 0, TYPE_MANIFEST,
                    TRIGGER_INITIAL, null, UNKNOWN, UNKNOWN, endMs, endMs - startMs));
        }
        return uri;
    }

    @Override
    protected boolean isAdaptive() {
        return chunkSource.adaptiveMode != HlsChunkSource.ADAPTIVE_MODE_NONE;
    }
}
