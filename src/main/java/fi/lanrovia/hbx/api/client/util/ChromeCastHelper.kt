package fi.lanrovia.hbx.api.client.util

import androidx.mediarouter.media.MediaRouter

import com.theoryinpractise.halbuilder.api.Link

/**
 * Device profiles and conversion of Chromecast routes to HAL links.
 */
object ChromeCastHelper {

    /**
     * These profile strings identify device kinds in HAL links and are compared as exact strings.
     */
    const val TV_DEVICE_PROFILE = "http://api.tvservice.example/a/xrtv/profiles/device/tv/"
    const val CHROMECAST_DEVICE_PROFILE = "hiboxapp/xrtv/device/cc"
    const val SCREEN_DEVICE_PROFILE = "http://api.tvservice.example/a/xrtv/profiles/device/sc/"

    enum class DeviceType {
        TV,
        CHROMECAST,
        SCREEN,
        UNKNOWN
    }

    val CHROMECAST_RELATION = "chromecast"

    /**
     * Converts a Chromecast MediaRouter.RouteInfo object to a HAL Link.
     *
     * @return  HAL Link object
     */

    fun routeInfoToLink(input: MediaRouter.RouteInfo)
                    = Link(null, CHROMECAST_RELATION, input.id, "Chromecast device",
            input.name, null, CHROMECAST_DEVICE_PROFILE)
}
