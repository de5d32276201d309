/*
 * Shows a dialog that lets the user choose, per recording target, what to remove from a program's
 * recordings, then sends the matching server requests. bindMedia builds one RecordingTargetOption
 * per distinct record location of the media's favorite subscriptions and binds them into the
 * inflated layout. getView rebinds from program on every call, so onCreateView must have assigned
 * the layout first. postUpdates turns each option's selection into delete or form requests, waits
 * for them in order, shows a toast for each response, refreshes program data and then closes or
 * dismisses the dialog.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.RecordingRemoveOptionsAdapter
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption.Selection.DO_NOT_RECORD
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption.Selection.RECORD
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption.Selection.REMOVE_RECORDING
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption.Selection.SUBSCRIBE
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.view.ServerTextView

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking

@Suppress("unused")
class RecordingRemoveOptionsFragment : RecordingOptionsFragment(), View.OnClickListener {

    companion object {
        @JvmStatic private val TAG: String = RecordingRemoveOptionsFragment::class.java.simpleName

        /**
         * Only ProgramMedia is passed to setMedia; any other Media yields a fragment whose media
         * is never set.
         */
        fun newInstance(media: Media): RecordingRemoveOptionsFragment {
            return RecordingRemoveOptionsFragment().also { dlg ->
                if (media is ProgramMedia) {
                    dlg.setMedia(media)
                }
            }
        }
    }

    /**
     * Root of the inflated layout, assigned in onCreateView; bindMedia reads it, so calling
     * bindMedia earlier throws on the uninitialized lateinit property.
     */
    private lateinit var mFragment: View

    /**
     * Options bound to the UI and later read by postUpdates; bindMedia replaces it on each call.
     */
    private var delTargetList: List<RecordingTargetOption> = ArrayList()

    /**
     * Fills title and description, then groups favorite subscriptions by record location href so
     * each target gets one option holding at most one continuous (SCHEDULED) and one favorite
     * (RECORDED) subscription. If two subscriptions of the same type share an href, the later one
     * overwrites the earlier.
     */
    override fun bindMedia(media: ProgramMedia) {
        mFragment.findViewById<TextView>(R.id.media_title).apply {
            text = media.title
        }
        mFragment.findViewById<TextView>(R.id.media_description).apply {
            text = media.description
        }
        val options = mutableMapOf<String, RecordingTargetOption>()
        // Media that is not a RecordingProgramMedia yields no options, so neither the list nor the
        // single-target text is filled.
        if (media is RecordingProgramMedia) {
            media.favoriteSubscriptions.forEach { subscription ->
                subscription.recordLocation?.also { location ->
                    val target = location.href
                    val description = location.title
                    // A later subscription with the same href reuses the option built for an
                    // earlier one, keeping any subscription already attached to it.
                    options.getOrPut(target) { RecordingTargetOption(media, getTranslatedNetworkTarget(description)) }
                    when (subscription.type) {
                        Subscription.Type.SCHEDULED -> options[subscription.recordLocation!!.href]?.run {
                            continuousSubscription = subscription
                        }
                        Subscription.Type.RECORDED -> options[subscription.recordLocation!!.href]?.run {
                            favoriteSubscription = subscription
                        }
                        // Other subscription types are not expected here.
                        else -> { }
                    }
                }
            }
        }
        // Sorted by target, then description, so the list order is stable: targets "B" and "A"
        // show as "A", "B".
        delTargetList = options.values.toList().sortedWith(compareBy({ it.target }, { it.description }))

        context?.apply {
            // Two or more targets get a selectable list; exactly one target gets a text line and
            // an automatic selection instead; zero targets leave the views untouched.
            if (delTargetList.size > 1) {
                val adapter = RecordingRemoveOptionsAdapter(this, delTargetList)
                mFragment.findViewById<RecyclerView>(R.id.lv_options)?.adapter = adapter
            } else if (delTargetList.size == 1) {
                delTargetList.first().also {
                    mFragment.findViewById<ServerTextView>(R.id.remove_from_target)?.text = "${StringService.getText(this, R.string.recording_remove_target_device)} ${it.target}"
                    // Preselecting REMOVE_RECORDING makes postUpdates delete the favorite recording
                    // of this single target without any user choice.
                    it.selection = REMOVE_RECORDING
                }
                // An empty adapter is set so the RecyclerView shows no rows for the single-target
                // case.
                mFragment.findViewById<RecyclerView>(R.id.lv_options).adapter = RecordingRemoveOptionsAdapter(this, listOf())
            }
        }
        mFragment.requestLayout()
    }

    /**
     * Rebinds the current program each time the view is requested, which rebuilds delTargetList
     * with fresh options.
     */
    override fun getView(): View? {
        return program.run {
            bindMedia(this)
            super.getView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflates with the DetailActivity style applied over the activity's theme.
        val localInflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.DetailActivity))
        mFragment = localInflater.inflate(R.layout.fragment_remove_options, container, false)

        mFragment.findViewById<ServerTextView>(R.id.bt_cancel)?.setOnClickListener(this)
        mFragment.findViewById<ServerTextView>(R.id.bt_save)?.setOnClickListener(this)
        mFragment.findViewById<RecyclerView>(R.id.lv_options).apply {
            layoutManager = LinearLayoutManager(this@RecordingRemoveOptionsFragment.context).apply { orientation = RecyclerView.VERTICAL }
        }
        mFragment.findViewById<RecyclerView>(R.id.lv_options).isNestedScrollingEnabled = false
        return mFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Blocks the calling thread until every request completes; toasts and closing are posted to
     * the UI thread because this may not run on it.
     */
    @ExperimentalCoroutinesApi
    override fun postUpdates() {
        runBlocking(CoroutineName("Posting updates")) {
            val requests = mutableListOf<Deferred<HalAPI.QueryData>>()
            var hasFailure = false
            var hasSuccess = false
            // The second argument of each request is the option index plus a per-action offset: 0
            // record form, 100 subscribe form, 200 favorite delete for DO_NOT_RECORD, 300
            // continuous delete, 400 favorite delete for REMOVE_RECORDING. For example, the option
            // at index 1 with RECORD sends its continuous delete with 301.
            delTargetList.forEachIndexed { index, option ->
                when (option.selection) {
                    // A target that is not recorded gets its favorite and continuous subscriptions
                    // deleted.
                    DO_NOT_RECORD -> {
                        if (option.isFavoriteRecording && option.favoriteSubscription?.let { it.resourceLink } != null) {
                            requests.add(deleteRecordingAsync(option.favoriteSubscription!!.let { it.resourceLink }!!, index.plus(200)))
                        }
                        if (option.isContinuousRecording && option.continuousSubscription?.let { it.resourceLink } != null) {
                            requests.add(deleteRecordingAsync(option.continuousSubscription!!.let { it.resourceLink }!!, index.plus(300)))
                        }
                    }
                    RECORD -> {
                        if (option.continuousSubscription?.let { it.resourceLink } != null) {
                            requests.add(deleteRecordingAsync(option.continuousSubscription!!.let { it.resourceLink }!!, index.plus(300)))
                        }
                        if (option.recordingOption != null && option.recordForm != null) {
                            // The chosen recording option is written into the form before it is
                            // sent.
                            requests.add(sendFormAsync(option.recordForm!!.apply { selectedOption = option.recordingOption!! }, index.plus(0)))
                        }
                    }
                    SUBSCRIBE -> {
                        if (option.subscriptionOption != null && option.subscribeForm != null) {
                            requests.add(sendFormAsync(option.subscribeForm!!.apply { selectedOption = option.subscriptionOption!! }, index.plus(100)))
                        }
                    }
                    REMOVE_RECORDING -> {
                        if (option.isFavoriteRecording && option.favoriteSubscription?.let { it.resourceLink } != null) {
                            requests.add(deleteRecordingAsync(option.favoriteSubscription!!.let { it.resourceLink }!!, index.plus(400)))
                        }
                    }
                }
            }
            // Requests are awaited one by one in creation order, so toasts appear in that order
            // whatever order the server answers in.
            requests.forEach { request -> request.join()
                val response = request.getCompleted()
                val reason = "$request, Response code: ${response.halReader.responseCode}"
                val statusText = handleResponse(response)
                // Only codes 200 to 204 count as success; anything else, such as 404 or 500, sets
                // hasFailure.
                if (response.halReader.responseCode in 200..204) {
                    hasSuccess = true
                } else {
                    hasFailure = true
                }
                requireActivity().runOnUiThread(ShowToastRunnable(statusText))
            }
            // One success is enough to drop the recording from the local holder, even when other
            // requests failed.
            if (hasSuccess) {
                channelMediaHolder.removeRecording(program.channelId, program.mStartTime)
            }
            activity?.also { activity ->
                EPGService.runFetchProgramData(activity, program.resourceHref)
                // With any failure the dialog stays open after the toasts. With no requests at
                // all, both flags stay false, so the dialog is only dismissed. For example, a 204
                // and a 500 remove the local recording and refresh the data but leave the dialog
                // open.
                if (!hasFailure) {
                    requireActivity().runOnUiThread(FinishOrDismissRunnable(activity, hasSuccess))
                }
            }
        }
    }

    /**
     * On success the host activity finishes with result code RESULT_DELETED. Otherwise only this dialog is
     * dismissed.
     */
    private inner class FinishOrDismissRunnable(private val activity: FragmentActivity, private val success: Boolean) : Runnable {
        /**
         * Runs on the UI thread through runOnUiThread from postUpdates.
         */
        override fun run() {
            if (success) {
                activity.setResult(DataAccessActivity.RESULT_DELETED)
                activity.finish()
            } else {
                this@RecordingRemoveOptionsFragment.dismiss()
            }
        }
    }

    /**
     * Uses requireContext, so it must run while the fragment is still attached.
     */
    private inner class ShowToastRunnable(private val message: String) : Runnable {
        override fun run() {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

}
