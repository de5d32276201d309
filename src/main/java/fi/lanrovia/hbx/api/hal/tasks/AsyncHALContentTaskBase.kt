/*
 * Wraps Android's AsyncTask for HAL requests. The task reports its lifecycle to an
 * AsyncHALContentTaskBaseCallbacks listener with taskID: before execution, on cancel and on
 * completion. Subclasses must create mHalReader and fill taskRR in doInBackground. onPostExecute
 * reads both of them, so it fails with an uninitialized lateinit if no HalReader was created. On
 * completion, the representation and response code are packaged into a HalResponse and passed to
 * onAsyncHALContentTaskDone. The reference is then dropped.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.app.Service
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.google.common.base.Joiner
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.umee.tv.R

import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import java.util.concurrent.Executor

abstract class AsyncHALContentTaskBase<Param> : AsyncTask<Param, Int, Void> {
    var lastResponseCode: Int = 0
    var lastErrorMessage: String? = null
    lateinit var mHalReader: HalReader
    
    var taskRR: ReadableRepresentation? = null
    private var params: Array<out Param>? = null
    val context: Context
    var callbacks: AsyncHALContentTaskBaseCallbacks
    val taskID: Int
    
    /**
     * The context itself must implement the callbacks interface. If it does not, the cast failure
     * is rethrown with a descriptive message.
     */
    constructor(context: Context, taskID: Int) {
        this.context = context
        this.taskID = taskID
        try {
            callbacks = context as AsyncHALContentTaskBaseCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement AsyncHALContentTaskCallbacks.")
        }
        
        callbacks.registerOnFinishedListener(this)
    }
    
    constructor(callbackListener: AsyncHALContentTaskBaseCallbacks, taskID: Int) {
        this.context = callbackListener.callbackContext
        this.callbacks = callbackListener
        this.taskID = taskID
        callbackListener.registerOnFinishedListener(this)
    }
    
    /**
     * Copies context, ID, current representation and listener, but does not call
     * registerOnFinishedListener again.
     */
    constructor(asyncHALContentTask: AsyncHALContentTaskBase<*>) {
        this.context = asyncHALContentTask.context
        this.taskID = asyncHALContentTask.taskID
        this.taskRR = asyncHALContentTask.taskRR
        this.callbacks = asyncHALContentTask.callbacks
    }
    
    override fun doInBackground(vararg params: Param): Void? {
        this.params = params
        return null
    }
    
    override fun onCancelled() {
        super.onCancelled()
        callbacks.onAsyncHALContentTaskCanceled(taskID)
    }
    
    override fun onCancelled(result: Void?) {
        super.onCancelled(result)
        callbacks.onAsyncHALContentTaskCanceled(taskID)
    }
    
    override fun onPostExecute(result: Void?) {
        
        // A response code of -1 is treated as having no network connection. A DataAccessActivity
        // shows a centred long toast, while a Service only logs the message together with the
        // request parameters.
        if (mHalReader.responseCode == -1) {
            if (context is DataAccessActivity) {
                val noNetworkToast = android.widget.Toast.makeText(context,
                        R.string.error_no_network_connection,
                        Toast.LENGTH_LONG)
                noNetworkToast.setGravity(Gravity.CENTER, 0, 0)
                
                noNetworkToast.show()
                Log.i(TAG, StringBuilder("Activity: ").append(context.getString(R.string.error_no_network_connection)).toString())
            } else if (context is Service) {
                Log.i(TAG, StringBuilder("Service: ").append(context.getString(R.string.error_no_network_connection)).append(", response code: ").append(mHalReader.responseCode).append(", params: ").append(params?.let { Joiner.on(", ").join(it) }).toString())
            }
            
        }
        super.onPostExecute(result)
        
        // An error representation is attached only when there is no body. A successful response
        // therefore carries a null error.
        var errorRR: ReadableRepresentation? = null
        if (taskRR == null) {
            errorRR = mHalReader.errorResponseRR
        }
        val response = HalResponse.from<ReadableRepresentation>(mHalReader.responseCode, taskRR, errorRR)
        
        callbacks.onAsyncHALContentTaskDone(taskID, null, response)
        // Drop the reference to the representation once it has been delivered
        taskRR = null
    }
    
    override fun onPreExecute() {
        
        callbacks.onPreExecuteAsyncHALContentTask(taskID)
        super.onPreExecute()
        
    }
    
    //Interface for communication between AsyncTask and Activity
    interface AsyncHALContentTaskBaseCallbacks {
        
        /**
         * The context that tasks built from a listener use for resources and for their HalReader.
         */
        val callbackContext: Context
        
        fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>)
        
        /**
         * result is the filled adapter for tasks that build one; the base task always passes null
         * here.
         */
        fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean
        
        fun onAsyncHALContentTaskCanceled(taskID: Int)
        
        fun onPreExecuteAsyncHALContentTask(taskID: Int)
    }
    
    /**
     * A no-op listener for tasks whose outcome nobody observes. It reports every completion as
     * unhandled by returning false.
     */
    open class DummyAsyncHALContentTaskCallbackHandler(override val callbackContext: Context) : AsyncHALContentTaskBaseCallbacks {
        
        override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {}
        
        override fun onAsyncHALContentTaskCanceled(taskID: Int) {}
        
        override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
            return false
        }
        
        override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}
        
    }
    
    companion object {
        
        private val TAG = AsyncHALContentTask::class.java.simpleName
        val SKIP_NULL_CHECK_TASKS = listOf(R.id.async_task_create_playback_session, R.id.async_task_fetch_menu, R.id.async_task_push_to_device)
        /**
         * Exposes AsyncTask's shared pool, so callers can run tasks in parallel with
         * executeOnExecutor.
         */
        val THREAD_POOL_EXECUTOR: Executor = AsyncTask.THREAD_POOL_EXECUTOR
    }
}
