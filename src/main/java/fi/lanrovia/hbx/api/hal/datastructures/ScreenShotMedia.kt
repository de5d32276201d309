/*
 * Image media for screenshots, built from either a bare link or a full representation, with both
 * paths handled by ImageMedia, plus a screenshot profile URI.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class ScreenShotMedia : ImageMedia {

    constructor(link: Link) : super(link)

    constructor(mediaRR: ReadableRepresentation) : super(mediaRR)

    companion object {
        val PROFILE_STRING_SCREENSHOT = "http://api.hbx.fi/a/xrtv/profiles/image/screenshot/"
    }
}
