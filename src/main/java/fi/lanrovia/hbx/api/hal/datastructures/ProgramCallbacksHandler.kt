/*
 * Declares a callback interface whose implementers react when a media item's details are chosen,
 * the item is played, or a media bucket opens.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.view.View

public class ProgramCallbacksHandler {

    public interface ProgramCallbacks {
        public fun onItemDetailsSelected(v: View, mediaItem: Media)

        /**
         * Opens the player
         *
         * @param mediaItem
         */
        public fun onItemPlay(mediaItem: Media)

        public fun onOpenBucket(mediaBucket: MediaBucket<*>)
    }
}
