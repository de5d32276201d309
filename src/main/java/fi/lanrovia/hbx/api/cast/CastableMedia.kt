/*
 * Implementers supply the playable href and an availability check; the default method turns
 * credentials from the caller into a five-key JSON object.
 */
package fi.lanrovia.hbx.api.cast

import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials
import org.json.JSONObject

/**
 * Media that can be played on a Cast receiver.
 */
interface CastableMedia {

    /** The href the receiver plays from, or null when the media cannot be cast. */
    val castHref: String?

    fun isCastAvailable(): Boolean

    /**
     * The custom data sent with the media to the receiver: the credentials it uses to open the
     * playback session. Null without credentials.
     */
    fun getCCCustomData(castCredentials: CastCredentials?): JSONObject? =
        castCredentials?.let {
            // put returns the same object, so the chain builds one JSONObject; a null value drops
            // its key instead of writing JSON null.
            JSONObject()
                .put("access_token", it.access_token)
                .put("token_type", it.tokenType)
                .put("scope", it.scope)
                .put("token_media_type", it.tokenMediaType)
                .put("expires_in", it.expiresIn)
        }
}
