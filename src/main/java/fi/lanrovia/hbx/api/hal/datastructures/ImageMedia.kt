/*
 * Models an image resource from the HAL API, built either from a bare link or from a
 * representation whose "describes" link points at the image itself. The companion holds the
 * profile URLs for poster, cover, backdrop and logo images, each also exposed through a read-only
 * property.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

open class ImageMedia : HalResource {

    val type: String
    val imageLink: Link?

    constructor(link: Link) : super(link) {
        type = ""
        imageLink = link
    }

    constructor(mediaRR: ReadableRepresentation) : super(mediaRR) {
        type = mediaRR.getValue(TYPE_KEY) as String
        val alt = mediaRR.getValue(ALT_KEY) as String
        // imageLink is nullable so that a representation without a "describes" link can still be
        // built.
        imageLink = mediaRR.getLinkByRel("describes")
    }

    val imageLinkHref: String get() {
        // Yields an empty string when there is no image link; the !! throws if a link exists
        // without an href.
        return if (imageLink == null) "" else imageLink.getHref()!!
    }

    companion object {
        const val POSTER_V2_URL                         = "http://api.tvservice.example/a/xrtv/profiles/image/poster/"
        const val POSTER_URL                            = "http://images.tvservice.example/a/profiles/image/poster/"
        const val COVER_V2_URL                          = "http://api.tvservice.example/a/xrtv/profiles/image/cover/"
        const val COVER_URL                             = "http://images.tvservice.example/a/profiles/image/cover/"
        const val BACKDROP_URL                          = "http://api.tvservice.example/a/xrtv/profiles/image/backdrop/"
        const val LOGO_URL                              = "http://api.tvservice.example/a/xrtv/profiles/image/logo/"

        private const val TYPE_KEY                         = "type"
        private const val ALT_KEY                          = "alt"

        /**
         * Each PROFILE_STRING property returns its matching URL constant unchanged.
         */
        val PROFILE_STRING_POSTER_V2: String
            get() = POSTER_V2_URL

        val PROFILE_STRING_POSTER: String
            get() = POSTER_URL

        val PROFILE_STRING_COVER_V2: String
            get() = COVER_V2_URL

        val PROFILE_STRING_COVER: String
            get() = COVER_URL

        val PROFILE_STRING_BACKDROP: String
            get() = BACKDROP_URL

        val PROFILE_STRING_LOGO: String
            get() = LOGO_URL
    }
}
