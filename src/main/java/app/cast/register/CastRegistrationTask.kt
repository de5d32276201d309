package app.cast.register

import com.umee.tv.R
import fi.lanrovia.hbx.api.cast.CastActionProvider
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.tasks.HalAPI

/**
 * Loads the HAL devices resource and registers the cast device with its registration form, if one is offered.
 */
class CastRegistrationTask(private val provider: CastActionProvider) {

    suspend fun execute() {
        // Any missing HAL response ends the task quietly; no registration is attempted.
        val rr = HalAPI.getHalAsync(provider.context,
                arrayOf(HttpClientHelper.getServiceUrl(provider.context), provider.context.getString(R.string.hal_devices))
        ).await().responseRR ?: return
        // Only the first offered form is used; without one, the device stays unregistered.
        val deviceRegistrationForm = rr.getResourcesByRel("xrtv:register-castdevice-form").getOrNull(0) ?: return
        provider.registerChromeCastDevice(deviceRegistrationForm)
    }

}
