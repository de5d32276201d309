// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

/** Hands out buffer memory in allocations of one length. */
public interface Allocator {

    int getIndividualAllocationLength();
}
