/*
 * Builds a group of media items from a HAL representation, reading everything once in the
 * constructor into read-only properties. The group's name comes from the "key" property. If that
 * is absent, it comes from the name of the first resource embedded under the rel that "keyRel"
 * names. Count, query and the media link each catch their lookup failures and fall back to a
 * default. Each embedded top-hit resource is turned into a T by HalObjectInstantiator.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import app.util.helpers.MiscHelpers
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator

class MediaBucket<T: Media>(mediaRR: ReadableRepresentation): HalResource(mediaRR) {
    companion object {
        val TAG = MediaBucket::class.java.simpleName!!
        const val PROFILE_STRING = "http://api.media.example/a/xrtv/profiles/bucket/group/"
    }
////////////////////////////////////////////////////////////////////////

    /**
     * @return The human-readable name of the media group
     */
    val name: String
    /**
     * @return Number of items in the group
     */
    val count: Int
    /**
     * @return The query of this group, or null if it could not be read
     */
    val query: Map<String, Any>?
    /**
     * @return The link to the media href, if it happens to exist
     */
    val mediaLink: Link?
    /**
     * @return The link to a whole season media HREF, if it happens to exist
     */
    val optionalSeasonMediaLink: Link?
    /**
     * @return The top hit members of this media group
     */
    val topHitList: List<T>

    init {
        // When "key" is present it is used as-is. The nested fallbacks below run only when it is
        // absent, and each dead end there sets the name to an empty string.
        var keyName = mediaRR.properties["key"] as String?
        if (keyName == null) {
            keyName = mediaRR.properties["keyRel"] as String?
            if (keyName != null) {
                // Example: keyRel "xrtv:genre" with an embedded resource named "Drama" gives the
                // bucket name "Drama". Only the first embedded resource is consulted, and an
                // IllegalStateException from instantiating it yields "".
                val links = mediaRR.getResourcesByRel(keyName)
                if (links != null && !links.isEmpty()) {
                    try {
                        keyName = (HalObjectInstantiator.getObjectFromReadableRepresentation(links[0]) as Media).name
                    } catch (ex: IllegalStateException) {
                        keyName = ""
                    }
                } else {
                    keyName = ""
                }
            } else {
                keyName = ""
            }
        }
        // Every branch above assigns a non-null value before this point, so the assertion does not
        // throw here.
        name = keyName!!

        var tmpNumItems = 0

        try {
            // The count must arrive as a string: "12" gives 12, and "abc" is logged as invalid and
            // gives 0. An absent field is logged together with the whole representation and also
            // gives 0.
            val count = mediaRR.getValue("count") as String
            val parsedCount = Integer.parseInt(count)
            tmpNumItems = parsedCount
        } catch (ex: NumberFormatException) {
            MiscHelpers.logBuilderContent(MiscHelpers.newBuilder("Invalid number: "), ex.message ?: "", TAG)
            tmpNumItems = 0
        } catch (ex: RepresentationException) {
            val builder = MiscHelpers.newBuilder("Parameter \"count\" was not found: ")
            builder.append(mediaRR)
            MiscHelpers.logBuilderContent(builder, ex.message ?: "", TAG)
            tmpNumItems = 0
        }

        count = tmpNumItems

        // A map value is converted with asMapOfType, and any other value, null included, gives an
        // empty map. Only a RepresentationException leaves query null.
        this.query = try {
            val query: Any? = mediaRR.getValue("query")
            if (query is Map<*, *>) query.asMapOfType<String, Any>() else emptyMap()
        } catch (ex: RepresentationException) {
            null
        }
        // A RepresentationException from the lookup leaves the media link null instead of failing
        // construction.
        mediaLink = try {
            mediaRR.getLinkByRel("xrtv:media")
        } catch (ex: RepresentationException) {
            null
        }
        optionalSeasonMediaLink = mediaRR.getLinkByRel("xrtv:season-media")
        // A bucket without top-hit resources gets an empty list. Each hit is cast to T unchecked,
        // because T is erased at runtime.
        val topHits = mediaRR.getResourcesByRel("xrtv:top-hit") ?: emptyList<ReadableRepresentation>()
        topHitList = topHits.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) as T }


        val metaDataArrayList = mediaRR.getResourcesByRel("xrtv:meta")
        if (metaDataArrayList != null && metaDataArrayList.size >= 1) {
            val metaDataMap = metaDataArrayList[0].getValue("data")
            if (metaDataMap is Map<*, *>) {
                metaDataMap.asMapOfType<String, Any>()
            } else {
                emptyMap<String, Any>()
            }
            // Only the first metadata entry is examined, and any extra entries are logged under
            // the bucket name.
            if (metaDataArrayList.size > 1) {
                MiscHelpers.logBuilderContent(MiscHelpers.newBuilder("Media contains more than one map in the metadata array: "), name, TAG)
            }
        }
    }
}
