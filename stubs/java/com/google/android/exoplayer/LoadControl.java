// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/** Controls the buffering of sample sources; they draw their buffer from its allocator. */
public interface LoadControl {

    Allocator getAllocator();
}
