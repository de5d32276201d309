// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/** Opens media resources. The stand-in's sources read no data from them. */
public interface DataSource {

    /** Opens the resource at the URI; throws when it cannot be opened. */
    void open(Uri uri) throws IOException;

    /** Closes the resource opened last. */
    void close();
}
