// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.audio;

/** Holds the errors of audio output; the stand-in writes no audio. */
public final class AudioTrack {

    /**
     * Cannot be built, unlike ExoPlayer r1's AudioTrack.
     */
    private AudioTrack() {
    }

    /** The platform audio track could not be set up. */
    public static final class InitializationException extends Exception {
    }

    /** Writing to the platform audio track failed. */
    public static final class WriteException extends Exception {
    }
}
