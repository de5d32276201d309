package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * This class represents an "Object" of any type represented in this API
 *
 * Any Object in this API has a link with profile. This link identifies what type of
 * object it is and what type of data exists in the created data list that is pointed
 * to by this link.
 */
open class HalResource {
    val resourceLink: Link?

    constructor() {
        this.resourceLink = null
    }

    /**
     * If the created object is directly a Link, we do not need to do any processing of the data
     * and use the link as the resource link.
     */
    constructor(halResource: Link) {
        this.resourceLink = halResource
    }

    /**
     * If the created object is a part from the returned HAL data, then we expect there
     * to be a link of rel="self" in the embedded or _link part of the ReadableRepresentation.
     */
    constructor(halResource: ReadableRepresentation) {
        // The resource link may be null when the representation carries none, so every getter must
        // check for null first.
        this.resourceLink = halResource.getResourceLink()
    }

    /**
     * The last path segment of the resource href carries the type of data field
     * @return the last path segment, or an empty string when there is no resource link
     */
    open val datalistTerm: String get() {
        // With no link, the data list term is empty and never null.
        if (resourceLink == null)
            return ""
        val href = resourceLink.getHref()
        // An href ending in '/' yields an empty term, and one without '/' is returned whole,
        // because lastIndexOf gives -1.
        return href.substring(href.lastIndexOf('/') + 1, href.length)
    }

    val profileString: String? get() {
        // This may still return null when the link exists but has no profile.
        return if (resourceLink == null) "" else resourceLink.getProfile()
    }

    val resourceHref: String get() {
        return if (resourceLink == null) "" else resourceLink.getHref() ?: ""
    }
}
