// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Opens http(s), file, asset and content URIs (a URI without a scheme is a file path) and tells the
 * listener about each transfer. The stand-in connects nowhere: opening checks the URI only.
 */
public final class DefaultUriDataSource implements DataSource {

    private static final List<String> SCHEMES = Arrays.asList("http", "https", "file", "asset", "content");

    private final TransferListener listener;

    /**
     * @param listener told about transfers, usually the bandwidth meter
     * @param userAgent user agent for http requests
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
    }

    @Override
    public void open(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No URI to open");
        }
        String scheme = uri.getScheme();
        if (scheme != null && !SCHEMES.contains(scheme.toLowerCase())) {
            throw new IOException("Unsupported URI scheme: " + scheme);
        }
        if (listener != null) {
            listener.onTransferStart();
        }
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.onTransferEnd();
        }
    }
}
