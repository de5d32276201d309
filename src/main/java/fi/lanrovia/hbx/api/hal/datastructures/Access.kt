/*
 * Parses an access HAL representation into a display name, an Access.Type, an optional
 * conditional-auth-form link and an optional start and end time. The type comes from the inherited
 * resource link's name, so construction fails when that link is absent. getReadableType prefers
 * the parsed name and falls back to a fixed English label for each type. The companion holds the
 * profile identifiers and the access link relation.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import android.content.Context
import android.util.Log
import app.util.helpers.MiscHelpers
import com.google.common.base.Preconditions
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import org.joda.time.DateTime

class Access(halResource: ReadableRepresentation) : HalResource(halResource) {
    enum class Type {
        CONDITIONAL, GENERIC, VOD, RECORD_NPVR, RECORD_LPVR, RECORD_AUTO, OPEN_CHANNEL, CATCHUP, START_OVER, PAUSE_LIVE_TV, PACKAGE, UNKNOWN
    }

    val name: String
    val type: Type
    val authFormLink: Link?
    val start: DateTime?
    val end: DateTime?

    init {
        // A missing or non-string name is logged and replaced by a placeholder, so name is empty
        // only when the server sends a blank string.
        name = if (halResource.properties["name"] is String) {
            halResource.properties["name"] as String
        } else {
            Log.w(TAG, "No name found for Access")
            "No name access"
        }

        authFormLink = halResource.getLinkByRel("xrtv:conditional-auth-form")

        // The type mapping needs the link name, so a missing resource link aborts construction
        // with IllegalArgumentException.
        if (this.resourceLink == null) {
            throw IllegalArgumentException("Resource link was null")
        }
        // Unrecognised link names are logged together with the access name and become UNKNOWN
        // instead of failing. Matching is exact and case-sensitive.
        type = when (this.resourceLink!!.name) {
            "gn-listed-md-pv" -> Type.GENERIC
            "cn-listed-md-pv" -> Type.CONDITIONAL
            "open-md-ch" -> Type.OPEN_CHANNEL
            "npvr" -> Type.RECORD_NPVR
            "lpvr" -> Type.RECORD_LPVR
            "vod" -> Type.VOD
            "auto" -> Type.RECORD_AUTO
            "catchup" -> Type.CATCHUP
            "startover" -> Type.START_OVER
            "pause" -> Type.PAUSE_LIVE_TV
            "package" -> Type.PACKAGE
            else -> {
                MiscHelpers.logBuilderContent(MiscHelpers.newBuilder("Unknown resource name  ").append(this.resourceLink!!.name).append(" for "), name, TAG)
                Type.UNKNOWN
            }
        }
        // start and end arrive as strings of epoch milliseconds. For example, "1000" gives a
        // DateTime one second after the epoch in the default zone. Absent values stay null, and a
        // non-numeric string throws NumberFormatException.
        start = if (halResource.getValue("start", null) != null) DateTime((halResource.getValue("start", null) as String).toLong()) else null
        end = if (halResource.getValue("end", null) != null) DateTime((halResource.getValue("end", null) as String).toLong()) else null
    }

    fun getReadableType(context: Context): String {
        Preconditions.checkNotNull(context)
        // The type label is reached only when the server sent a blank name, because a missing name
        // was already replaced by the placeholder. context is checked for null but not otherwise
        // used.
        return if (name.isNotBlank()) {
            name
        } else type.let {
            when (type) {
                Type.CONDITIONAL -> "Conditional access"
                Type.GENERIC -> "Open generic access"
                Type.VOD -> "Video On Demand"
                Type.RECORD_NPVR -> "Record NPVR"
                Type.RECORD_LPVR -> "Record LPVR"
                Type.RECORD_AUTO -> "Record auto"
                Type.OPEN_CHANNEL -> "Open Channel"
                Type.CATCHUP -> "Catchup"
                Type.START_OVER -> "Start over"
                Type.PAUSE_LIVE_TV -> "Pause live tv"
                Type.PACKAGE -> "Package access"
                Type.UNKNOWN -> "Unknown"
            }
        }
    }

    companion object {
        val TAG: String = Access::class.java.simpleName
        val PROFILE_STRING_CONDITIONAL = "http://api.tvservice.example/a/xrtv/profiles/access/conditional/"
        val PROFILE_STRING_GENERIC = "http://api.tvservice.example/a/xrtv/profiles/access/generic/"
        val PROFILE_STRING_CATCHUP = "http://api.tvservice.example/a/xrtv/profiles/access/record/catchup/"
        val PROFILE_STRING_STARTOVER = "http://api.tvservice.example/a/xrtv/profiles/access/record/startover/"
        val PROFILE_STRING_PAUSE_LVE_TV = "http://api.tvservice.example/a/xrtv/profiles/access/record/pauselivetv/"
        val PROFILE_STRING_RECORD_AUTO = "http://api.tvservice.example/a/xrtv/profiles/access/record/auto/"
        val PROFILE_STRING_SERVICE = "http://api.tvservice.example/a/xrtv/profiles/access/service/"
        val PROFILE_STRING_RECORD = "http://api.tvservice.example/a/xrtv/profiles/access/record/"
        val XRTV_MEDIA_ACCESS = "xrtv:access"
    }
}
