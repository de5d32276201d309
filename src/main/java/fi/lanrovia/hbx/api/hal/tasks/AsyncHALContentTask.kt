/*
 * Runs a chain of HAL requests on a background thread, taking URLs or link names as string
 * parameters. The first parameter is fetched directly: it is posted as JSON if there is a body,
 * and read with a GET if not. Each later parameter is followed as a rel link from the
 * representation before it. The representation left at the end stays in taskRR, and the inherited
 * onPostExecute delivers it.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context

import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter

open class AsyncHALContentTask : AsyncHALContentTaskBase<String> {
    
    private var filter: MediaQueryFilter? = null
    private var jsonData: String? = null
    
    constructor(context: Context, taskID: Int) : super(context, taskID) {}
    
    constructor(callbackListener: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, taskID: Int) : super(callbackListener, taskID) {}
    
    /**
     * Copies the filter and pending JSON body, so the copy sends the same request.
     */
    constructor(asyncHALContentTask: AsyncHALContentTask) : super(asyncHALContentTask) {
        this.filter = asyncHALContentTask.filter
        this.jsonData = asyncHALContentTask.jsonData
    }
    
    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)
        mHalReader = HalReader(context, "xrtv")
        // A set filter takes precedence over setJsonData, because its string form replaces any
        // body that was given directly.
        if (filter != null) {
            jsonData = filter!!.toString()
        }
        for (restUrl in params) {
            // taskRR is null only for the first step unless a copied task already holds a
            // representation, in which case even the first parameter is treated as a rel link.
            if (taskRR == null) {
                if (jsonData != null) {
                    taskRR = mHalReader.postHal(restUrl, jsonData!!)
                    // Clearing the body means it is posted only once, even if the chain later
                    // starts fresh.
                    jsonData = null
                } else {
                    taskRR = mHalReader.getHal(restUrl)
                }
            } else {
                taskRR = mHalReader.getHalFromRelLink(taskRR, restUrl)
            }
            
            lastResponseCode = mHalReader.responseCode
            
            // lastErrorMessage is only written for 403 and 500 responses. It becomes null if the
            // error representation has no readable "message" value, because
            // RepresentationException is swallowed.
            if (lastResponseCode == 403 || lastResponseCode == 500) {
                var message: String? = null
                try {
                    val errorResponseRR = mHalReader.errorResponseRR
                    message = errorResponseRR?.getValue("message") as? String
                } catch (e: RepresentationException) {
                }
                lastErrorMessage = message
            }
            
            // A missing representation stops the chain, since there is nothing to follow the next
            // link from.
            if (taskRR == null || isCancelled) {
                break
            }
        }
        return null
    }
    
    fun setFilter(filter: MediaQueryFilter) {
        this.filter = filter
    }
    
    fun setJsonData(jsonData: String?) {
        this.jsonData = jsonData
    }
    
    companion object {
        private val TAG = AsyncHALContentTask::class.java.simpleName
    }
}
