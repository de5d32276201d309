// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

/** The playlist of an HLS stream and how its variants are switched. The stand-in parses no playlist. */
public class HlsChunkSource {

    /** One variant is played throughout. */
    public static final int ADAPTIVE_MODE_NONE = 0;
    /** Variants are switched by splicing at segment boundaries. */
    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private final DataSource dataSource;
    private final Uri playlistUri;
    final int adaptiveMode;

    public HlsChunkSource(DataSource dataSource, String playlistUrl, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlistUri = Uri.parse(playlistUrl);
        this.adaptiveMode = adaptiveMode;
    }

    /** Opens the playlist through the data source and returns its URI. */
    Uri openPlaylist() throws IOException {
        dataSource.open(playlistUri);
        dataSource.close();
        return playlistUri;
    }
}
