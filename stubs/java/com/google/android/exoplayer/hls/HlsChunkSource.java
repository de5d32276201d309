// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The playlists of an HLS stream, read through the data source, and how its variants are switched. */
public class HlsChunkSource {

    /** One variant is played throughout. */
    public static final int ADAPTIVE_MODE_NONE = 0;
    /** Variants are switched by splicing at segment boundaries. */
    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private final DataSource dataSource;
    final Uri playlistUri;
    final int adaptiveMode;

    public HlsChunkSource(DataSource dataSource, String playlistUrl, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlistUri = Uri.parse(playlistUrl);
        this.adaptiveMode = adaptiveMode;
    }

    /** Reads the playlist at the URI; returns its lines. Throws when it is not a playlist. */
    List<String> load(Uri uri) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dataSource.open(uri);
        try {
            byte[] buffer = new byte[4096];
            for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        List<String> lines = Arrays.asList(bytes.toString("UTF-8").split("\r?\n"));
        if (!lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + uri);
        }
        return lines;
    }
}
