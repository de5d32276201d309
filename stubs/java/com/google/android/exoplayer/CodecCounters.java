// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

/** Counts of decoder events of one renderer. No codec is opened, so there is nothing to count. */
public final class CodecCounters {
}
