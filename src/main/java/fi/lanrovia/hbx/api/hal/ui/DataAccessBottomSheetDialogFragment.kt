package fi.lanrovia.hbx.api.hal.ui

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base bottom sheet that tracks its HAL content tasks and cancels them when the fragment is
 * destroyed or its activity finishes.
 */
open class DataAccessBottomSheetDialogFragment : BottomSheetDialogFragment(),
    AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
    var mFragmentRR: ReadableRepresentation? = null
    var mAsyncTasks: CopyOnWriteArrayList<AsyncHALContentTaskBase<*>> = CopyOnWriteArrayList()
    var mImageFetcherList: MutableList<ImageFetcher> = ArrayList()

    private var halResourceTransformFactory: HalResourceTransformFactory? = null

    // Created on first use, the activity is not attached yet while the fragment is constructed.
    var mHalResourceTransformFactory: HalResourceTransformFactory
        get() = halResourceTransformFactory
            ?: HalResourceTransformFactory(this.requireActivity()).also { halResourceTransformFactory = it }
        set(value) {
            halResourceTransformFactory = value
        }

    /**
     * Built on first access and then kept; requireContext() throws if this is first touched while
     * the fragment is detached.
     */
    val mPlaybackStarter: PlaybackStarterDelegate by lazy {
        PlaybackStarterDelegate(this.requireContext(), this)
    }

    /**
     * Previous response code for the given [taskId].
     *
     * @param taskId the task identifier.
     * @return -1 if task id was not found or http response code (usually look for 200, 404, 500 in the client)
     */
    fun getLastResponseCodeForTask(taskId: Int): Int {
        // A registered task with the same id replaces the older one, so the first match is
        // normally the only one.
        val matchTask = mAsyncTasks.filter { t -> t.taskID == taskId }
        return if (matchTask.isNotEmpty()) {
            matchTask.first().lastResponseCode
        } else {
            Log.e(TAG, "Task with id '" + taskId + "' was not found")
            -1
        }
    }

    /**
     * Returns first task object for the given task id.
     * Result of calling this method for 2 or more tasks which have the same id is undefined!
     *
     * @param id Task id.
     * @return Async task based object, null if not found for the given task id.
     */
    fun getTaskObjectForId(id: Int): AsyncHALContentTaskBase<*>? {
        return mAsyncTasks.firstOrNull { t -> t.taskID == id }
    }

    /**
     * Method obtains all task objects based on the id and returns the items in the list.
     *
     * @param id the task id.
     * @return possible multiple task object if task id is reused.
     */
    fun getTaskObjectListForId(id: Int): List<AsyncHALContentTaskBase<*>> {
        // Returns a copy, so later changes to mAsyncTasks do not show through the result.
        return mAsyncTasks.filter { t -> t.taskID == id }.toMutableList().toList()
    }

    fun init() {}

    /** Cancellation in this request can be simply ignored  */
    override fun onAsyncHALContentTaskCanceled(taskID: Int) {}
    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        response: HalResponse<ReadableRepresentation>
    ): Boolean {
        // A false result tells the task the fragment can no longer take the result, because it is
        // detached or has lost its activity.
        return activity != null && isAdded
    }

    override fun onDestroy() {
        // Runs before super.onDestroy() so cancelled tasks are stopped while the fragment is still
        // in its destroy callback.
        for (tasks in mAsyncTasks) {
            tasks.cancel(true)
        }
        super.onDestroy()
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        super.onPause()
        if (activity == null) {
            return
        }
        // Tasks are cancelled only when the activity is finishing; a plain pause, such as one for
        // a configuration change, leaves them running.
        if (requireActivity().isFinishing) {
            for (tasks in mAsyncTasks) {
                tasks.cancel(true)
            }
        }
    }

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {}
    /**
     * Throws IllegalStateException if called while the fragment is not attached.
     */
    override val callbackContext: Context get() {
        return requireContext()
    }

    /**
     * Registers the given ImageFetcher.
     *
     * @param imageFetcher ImageFetcher instance to register.
     */
    fun registerImageFetcher(imageFetcher: ImageFetcher) {
        mImageFetcherList.add(imageFetcher)
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so removing entries inside the loop
     * cannot throw ConcurrentModificationException. At most one task per id is kept after the add,
     * and finished tasks with other ids are pruned on each registration.
     */
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        for (tasks in mAsyncTasks) {
            if (tasks.taskID == asyncTask.taskID) {
                // remove old instance of the asynchronous task..
                mAsyncTasks.remove(tasks)
            } else if (tasks.status == AsyncTask.Status.FINISHED) {
                mAsyncTasks.remove(tasks)
            }
        }
        mAsyncTasks.add(asyncTask)
    }

    companion object {
        val TAG: String = DataAccessBottomSheetDialogFragment::class.java.simpleName
    }
}
