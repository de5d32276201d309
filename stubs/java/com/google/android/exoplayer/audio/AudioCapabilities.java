// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.audio;

import android.content.Context;

/** The audio the output (speaker or HDMI sink) takes. The stand-in plays no sound, so it tells nothing of it. */
public final class AudioCapabilities {

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        // Reads no HDMI plug state, unlike ExoPlayer r1.
        return new AudioCapabilities();
    }
}
