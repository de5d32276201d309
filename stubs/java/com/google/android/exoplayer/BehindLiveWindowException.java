// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import java.io.IOException;

/** Playback fell behind the window a live stream keeps available. The stand-in never falls behind. */
public final class BehindLiveWindowException extends IOException {
}
