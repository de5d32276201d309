// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

/** Chooses the decoder for a MIME type. */
public interface MediaCodecSelector {

    /** Names the stand-in decoder after the MIME type it would decode; no platform codec is opened. */
    MediaCodecSelector DEFAULT = mimeType -> "stand-in." + mimeType;

    String getDecoderName(String mimeType);
}
