package fi.lanrovia.hbx.api.hal.ui

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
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

/**
 * This class makes the handling of HAL service data access easier.
 *
 * Note: We do not track cancellations for the AsyncTasks. Developers must handle the cancellation through
 * the [onAsyncHALContentTaskCanceled]
 */
open class DataAccessDialogFragment : DialogFragment(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {
    var mFragmentRR: ReadableRepresentation? = null

    internal val channelMediaHolder: ChannelMediaHolder by inject()

    var mAsyncTasks: CopyOnWriteArrayList<AsyncHALContentTaskBase<*>> = CopyOnWriteArrayList()
    var mImageFetcherList: MutableList<ImageFetcher> = ArrayList()
    /**
     * activity!! throws if the factory is first used before attach or after detach; once built,
     * the instance is kept for the life of the fragment.
     */
    val mHalResourceTransformFactory: HalResourceTransformFactory by lazy {
        HalResourceTransformFactory(this.activity!!)
    }
    val mPlaybackStarter: PlaybackStarterDelegate by lazy {
        // Lazily built with the first context seen; context!! throws if the fragment is detached
        // on first use.
        PlaybackStarterDelegate(this.context!!, this)
    }

    /**
     * Previous response code for the given [taskId].
     *
     * @param taskId the task identifier.
     * @return -1 if task id was not found or http response code (usually look for 200, 404, 500 in the client)
     */
    fun getLastResponseCodeForTask(taskId: Int): Int {
        // Entries are unique per id after registration, so the first match is the current task.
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
     * Mehod obtains all task objects based on the id and returns the items in the list.
     *
     * @param id the task id.
     * @return possible multiple task object if task id is reused.
     */
    fun getTaskObjectListForId(id: Int): List<AsyncHALContentTaskBase<*>> {
        // Returns a copy that does not follow later changes to mAsyncTasks.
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
        // Cancel every task before destruction so no callback reaches a destroyed fragment.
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
        // Cancel only when the activity itself is finishing; an ordinary pause keeps the requests
        // alive.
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

    override fun onStart() {
        super.onStart()
        // safety check
        if (dialog == null) {
            return
        }
        // Stretches the dialog window to fill the screen; this runs in onStart because the window
        // is only available after the dialog has been created.
        dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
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
     * The loop walks a snapshot of the CopyOnWriteArrayList, so removal during iteration is
     * allowed. Any older task with the same id is dropped along with finished tasks of other ids,
     * leaving one entry per id after the add.
     */
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        for (tasks in mAsyncTasks) {
            if (tasks.taskID == asyncTask.taskID) {
                // remove old instance of the asynchronous task..
                mAsyncTasks.remove(tasks)
            } else {
                if (tasks.status == AsyncTask.Status.FINISHED) mAsyncTasks.remove(tasks)
            }
        }
        mAsyncTasks.add(asyncTask)
    }

    companion object {
        val TAG: String = DataAccessDialogFragment::class.java.simpleName
    }
}
