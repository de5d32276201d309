/*
 * Posts a single IntentForm in the background through HalReader.sendForm. If the post yields no
 * representation, the server's error representation is stored as taskRR instead. Because of that,
 * the inherited onPostExecute delivers the error as the response body, not as its error field.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context

import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm

open class PostFormAsyncHalContentTask : AsyncHALContentTaskBase<IntentForm> {
    constructor(context: Context, taskID: Int) : super(context, taskID) {}
    
    constructor(callback: AsyncHALContentTaskBaseCallbacks, taskID: Int) : super(callback, taskID) {}
    
    override fun doInBackground(vararg params: IntentForm): Void? {
        
        // This override does not call the parent doInBackground, so the stored params stay null
        // and any Service log shows none.
        mHalReader = HalReader(context, "xrtv")
        
        // Zero forms passes this check. taskRR then stays null, and the error fallback below
        // applies.
        if (params.size > 1) {
            throw IllegalStateException("Only one form may be posted at a single time")
        }
        for (form in params) {
            taskRR = mHalReader.sendForm(form)
        }
        lastResponseCode = mHalReader.responseCode
        if (taskRR == null) {
            
            taskRR = mHalReader.errorResponseRR
        }
        
        return null
    }
    
    companion object {
        private val TAG = PostFormAsyncHalContentTask::class.java.simpleName
    }
}
