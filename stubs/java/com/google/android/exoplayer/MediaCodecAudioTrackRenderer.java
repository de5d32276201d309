// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

/** Renders the selected audio track. The stand-in plays no sound; it reports the decoder set-up. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Receives audio output events; called through the renderer's event handler. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /**
     * @param drmSessionManager keys for protected content, or null for clear content only
     * @param playClearSamplesWithoutKeys whether clear samples play before the keys arrive
     * @param audioCapabilities the output's audio capabilities
     * @param streamType an {@code AudioManager.STREAM_*} value
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        // drmSessionManager, playClearSamplesWithoutKeys, audioCapabilities and streamType are
        // dropped here, whereas ExoPlayer r1 uses them to set up decoding and its AudioTrack.
        super(source, mediaCodecSelector, eventHandler, eventListener);
    }

    @Override
    protected boolean handlesTrack(MediaFormat format) {
        return MimeTypes.isAudio(format.mimeType);
    }
}
