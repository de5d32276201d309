// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

/** Estimates the bandwidth from the transfers it is told about. */
public interface BandwidthMeter extends TransferListener {

    /** No transfer has been measured yet. */
    long NO_ESTIMATE = -1;

    /** Estimated bandwidth in bits per second, or {@link #NO_ESTIMATE}. */
    long getBitrateEstimate();
}
