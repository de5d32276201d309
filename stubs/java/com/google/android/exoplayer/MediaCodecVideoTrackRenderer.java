// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.util.MimeTypes;

/**
 * Renders the video track onto the surface it is given with {@link #MSG_SET_SURFACE}. The stand-in
 * draws nothing: it reports the track's size when enabled, and reports the first frame as drawn
 * once playback is ready and a surface is set.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Receives video events; called through the renderer's event handler. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    /** Message type whose message is the {@link Surface} to draw on, or null to draw on none. */
    public static final int MSG_SET_SURFACE = 1;

    private final EventListener eventListener;
    private Surface surface;
    private boolean drawnToSurface;

    /**
     * @param videoScalingMode a {@code MediaCodec.VIDEO_SCALING_MODE_*} value
     * @param allowedJoiningTimeMs time a renderer joining playback may take to catch up
     * @param maxDroppedFrameCountToNotify dropped frames that trigger {@code onDroppedFrames}; the
     *     stand-in drops none
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, eventHandler, eventListener);
        // context, videoScalingMode, allowedJoiningTimeMs and maxDroppedFrameCountToNotify are
        // ignored, whereas ExoPlayer r1 uses them, so onDroppedFrames never fires here.
        this.eventListener = eventListener;
    }

    @Override
    protected boolean handlesTrack(MediaFormat format) {
        return MimeTypes.isVideo(format.mimeType);
    }

    @Override
    protected void onEnabled(MediaFormat format) {
        super.onEnabled(format);
        if (eventHandler != null && eventListener != null) {
            // Square pixels and no rotation.
            eventHandler.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f));
        }
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        drawnToSurface = false;
    }

    @Override
    protected void onReadyChanged(boolean ready) {
        super.onReadyChanged(ready);
        maybeNotifyDrawnToSurface();
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            drawnToSurface = false;
            maybeNotifyDrawnToSurface();
        } else {
            super.handleMessage(messageType, message);
        }
    }

    private void maybeNotifyDrawnToSurface() {
        // ExoPlayer r1 reports a drawn frame only after a decoded frame is released to the
        // surface, but here it fires on ready, format and surface alone.
        if (ready && format != null && surface != null && !drawnToSurface) {
            drawnToSurface = true;
            Surface drawnSurface = surface;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onDrawnToSurface(drawnSurface));
            }
        }
    }
}
