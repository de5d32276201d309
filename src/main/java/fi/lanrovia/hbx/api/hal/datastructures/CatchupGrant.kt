/*
 * Declares an empty HAL resource type that carries only its profile identifier.
 */
package fi.lanrovia.hbx.api.hal.datastructures

class CatchupGrant : HalResource() {
    companion object {
        val PROFILE_STRING = "http://xrtv.tvservice.example/a/profiles/access/record/catchup"
    }
}
