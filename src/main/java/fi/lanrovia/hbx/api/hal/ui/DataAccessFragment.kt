/*
 * Base fragment that tracks the HAL content tasks it starts, keyed by task ID, and answers their
 * callbacks. Tasks enter the list through registerOnFinishedListener, which replaces any earlier
 * task with the same ID and drops finished ones. The lookup methods then read error messages,
 * response codes or task objects by ID. Tracked tasks are cancelled when the fragment is
 * destroyed, or earlier on pause when its activity is finishing.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import androidx.fragment.app.Fragment

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate

import org.koin.android.ext.android.inject

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

open class DataAccessFragment : Fragment(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    // <editor-fold defaultstate="collapsed" desc="Template">
    /*
     * Data fields
     */
    internal val channelMediaHolder: ChannelMediaHolder by inject()

    var mFragmentRR: ReadableRepresentation? = null

    /**
     * Lazy, so requireActivity() runs on first access, and touching this while the fragment is
     * detached throws IllegalStateException.
     */
    val mHalResourceTransformFactory: HalResourceTransformFactory by lazy { HalResourceTransformFactory(requireActivity()) }

    val mPlaybackStarter by lazy { PlaybackStarterDelegate(requireContext(), this) }

    /**
     * Copy-on-write, so the cancel loops and lookups iterate over a snapshot while entries are
     * added or removed.
     */
    var mAsyncTasks: CopyOnWriteArrayList<AsyncHALContentTaskBase<*>> = CopyOnWriteArrayList()

    var mImageFetcherList: MutableList<ImageFetcher> = ArrayList()

    /*
     * Lifecycle handling
     */
    override fun onAsyncHALContentTaskDone(taskID: Int,
                                           result: ReadableRepresentationAdapter?,
                                           response: HalResponse<ReadableRepresentation>): Boolean {
        // Subclasses can use this to decide whether to handle a result: true only while the
        // fragment is added and has an activity.
        return activity != null && isAdded
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}

    override fun onDestroy() {
        for (task in mAsyncTasks) {
            task.cancel(true)
        }

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        val act: Activity? = activity
        if (act != null) {
            // Only a finishing activity cancels tasks here; an ordinary pause leaves them running.
            if (act.isFinishing) {
                for (task in mAsyncTasks) {
                    task.cancel(true)
                }
            }
        }
    }
    // </editor-fold>

    /*
    * Common methods
    */
    fun getLastErrorMessageForTask(taskId: Int): String? {
        // Collects the tasks with this ID and returns the first one's message; with no match it
        // logs an error and returns null.
        val tasks: MutableList<AsyncHALContentTaskBase<ReadableRepresentation>> = ArrayList<AsyncHALContentTaskBase<ReadableRepresentation>>()
        for (task in mAsyncTasks) {
            if (task.taskID == taskId) {
                tasks.add(task as AsyncHALContentTaskBase<ReadableRepresentation>)
            }
        }
        for (task in tasks) {
            return task.lastErrorMessage
        }
        Log.e(TAG, "Task with id '$taskId' was not found")
        return null
    }

    /**
     * Same lookup as getLastErrorMessageForTask, but returns -1 when no task has this ID.
     */
    fun getLastResponseCodeForTask(taskId: Int): Int {
        val tasks: MutableList<AsyncHALContentTaskBase<ReadableRepresentation>> = ArrayList<AsyncHALContentTaskBase<ReadableRepresentation>>()
        for (task in mAsyncTasks) {
            if (task.taskID == taskId) {
                tasks.add(task as AsyncHALContentTaskBase<ReadableRepresentation>)
            }
        }
        for (task in tasks) {
            return task.lastResponseCode
        }
        Log.e(TAG, "Task with id '$taskId' was not found")
        return -1
    }

    fun getTaskObjectForId(taskId: Int): AsyncHALContentTaskBase<*>? {
        return mAsyncTasks.firstOrNull { it.taskID == taskId }
    }

    fun getTaskObjectListForId(taskId: Int): List<AsyncHALContentTaskBase<*>> {
        return mAsyncTasks.filter { it.taskID == taskId }
    }

    open fun init() {}

    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        // The iterator walks a snapshot, so removing entries inside the loop does not skip any or
        // throw. Example: with tracked IDs 1 (finished) and 2 (running), registering a new task
        // with ID 2 removes both and leaves only the new one.
        for (task in mAsyncTasks) {
            // Remove any tasks with the same id or that are finished.
            if (task.taskID == asyncTask.taskID || task.status == AsyncTask.Status.FINISHED) {
                mAsyncTasks.remove(task)
            }
        }
        // Added after the loop, so the new task itself is never removed by it.
        mAsyncTasks.add(asyncTask)
    }

    fun registerImageFetcher(imageFetcher: ImageFetcher) {
        mImageFetcherList.add(imageFetcher)
    }

    companion object {
        val TAG: String = DataAccessFragment::class.java.simpleName
    }

    /**
     * Context handed to task callbacks; requireContext() throws if the fragment is no longer
     * attached.
     */
    override val callbackContext: Context
        get() = requireContext()
}
