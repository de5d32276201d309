// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.metadata;

/** An ID3 PRIV (private) frame. The stand-in parses no ID3 frames. */
public final class PrivMetadata {

    public static final String TYPE = "PRIV";

    /**
     * No privateData bytes, unlike ExoPlayer r1.
     */
    public String owner;
}
