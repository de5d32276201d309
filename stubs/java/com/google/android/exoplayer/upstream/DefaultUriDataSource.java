// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads http(s) URIs with a GET and tells the listener about each transfer; an answer other than
 * 2xx fails the open.
 */
public final class DefaultUriDataSource implements DataSource {

    private final TransferListener listener;
    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream input;

    /**
     * @param listener told about transfers, usually the bandwidth meter
     * @param userAgent user agent for http requests
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public void open(Uri uri) throws IOException {
        String scheme = uri == null ? null : uri.getScheme();
        // ExoPlayer's DefaultUriDataSource also reads file, asset and content URIs through the
        // context, but this stub ignores the context and throws for any other scheme or a null
        // URI.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported URI: " + uri);
        }
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            connection = null;
            throw new IOException("Response code " + code + " for " + uri);
        }
        input = connection.getInputStream();
        if (listener != null) {
            listener.onTransferStart();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = input.read(buffer, offset, length);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            input = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }
}
