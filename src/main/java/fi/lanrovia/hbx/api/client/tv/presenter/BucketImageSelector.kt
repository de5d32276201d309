package fi.lanrovia.hbx.api.client.tv.presenter

import com.google.common.base.Function
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

/**
 * BucketImageSelector is a selector for MediaBucket data
 *
 * It will delegate objects to programImageSelector or mediaSelector based on the following logic:
 *
 *  1. If object is ProgramMedia, it is delegated to the programImageSelector
 *  2. If object is NOT ProgramMedia, it is delegated to the mediaSelector
 *
 * a MediaImageSelector is constructed for the mediaSelector.
 *
 */
class BucketImageSelector @JvmOverloads constructor(private val programImageSelector :
                                                   ImageSelector<ProgramMedia> = MediaImageSelector()) : ImageSelector<MediaBucket<*>> {

    /**
     * Always a fresh MediaImageSelector; unlike programImageSelector it cannot be supplied by the
     * caller.
     */
    private val mediaSelector: ImageSelector<Media> = MediaImageSelector()

    override fun apply(subject: MediaBucket<*>?): ImageSelector.ImageInfo? {
        if (subject == null) {
            return null
        }
        // Items are tried in topHitList order and the first non-null ImageInfo wins, so an early
        // item without an image never hides a later one. An empty list or no match gives null.
        for (media in subject.topHitList) {
            // ProgramMedia items go only to programImageSelector, even when it returns null; they
            // are never retried with mediaSelector.
            if (media is ProgramMedia) {
                (programImageSelector as Function<ProgramMedia, ImageSelector.ImageInfo?>).apply(media)?.let { return it }
            } else {
                mediaSelector.apply(media)?.let { return it }
            }
        }
        return null
    }

}
