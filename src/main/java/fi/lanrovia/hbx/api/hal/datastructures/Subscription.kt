/*
 * Represents a recording subscription whose kind is chosen from the name of the inherited resource
 * link, built either from a bare link or from a full representation. Only the representation
 * constructor fills the recording and record-location links; the link constructor leaves them
 * null, so hasRecordLocation is then false. The type then drives the localized label from
 * getReadableType and whether isDeletable allows removal.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import com.google.common.base.Preconditions
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R
import fi.lanrovia.hbx.api.hal.data.StringService

class Subscription : HalResource {

    val name: String

    val recordingLink: Link?

    val recordLocation: Link?

    val type : Type

    enum class Type {
        AUTO_RECORDED,
        SCHEDULED,
        RECORDED
    }

    constructor(halLink: Link) : super(halLink) {
        this.name = halLink.title
        recordingLink = null
        recordLocation = null
        // A null link or name, or any name other than the three companion names, throws
        // IllegalArgumentException, so construction fails rather than yielding an unknown type;
        // for example "favorite-schedule" gives SCHEDULED.
        type = when (resourceLink?.name) {
            autoRecordChannelName -> Type.AUTO_RECORDED
            scheduleName -> Type.SCHEDULED
            recordName -> Type.RECORDED
            else -> {
                throw IllegalArgumentException("Unknown resource name: " + resourceLink?.name)
            }
        }
    }

    constructor(halResource: ReadableRepresentation) : super(halResource) {
        // The name property must be present and a String, or the cast throws.
        this.name = halResource.properties[nameKey] as String
        this.recordingLink = halResource.getLinkByRel(recordingRel)
        this.recordLocation = halResource.getLinkByRel(recordLocationRel)
        type = when (resourceLink?.name) {
            autoRecordChannelName -> Type.AUTO_RECORDED
            scheduleName -> Type.SCHEDULED
            recordName -> Type.RECORDED
            else -> throw IllegalArgumentException("Unknown resource name: " + resourceLink?.name)
        }
    }

    val readableRecordLocation : String? get() {
        return this.recordLocation?.title
    }

    fun getReadableType(context: Context) : String {
        Preconditions.checkNotNull(context)
        return when (this.type) {
            // Auto-recorded subscriptions get an empty label rather than a resource string.
            Type.AUTO_RECORDED -> ""
            Type.SCHEDULED -> StringService.getText(context, R.string.recordings_do_not_always_save)
            Type.RECORDED -> StringService.getText(context, R.string.general_remove)
        }
    }

    fun hasRecordLocation() : Boolean {
        return recordLocation != null
    }

    fun isDeletable() : Boolean {
        return when (this.type) {
            // Only auto-recorded subscriptions report false; the other two types are deletable.
            Type.AUTO_RECORDED -> false
            Type.SCHEDULED -> true
            Type.RECORDED -> true
        }
    }

    companion object {
        const val PROFILE_STRING_SCHEDULE = "http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/"
        const val PROFILE_STRING_AUTO_RECORDED = "http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/"
        private val autoRecordChannelName = "autorecord-channel"
        private val scheduleName = "favorite-schedule"
        private val recordName = "favorite-record"
        private val recordingRel = "xrtv:media-recording"
        private val recordLocationRel = "xrtv:record-location"
        private val nameKey = "name"
    }
}
