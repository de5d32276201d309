/*
 * Wraps a HAL representation of a recorded program as castable media, reading its subscription
 * form and clip sessions from embedded resources at construction, and its playback and channel
 * links when setLinks runs. The playback link drives casting: castHref and isCastAvailable both
 * follow from it, and isRecording also accepts the inherited recording link. The id comes from the
 * resource href through a pattern that matches a trailing rc-number.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.datastructures.forms.RecordSubscribeForm

/**
 * Special type of program media that is represented by a link relation "xrtv:playback-session".
 */
class RecordingProgramMedia(mediaItem: ReadableRepresentation) : ProgramMedia(mediaItem), CastableMedia {
    var playbackLink: Link? = null
        private set
    private var originalChannelLink: Link? = null

    var favoriteForm: RecordSubscribeForm? = null
        private set

    init {
        // Getting the recordingProgramMedia favorite link
        mediaItem.getResourcesByRel("xrtv:record-subscription-form")?.also {
            // Only the first embedded form is used; a missing relation or an empty list leaves
            // favoriteForm null.
            if (it.size > 0) {
                val recordingLink = it[0]
                this.favoriteForm = RecordSubscribeForm(recordingLink)
            }
        }
    }

    /**
     * Runs after the init block because initializers run in declaration order; each embedded
     * session is built by the instantiator and cast, so a resource that yields another type throws
     * ClassCastException, while a missing relation gives an empty list.
     */
    var sessions: List<Session> = (mediaItem.getResourcesByRel("xrtv:session") ?: emptyList()).map {
        HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Session
    }
        private set

    override fun requiresSession(): Boolean = true

    val originalChannelName : String
        get() = originalChannelLink?.title ?: ""

    override val isRecording: Boolean get() = hasPlaybackLink() || hasRecordingLink()

    override fun parseId(): Long = Media.parseUniqueIdentifier(RE_UNIQUE_IDENTIFIER, resourceHref)

    fun hasPlaybackLink(): Boolean = playbackLink != null

    override fun isCastAvailable(): Boolean = castHref != null

    override val castHref: String? get() = if (hasPlaybackLink()) playbackLink?.href else null

    override fun setLinks(links: List<Link>) {
        // The block records links carrying the two relation keys; if a relation repeats, the last
        // link wins, and channelLink and originalChannelLink always get the same link here.
        super.setLinks(links.takeKeys(listOf("xrtv:media-channel", "xrtv:playback-session")) {
            for (link in it) {
                when (link.rel) {
                    null -> { }
                    "xrtv:playback-session" -> {
                        this.playbackLink = link
                    }

                    "xrtv:media-channel" -> {
                        channelLink = link
                        originalChannelLink = link
                    }
                }
            }
        })
    }

    override val typeString: String get() = "recording"

    companion object {
        const val PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/recording/"
        const val PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/recording/"

        // /api/v1/media-recordings/rc-2480850623
        val RE_UNIQUE_IDENTIFIER = """/rc-(\d+)${'$'}""".toRegex()
    }
}
