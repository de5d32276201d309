// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

/** An error that stopped playback; the failure itself is the cause. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
