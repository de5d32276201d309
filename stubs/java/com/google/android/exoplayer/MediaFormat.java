// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

/** Description of one track. Values that do not apply or are not known are {@link #NO_VALUE}. */
public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    /** Whether the track switches between qualities by itself. */
    public final boolean adaptive;

    private MediaFormat(String trackId, String mimeType, int bitrate, int width, int height,
            int channelCount, int sampleRate, String language, boolean adaptive) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.adaptive = adaptive;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int width,
            int height, boolean adaptive) {
        // ExoPlayer r1's factories also take maximum input size, duration and codec initialization
        // data, none of which this class keeps.
        return new MediaFormat(trackId, mimeType, bitrate, width, height, NO_VALUE, NO_VALUE, null, adaptive);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, int channelCount,
            int sampleRate, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, NO_VALUE, NO_VALUE, channelCount, sampleRate, language,
                false);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, String language) {
        return new MediaFormat(trackId, mimeType, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language, false);
    }
}
