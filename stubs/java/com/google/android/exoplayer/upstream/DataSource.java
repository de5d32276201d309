// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/** Reads media resources. */
public interface DataSource {

    /** Opens the resource at the URI; throws when it cannot be opened. */
    void open(Uri uri) throws IOException;

    /** Reads up to {@code length} bytes of the open resource into the buffer; -1 at its end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Closes the resource opened last. */
    void close();
}
