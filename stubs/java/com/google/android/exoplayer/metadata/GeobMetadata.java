// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.metadata;

/** An ID3 GEOB (general encapsulated object) frame. The stand-in parses no ID3 frames. */
public final class GeobMetadata {

    public static final String TYPE = "GEOB";

    /**
     * No data bytes, unlike ExoPlayer r1.
     */
    public String mimeType;
    public String filename;
    public String description;
}
