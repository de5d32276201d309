/*
 * Fetches a HAL resource through the parent's request chain and converts it with a ListTransform.
 * It then adds the resulting list to an adapter of type T. The adapter is either given in the
 * constructor or created by reflection from typeArgumentClass. The adapter, not the raw
 * representation, is what reaches onAsyncHALContentTaskDone. Cancellation is checked before the
 * transform, before the add and before the callback, so a cancelled task never hands back a
 * half-used adapter.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import android.util.Log

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.ListTransform

class RRAsyncHALContentTask<T> : AsyncHALContentTask where T : ReadableRepresentationAdapter {
    
    /**
     * Must be non-null before execution if a representation arrives, because doInBackground
     * dereferences it with !!.
     */
    var transform: ListTransform<out HalResource>? = null
        private set
    
    private var adapter: T? = null
    private var typeArgumentClass: Class<T>? = null
    private var mediaLayoutSelector: MediaLayoutSelector? = null
    var imageFetcher: ImageFetcher? = null
    
    constructor(context: Context?, taskID: Int) : super(context!!, taskID) {
        this.adapter = null
    }
    
    constructor(fragment: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks?, taskID: Int, transform: ListTransform<out HalResource>?, adapter: T?) : super(fragment!!, taskID) {
        this.adapter = adapter
        this.transform = transform
    }
    
    /**
     * Copies the adapter by reference, so both tasks add into the same adapter instance.
     */
    constructor(aRRAsyncHALContentTask: RRAsyncHALContentTask<T>) : super(aRRAsyncHALContentTask) {
        this.adapter = aRRAsyncHALContentTask.adapter
        this.transform = aRRAsyncHALContentTask.transform
        this.mediaLayoutSelector = aRRAsyncHALContentTask.mediaLayoutSelector
        this.typeArgumentClass = aRRAsyncHALContentTask.typeArgumentClass
        this.imageFetcher = aRRAsyncHALContentTask.imageFetcher
    }
    
    /**
     * Leaves the adapter null so that doInBackground builds it from typeArgumentClass,
     * mediaLayoutSelector and imageFetcher.
     */
    constructor(typeArgumentClass: Class<T>?, callbackListner: AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks?, mediaLayoutSelector: MediaLayoutSelector?, transform: ListTransform<out HalResource>?, taskID: Int) : super(callbackListner!!, taskID) {
        this.transform = transform
        this.adapter = null
        this.mediaLayoutSelector = mediaLayoutSelector
        this.typeArgumentClass = typeArgumentClass
        this.imageFetcher = null
    }
    
    override fun doInBackground(vararg params: String): Void? {
        super.doInBackground(*params)
        // The parent leaves taskRR null when any link in the chain fails. Without a representation
        // there is nothing to transform, and the adapter is left as it was.
        if (taskRR == null) {
            Log.i(TAG, StringBuilder("Readable resource was null for:").append(params.contentToString()).toString())
            return null
        }
        
        if (isCancelled) {
            return null
        }
        
        val mediaList = transform!!.apply(taskRR)
        
        if (adapter == null) {
            // The adapter type is created through its (Context) constructor
            try {
                // T must have a public constructor taking a single Context. If it has none, or
                // construction fails, the stack trace is printed and the adapter stays null. The
                // add below is then skipped, and the callback receives null.
                val instantTypeArg = typeArgumentClass!!.getConstructor(Context::class.java)
                        .newInstance(context)
                // imageFetcher is read at this point, so it must be assigned before execute to
                // reach a created adapter.
                instantTypeArg.initAdapter(mediaLayoutSelector, imageFetcher)
                adapter = instantTypeArg
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: java.lang.reflect.InvocationTargetException) {
                e.printStackTrace()
            }
            
        }
        if (!isCancelled) {
            adapter?.add(mediaList)
        }
        
        return null
        
    }
    
    /**
     * This override replaces the parent's completion step without calling it. It shows no
     * no-network toast, attaches no error representation, and does not clear taskRR. A cancelled
     * task sends nothing here; only the cancel callback reaches the listener.
     */
    override fun onPostExecute(result: Void?) {
        
        if (!isCancelled) {
            
            callbacks.onAsyncHALContentTaskDone(taskID, this.adapter, HalResponse.from<ReadableRepresentation>(mHalReader.responseCode, taskRR))
        }
    }
    
    
    companion object {
        
        private val TAG = RRAsyncHALContentTask::class.java.simpleName
    }
    
    
}
