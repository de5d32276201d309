/*
 * Base dialog for creating and deleting recordings and subscriptions of one program. A subclass
 * fills its views in bindMedia and sends the user's choices in postUpdates, which the save button
 * triggers. Requests go out through sendFormAsync or deleteRecordingAsync with a task ID, and
 * handleResponse later turns the returned QueryData into a message chosen by the band that ID
 * falls in. Delete outcomes also refresh the program's channel from the EPG and set the activity
 * result, so setMedia must have run first.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.view.View

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.hal.ui.DataAccessDialogFragment

import kotlinx.coroutines.Deferred

abstract class RecordingOptionsFragment : DataAccessDialogFragment() {

    /**
     * Because this is lateinit, reading it before setMedia throws, and the delete branches of
     * handleResponse read it.
     */
    lateinit var program: ProgramMedia

    fun setMedia(media: ProgramMedia) {
        this.program = media
    }
    abstract fun bindMedia(media: ProgramMedia)

    /**
     * Only the exact label "network" is replaced by the localized network target text. Any other
     * label, or any label while the fragment has no context, comes back unchanged.
     */
    fun getTranslatedNetworkTarget(label: String): String {
        return context?.run {
            when (label) {
                "network" -> StringService.getText(this, R.string.network_target)
                else -> label
            }
        } ?: label
    }

    /**
     * The form is cloned before it is sent. activity!! throws if the fragment is detached.
     */
    suspend fun sendFormAsync(form: IntentForm, taskID: Int): Deferred<HalAPI.QueryData> {
        return HalAPI.sendFormAsync(activity!!, form.clone() as IntentForm, taskID)
    }

    suspend fun deleteRecordingAsync(link: Link, taskID: Int): Deferred<HalAPI.QueryData> {
        return HalAPI.deleteRecordAsync(activity!!, link, taskID)
    }

    /**
     * Returns an empty string when the fragment is detached or the task ID falls in no band. Bands
     * are 100 wide, so task ID 205 counts as a recording delete and exactly 400 counts as a
     * removal.
     */
    fun handleResponse(responseData: HalAPI.QueryData): String {
        val activity = activity ?: return ""
        var message = ""
        when (responseData.taskId) {
            in ASYNC_TASK_POST_RECORD_INTENT until ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT -> {
                responseData.halReader.run {
                    // Codes 201 and 202 count as success. Any other code uses the server's
                    // "message" value with a localized fallback, or an empty string if there is no
                    // error resource.
                    message += when (responseCode) {
                        in 201..202 -> StringService.getText(activity, R.string.general_recording_added)
                        else -> errorResponseRR?.run { getValue("message", StringService.getText(activity, R.string.general_recording_add_failed)) } ?: ""
                    }
                }
            }
            in ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT until ASYNC_TASK_DELETE_RECORD_INTENT -> {
                responseData.halReader.run {
                    message += when (responseCode) {
                        in 201..202 -> StringService.getText(this@RecordingOptionsFragment.context, R.string.general_recording_subscription_added)
                        else -> errorResponseRR?.run { getValue("message", StringService.getText(activity, R.string.general_recording_subscription_add_failed)) } ?: ""
                    }
                }
            }
            in ASYNC_TASK_DELETE_RECORD_INTENT until ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT -> {
                // Drops the cached recording for this channel and start time, then refetches that
                // channel's guide from the same start time.
                channelMediaHolder.removeRecording(program.channelId, program.mStartTime)
                message += StringService.getText(activity, R.string.general_recording_deleted)
                channelMediaHolder.getChannelById(program.channelId)?.let {
                    EPGService.runFetchByChannelListAndTime(activity, listOf(it), program.mStartTime)
                }
                // Result code RESULT_DELETED tells the calling activity that a recording was removed.
                activity.setResult(DataAccessActivity.RESULT_DELETED)
            }
            in ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT until ASYNC_TASK_REMOVE_RECORDING -> {
                message += StringService.getText(activity, R.string.general_subscription_deleted)
            }
            // Works like a recording delete but leaves the cached recording in channelMediaHolder
            // untouched.
            ASYNC_TASK_REMOVE_RECORDING -> {
                message += StringService.getText(activity, R.string.general_recording_deleted)
                channelMediaHolder.getChannelById(program.channelId)?.let {
                    EPGService.runFetchByChannelListAndTime(activity, listOf(it), program.mStartTime)
                }
                activity.setResult(DataAccessActivity.RESULT_DELETED)
            }
        }

        return if (message != null) message else ""
    }

    fun onClick(v: View) {
        when (v.id) {
            com.umee.tv.R.id.bt_save -> postUpdates()
            com.umee.tv.R.id.bt_cancel -> dismiss()
        }
    }

    abstract fun postUpdates()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = RecordingOptionsFragment::class.java.simpleName

        /**
         * Base IDs of the task bands. Each band holds 100 IDs, so any base plus an offset below
         * 100 is still routed to the same branch of handleResponse.
         */
        const val ASYNC_TASK_POST_RECORD_INTENT = 0

        const val ASYNC_TASK_POST_RECORD_SUBSCRIBE_INTENT = ASYNC_TASK_POST_RECORD_INTENT + 100

        const val ASYNC_TASK_DELETE_RECORD_INTENT = ASYNC_TASK_POST_RECORD_INTENT + 200

        const val ASYNC_TASK_DELETE_RECORD_SUBSCRIBE_INTENT = ASYNC_TASK_POST_RECORD_INTENT + 300

        const val ASYNC_TASK_REMOVE_RECORDING = ASYNC_TASK_POST_RECORD_INTENT + 400
    }
}
