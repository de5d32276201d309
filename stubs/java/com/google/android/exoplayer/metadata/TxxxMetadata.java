// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.metadata;

/** An ID3 TXXX (user text) frame. The stand-in parses no ID3 frames. */
public final class TxxxMetadata {

    public static final String TYPE = "TXXX";

    public String description;
    public String value;
}
