package fi.lanrovia.hbx.api.hal.transform

import android.content.Context

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.datastructures.HalResource

/**
 * A [com.google.common.base.Function] which will transform
 * a [com.theoryinpractise.halbuilder.api.ReadableRepresentation]
 * to a list of [HalResource]
 * instances.
 * Instance is considered thread safe.
 */
class BucketListTransform(context: Context) : ListTransform<HalResource> {
    private val bucketListTransform: ListTransform<HalResource>

    private val halResourceListTransform: ListTransform<HalResource>

    init {
        // Buckets are looked up under the media bucket relation only; other embedded resources go
        // through the fallback transform.
        val relation = context.getString(R.string.xrtv_media_bucket)
        val bucketTransform = BucketTransform()
        bucketListTransform = GenericListTransform<HalResource>(relation, bucketTransform)
        halResourceListTransform = HalResourceTransformFactory(context).getListTransformForClass<HalResource>(HalResource::class.java)
    }

    /**
     * Try to parse as a bucket list.
     * If unable to, do generic hal parse.
     *
     * @param input ReadableRepresentation, should not be null,  in which a list of MediaBucket instances
     * with x-rtv:media-bucket relationship can be found.
     * @return List of HalResource(s) extracted from input ReadableRepresentation
     */
    override fun apply(input: ReadableRepresentation?): List<HalResource>? {
        // An empty bucket list is treated like a failed parse, so a representation with no bucket
        // entries is parsed again as generic HAL resources under the media item relation.
        var bucketList = bucketListTransform.apply(input)
        if (bucketList == null || bucketList.isEmpty()) {
            bucketList = halResourceListTransform.apply(input)
        }
        return bucketList
    }
}
