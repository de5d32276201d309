/*
 * Builds a media item from a HAL representation, a bare link or just a name, and exposes the
 * values and links the UI reads. Only the representation constructor keeps the representation. As
 * a result, init() does work only for objects built that way, and only on its first call, after
 * which the reference is dropped. Images are stored as raw representations and are instantiated
 * through HalObjectInstantiator only when images or posterLink is first read. Subclasses extend
 * readMetaData and setLinks to pick up their own fields.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator

/**
 * Base of every media item (channel, program, recording, vod, category).
 *
 * The constructor reads the name, the title and the meta data ("data" of the first embedded
 * "xrtv:meta" resource, or of the representation itself), so subclasses get readMetaData called
 * before their own initialisers run. Links and embedded access/device resources are read by
 * init(), which the instantiators call once the object is fully constructed.
 */
open class Media : HalResource {

    /**
     * The view the media was delivered in; the order matters, a larger ordinal means less data.
     */
    enum class View {
        /**
         * viewOf matches these names ignoring case, so an href whose query holds "view=partial"
         * gives PARTIAL.
         */
        EXTENDED, FULL, PARTIAL, LINK
    }

    val name: String
    val title: String

    /** Kept only until init() has read the links and embedded resources. */
    private var representation: ReadableRepresentation? = null
    /**
     * Set only by the representation constructor, from the presence of an "xrtv:playback-session"
     * link, so the other constructors leave it false.
     */
    private var sessionRequired = false
    private var posterRelLink: Link? = null

    var view: View? = null
        private set
    /**
     * Stays empty without a "year" entry, and a numeric year is kept in its toString form.
     */
    var yearString: String = ""
        private set
    private var metaDescription: String = ""
    var access: List<Access> = emptyList()
        private set
    var deviceList: List<DeviceResource> = emptyList()
        private set
    var similarLink: Link? = null
        private set
    var castIntentFormLink: Link? = null
        private set
    var castCredentialsFormLink: Link? = null
        private set

    /**
     * The embedded "xrtv:image" resources, parsed on first use.
     */
    open val images: List<ImageMedia> by lazy {
        // The cast expects every embedded "xrtv:image" resource to instantiate as ImageMedia.
        representationImages.map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) as ImageMedia }
    }
    /**
     * Filled only by the representation constructor, so media built from a link or a name have no
     * images.
     */
    private var representationImages: List<ReadableRepresentation> = emptyList()

    /**
     * The description from the meta data.
     */
    open val shortDescription: String
        get() = metaDescription

    /**
     * The "xrtv:poster" link, or else the describes link of the first poster image.
     */
    val posterLink: Link?
        get() = posterRelLink ?: images.firstOrNull {
            // Either poster profile counts, and the first such image in embedding order wins.
            // posterRelLink is set only once init() has run.
            it.profileString == ImageMedia.PROFILE_STRING_POSTER_V2 || it.profileString == ImageMedia.PROFILE_STRING_POSTER
        }?.imageLink

    val posterHref: String?
        get() = posterLink?.href

    /**
     * The media type, which is the last segment of the profile, e.g. "channel" or "category".
     */
    open val typeString: String
        get() = profileString.orEmpty().trimEnd('/').substringAfterLast('/')

    constructor(mediaRR: ReadableRepresentation) : super(mediaRR) {
        representation = mediaRR
        name = mediaRR.getValue("name") as String
        title = mediaRR.getValue("title", name) as String
        // resourceLink comes from HalResource, and the view is null when its href has no view
        // parameter.
        view = viewOf(resourceLink)
        sessionRequired = mediaRR.getLinkByRel("xrtv:playback-session") != null
        representationImages = mediaRR.getResourcesByRel("xrtv:image").orEmpty()
        // Any value an override assigns here to a subclass property that has its own initialiser
        // is overwritten when that initialiser runs afterwards.
        readMetaData(mediaRR.getResourcesByRel("xrtv:meta").orEmpty().firstOrNull() ?: mediaRR)
    }

    constructor(mediaLink: Link) : super(mediaLink) {
        // A link without a title gives an empty name and title.
        name = mediaLink.title ?: ""
        title = name
    }

    constructor(name: String) : super() {
        this.name = name
        title = name
    }

    /**
     * Reads the links and the embedded access and device resources. Called once, after the
     * subclass constructors have run.
     */
    fun init() {
        // The early return makes repeat calls, and calls on link- or name-built media, do nothing;
        // clearing the field also lets the representation be collected.
        val mediaRR = representation ?: return
        representation = null
        access = mediaRR.getResourcesByRel(Access.XRTV_MEDIA_ACCESS).orEmpty().map { Access(it) }
        // Only devices that offer an "xrtv:push-intent" link are kept.
        deviceList = mediaRR.getResourcesByRel("xrtv:device").orEmpty()
            .filter { it.getLinkByRel("xrtv:push-intent") != null }
            .map { DeviceResource(it) }
        setLinks(mediaRR.links)
    }

    /**
     * Reads the values common to all media from the "data" map: the year and the description.
     */
    open fun readMetaData(metaDataRR: ReadableRepresentation) {
        // A missing "data" value, or one that is not a map, leaves the year and description at
        // their empty defaults.
        val data = metaDataRR.getValue("data", null) as? Map<*, *> ?: return
        yearString = data["year"]?.toString() ?: ""
        // The description is nested: data.description.value must be a string, otherwise it stays
        // empty.
        metaDescription = (data["description"] as? Map<*, *>)?.get("value") as? String ?: ""
    }

    /**
     * Takes the links common to all media; subclasses pass on the links they do not handle.
     */
    open fun setLinks(links: List<Link>) {
        // A later link with the same rel replaces an earlier one, and rels not listed are ignored
        // here so that overrides can handle them.
        for (link in links) {
            when (link.rel) {
                "xrtv:poster" -> posterRelLink = link
                "xrtv:similar" -> similarLink = link
                "xrtv:cast-intent-form" -> castIntentFormLink = link
                "xrtv:cast-credentials-form" -> castCredentialsFormLink = link
            }
        }
    }

    /**
     * True when the media is played through a playback session created from its
     * "xrtv:playback-session" link.
     */
    open fun requiresSession(): Boolean = sessionRequired

    /**
     * True when the media links to its similar titles ("xrtv:similar").
     */
    fun hasSimilar(): Boolean = similarLink != null

    /**
     * parseUniqueIdentifier needs a regex with a first group of digits: with "/(\d+)$" and an href
     * ending "/42" it returns 42, while a match whose group is not a number makes toLong throw.
     */
    companion object {
        /**
         * The first group of the regex found in the href as a number, or -1 when there is no match.
         */
        @JvmStatic
        fun parseUniqueIdentifier(re: Regex, href: String): Long =
            re.find(href)?.groupValues?.get(1)?.toLong() ?: -1L

        /**
         * The view named by the "view" query parameter of the link's href.
         */
        private fun viewOf(link: Link?): View? {
            // Takes everything after the first '?', splits it on '&' and uses the first "view="
            // pair, so an href without '?' or without that pair yields null.
            val viewName = link?.href?.substringAfter('?', "")?.split('&')
                ?.firstOrNull { it.startsWith("view=") }?.substringAfter('=') ?: return null
            // An unknown view name also yields null.
            return View.values().firstOrNull { it.name.equals(viewName, ignoreCase = true) }
        }
    }
}
