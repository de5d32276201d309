// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/** A {@link LoadControl} over one allocator. */
public final class DefaultLoadControl implements LoadControl {

    /**
     * This stub only holds the allocator, whereas the library's class also registers loaders and
     * decides from their buffer levels when each may load.
     */
    private final Allocator allocator;

    public DefaultLoadControl(Allocator allocator) {
        this.allocator = allocator;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }
}
