/*
 * Completion handler that removes its job from the service's job collection, whatever the cause.
 */
package epg.jobs

import fi.lanrovia.hbx.api.hal.data.EPGService
import kotlinx.coroutines.Job

class JobRemovalCallback(private val service: EPGService, private val job: Job) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        service.mJobs.remove(job)
    }
}
