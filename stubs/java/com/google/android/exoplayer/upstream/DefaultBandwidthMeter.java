// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/** Measures each transfer (bytes over elapsed time) and takes the last measured one as the estimate. */
public final class DefaultBandwidthMeter implements BandwidthMeter {

    /** Told about each measured transfer; the stand-in tells it nothing (the app passes none). */
    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private long bitrateEstimate = NO_ESTIMATE;
    private long transferStartMs;
    private long bytesTransferred;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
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
        long elapsedMs = SystemClock.elapsedRealtime() - transferStartMs;
        // A transfer that took no measurable time gives no rate.
        if (elapsedMs > 0) {
            // ExoPlayer's meter combines recent samples into a weighted median, while here each
            // transfer replaces the estimate: 500000 bytes in 400 ms gives 500000 * 8000 / 400 =
            // 10000000 bit/s.
            bitrateEstimate = bytesTransferred * 8000 / elapsedMs;
        }
    }
}
