// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.drm;

/**
 * Type of the DRM argument of the audio renderer. The stand-in plays clear content only, so the
 * project passes null and no session is opened.
 */
public interface DrmSessionManager {
}
