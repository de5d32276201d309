/*
 * Represents a media provider built from a link, a HAL representation or a label/value map,
 * keeping its name, optional logo URI and access rules. Equality and hashing depend only on
 * datalistTerm. That is the stored override when one was read, and otherwise the term inherited
 * from HalResource. The access list is filled only by the representation constructor, from
 * embedded access resources. It decides whether conditional authorisation is needed and which form
 * link serves it.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator

////////////////////////////////////////////////////////////////////////

class MediaProvider: HalResource {
    companion object {
        val TAG = MediaProvider::class.java.simpleName!!
        const val PROFILE_STRING: String = "http://catalog.media.example/a/profiles/media/provider/"
        const val PROFILE_STRING_V2: String = "http://api.media.example/a/xrtv/profiles/media/provider/"
    }
////////////////////////////////////////////////////////////////////////

    val name: String
    val logoUri: String?
    private val accesses: List<Access>

    /**
     * Stays null in the link constructor, so datalistTerm falls back to the inherited value there.
     */
    private var datalistTermValue: String? = null
    override val datalistTerm: String
        get() = datalistTermValue ?: super.datalistTerm

////////////////////////////////////////////////////////////////////////

    constructor(providerItem: Link): super(providerItem) {
        // A link without a title gets a fixed placeholder name.
        name = providerItem.title ?: "No name provider"
        logoUri = null
        accesses = emptyList()
    }

    constructor(providerItem: ReadableRepresentation): super(providerItem) {
        name = providerItem.getValue("name") as String
        // The getter is read while the override is still null, so it supplies the inherited term
        // as the default when the representation has no "datalistTerm" value.
        datalistTermValue = providerItem.getValue("datalistTerm", datalistTerm) as String
        logoUri = providerItem.getLinkByRel("xrtv:logo")?.href
        accesses = providerItem.getResourcesByRel(Access.XRTV_MEDIA_ACCESS)
                .map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) as Access }
    }

    constructor(providerItem: Map<*, *>) {
        name = providerItem["label"] as String
        // "label" and "value" must both be Strings or the casts throw. The value becomes the
        // datalistTerm.
        datalistTermValue = providerItem["value"] as String
        logoUri = null
        accesses = emptyList()
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null || MediaProvider::class.java != other.javaClass) {
            false
        } else {
            0 == datalistTerm.compareTo((other as MediaProvider).datalistTerm)
        }
    }

    override fun hashCode(): Int {
        // Derived only from datalistTerm, so it agrees with equals.
        return 31 + datalistTerm.hashCode()
    }

    public fun needsConditionalAuth(): Boolean {
        // True when at least one access has type CONDITIONAL. The link and map constructors leave
        // the list empty, so for them it returns false.
        return accesses.find() { x -> Access.Type.CONDITIONAL == x.type } != null
    }
    public val conditionalAuthFormLink: Link? get() {
        // Takes the auth form link of the first CONDITIONAL access, or null when there is none.
        return accesses.find() { x -> Access.Type.CONDITIONAL == x.type }?.authFormLink
    }

    override fun toString(): String {
        return name
    }
}
