/*
 * Starts an asynchronous HAL device task on the shared thread pool, with the messaging service
 * acting as the task's callbacks.
 */
package tasks

import android.os.AsyncTask
import com.umee.tv.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.fcm.LanroviaFirebaseMessagingService
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase

class DeviceTaskRunner(private val service: LanroviaFirebaseMessagingService) : Runnable {
    override fun run() {
        // The cast throws if the service lacks the callbacks interface. The task arguments are the
        // service base URL and the hal_device string.
        AsyncHALContentTask(service as AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, R.id.async_task_get_device).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            HttpClientHelper.getServiceUrl(service.application.baseContext),
            service.getString(R.string.hal_device))
    }
}
