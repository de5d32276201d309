/*
 * Models a clip of a media item: the constructor checks the name property, parses the position
 * into a Duration, and builds the linked media from the first embedded VOD or recording resource.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import org.joda.time.Duration
import org.joda.time.Period

/**
 * Sessions are clippings of media items.
 */
class Session(sessionRR: ReadableRepresentation) : HalResource(sessionRR) {

    init {
        // The session must carry a name, although it is not kept
        sessionRR.getValue(HAL_KEY_NAME) as String
    }

    /**
     * Period.parse reads ISO 8601 periods, so "PT1M30S" becomes a 90-second Duration;
     * toStandardDuration rejects periods that contain years or months.
     */
    val position: Duration = Period.parse(sessionRR.getValue(HAL_KEY_POSITION) as String?).toStandardDuration()
        get

    /**
     * VOD resources come before recordings in the combined list, so a VOD wins when both exist;
     * with neither, media is null.
     */
    val media: Media? = run {
        val vods = sessionRR.getResourcesByRel(HAL_KEY_MEDIA_VOD)
        val recordings = sessionRR.getResourcesByRel(HAl_KEY_MEDIA_RECORDING)
        val resources = vods.plus(recordings)
        resources.firstOrNull()?.let {
            HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Media
        }
    }

    companion object {
        const val PROFILE_STRING = "http://api.hbx.fi/a/xrtv/profiles/session/clip/"

        // Properties
        const val HAL_KEY_NAME                  = "name"
        const val HAL_KEY_POSITION              = "position"

        // Links
        const val HAL_KEY_MEDIA_VOD             = "xrtv:media-vod"
        const val HAl_KEY_MEDIA_RECORDING       = "xrtv:media-recording"
    }

}
