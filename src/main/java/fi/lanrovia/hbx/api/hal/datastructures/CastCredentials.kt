/*
 * Holds a token credential set built either from JSON or from a string properties map. For JSON,
 * Gson maps the snake_case keys through the SerializedName annotations. toString prints every
 * field in order.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import app.util.helpers.MiscHelpers
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class CastCredentials(
        @SerializedName("access_token") val access_token: String,
        @SerializedName("token_type") val tokenType: String,
        @SerializedName("scope") val scope: String,
        @SerializedName("token_media_type") val tokenMediaType: String,
        @SerializedName("expires_in") val expiresIn: Long,
) {
    companion object {
        fun fromJson(castCredentialsJson: String):CastCredentials{
            return Gson().fromJson(castCredentialsJson, CastCredentials::class.java)
        }
        /**
         * Absent keys become empty strings and expires_in becomes 0, so an empty map still yields
         * an object. A non-numeric expires_in throws NumberFormatException.
         */
        fun fromPropertiesMap(properties:Map<String,String>):CastCredentials{
            return CastCredentials(
                properties.get("access_token")?:"",
                properties.get("token_type")?:"",
                properties.get("scope")?:"",
                properties.get("token_media_type")?:"",
                properties.get("expires_in")?.toLong()?:0L
            )
        }
    }
    override fun toString(): String {
        return MiscHelpers.newBuilder("CastCredentials(access_token=").append(access_token).append(", tokenType=").append(tokenType).append(", scope=").append(scope).append(", tokenMediaType=").append(tokenMediaType).append(", expiresIn=").append(expiresIn).append(")").toString()
    }

}
