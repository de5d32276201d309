/*
 * Turns a HAL representation into a MediaBucket through its ReadableRepresentation constructor,
 * but returns the bucket's only top hit in its place when the top-hit list holds exactly one
 * entry.
 */
package fi.lanrovia.hbx.api.hal.transform

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket

class BucketTransform : Transform<HalResource> {

    private val constructorTransform: GenericConstructorTransform<MediaBucket<*>>

    init {
        constructorTransform = GenericConstructorTransform<MediaBucket<*>>(MediaBucket::class.java)
    }

    override fun apply(input: ReadableRepresentation?): HalResource? {
        if (input == null) {
            throw IllegalArgumentException(
                    "Input ReadableRepresentation was null".toString())
        }
        val bucket = constructorTransform.apply(input) ?:
                throw IllegalStateException(
                        StringBuilder("Failed to instantiate ")
                                .append(MediaBucket::class.java.simpleName)
                                .toString())
        // With a top-hit list of size one, that item is returned; with zero, two or more, the
        // whole bucket is returned.
        return if (bucket.topHitList.size == 1) {
            bucket.topHitList[0]
        } else {
            bucket
        }
    }

}
