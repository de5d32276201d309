// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Measures each transfer (bytes over elapsed time) and takes the last measured one as the estimate.
 * The stand-in's data sources move no bytes.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {

    /** Told about each measured transfer. */
    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    private long bitrateEstimate = NO_ESTIMATE;
    private long transferStartMs;
    private long bytesTransferred;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart() {
        transferStartMs = SystemClock.elapsedRealtime();
        bytesTransferred = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        bytesTransferred += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        int elapsedMs = (int) (SystemClock.elapsedRealtime() - transferStartMs);
        // A transfer that took no measurable time gives no rate.
        if (elapsedMs > 0) {
            long bytes = bytesTransferred;
            bitrateEstimate = bytes * 8000 / elapsedMs;
            long bitrate = bitrateEstimate;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, bytes, bitrate));
            }
        }
    }
}
