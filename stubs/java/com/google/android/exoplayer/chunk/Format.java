// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.chunk;

/** Format of a loaded chunk of media. The stand-in loads no chunks. */
public final class Format {
}
