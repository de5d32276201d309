package fi.lanrovia.hbx.api.client.tv.model

import android.os.Bundle

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints

/**
 * Playback URI and session constraints read from a playback session resource.
 */
class PlaybackSession(rr : ReadableRepresentation) {
    companion object {
        private const val XRTV_PLAYBACK_URI = "xrtv:playback-url"
    }

    val playbackUri : String

    val sessionConstraints : Bundle

    init {
        // Throws IllegalStateException if the resource has no playback-url link, so a session is
        // never built without a URI.
        playbackUri = checkNotNull(rr.getLinkByRel(XRTV_PLAYBACK_URI)).href

        // session constraints
        sessionConstraints = SessionConstraints.populateSessionConstraints(rr)
    }
}
