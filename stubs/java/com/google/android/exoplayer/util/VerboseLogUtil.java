// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.util;

import android.util.Log;

/** Tells whether verbose logging is on for a tag. */
public final class VerboseLogUtil {

    private VerboseLogUtil() {
    }

    /** On when the platform log level of the tag is VERBOSE (e.g. {@code setprop log.tag.<tag> VERBOSE}). */
    public static boolean isTagEnabled(String tag) {
        // ExoPlayer instead checks tags switched on through its own setters.
        return Log.isLoggable(tag, Log.VERBOSE);
    }
}
