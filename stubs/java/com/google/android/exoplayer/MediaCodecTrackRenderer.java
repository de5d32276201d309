// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

/**
 * A renderer that would decode its track with a platform codec. The stand-in opens no codec: when a
 * track is enabled it reports the decoder the selector names.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Decoder set-up failed. */
    public static class DecoderInitializationException extends Exception {
    }

    /** Receives decoder events; called through the renderer's event handler. */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public final CodecCounters codecCounters = new CodecCounters();

    protected final Handler eventHandler;
    private final EventListener eventListener;
    private final MediaCodecSelector mediaCodecSelector;

    protected MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            Handler eventHandler, EventListener eventListener) {
        super(source);
        this.mediaCodecSelector = mediaCodecSelector;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onEnabled(MediaFormat format) {
        super.onEnabled(format);
        // Unlike ExoPlayer r1, no codec is ever created from this name, so
        // onDecoderInitializationError and onCryptoError are never called.
        String decoderName = mediaCodecSelector.getDecoderName(format.mimeType);
        long initializedAtMs = SystemClock.elapsedRealtime();
        if (eventHandler != null && eventListener != null) {
            // Nothing is set up, so the set-up took no time.
            eventHandler.post(() -> eventListener.onDecoderInitialized(decoderName, initializedAtMs, 0));
        }
    }
}
