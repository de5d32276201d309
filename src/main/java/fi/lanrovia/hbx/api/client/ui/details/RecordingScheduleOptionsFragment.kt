/*
 * Builds one program's list of recording targets from its record form, subscribe form and existing
 * subscriptions, shows it in a RecyclerView, and on save sends the chosen changes to the server.
 * bindMedia merges everything into a map keyed by location href, so each location appears once
 * with whichever forms and subscriptions point to it. The sorted result goes into targetList,
 * which both the adapter and postUpdates read, so a row's position is its index in both.
 * postUpdates turns each row's selection into delete or form-send tasks, waits for all of them,
 * marks failed rows, refreshes program data and dismisses only when no response failed.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.RecordingScheduleOptionsAdapter
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.view.ServerTextView

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking

class RecordingScheduleOptionsFragment : RecordingOptionsFragment(), View.OnClickListener {

    /**
     * Root view inflated in onCreateView; being lateinit, bindMedia or postUpdates before
     * onCreateView throws.
     */
    private lateinit var mFragment: View

    /**
     * Starts empty and is replaced by each bindMedia call; its order is the adapter's row order,
     * which postUpdates relies on when mapping task ids back to rows.
     */
    private var targetList: List<RecordingTargetOption> = ArrayList()

    override fun bindMedia(media: ProgramMedia) {
        mFragment.findViewById<TextView>(R.id.media_title).text = media.title
        mFragment.findViewById<TextView>(R.id.media_description).text = media.description

        // The first insertion for an href fixes that entry's label and type; later passes only
        // attach forms and subscriptions to it.
        val targetMap = mutableMapOf<String?, RecordingTargetOption>()
        // Create dummy selections based on existing recording
        // and their potential forms.
        media.recordForm?.options?.let { options ->
            options.filterNot { targetMap.containsKey(it.href) }
                .forEach { option ->
                    option.href?.let {
                        // filterNot runs over the whole list before forEach, so two record options
                        // with the same href both pass and the later one replaces the earlier
                        // entry.
                        targetMap[it] = RecordingTargetOption(
                            media,
                            getTranslatedNetworkTarget(option.label), option.type
                        )
                    }
                }

            // Second pass attaches the shared record form and the matching option; with duplicate
            // hrefs the last option wins.
            options.forEach { option ->
                targetMap[option.href]?.let {
                    it.recordForm = media.recordForm
                    it.recordingOption = option
                }
            }
        }

        // If available, fill in the forms for subscriptions.
        media.subscribeForm?.options?.let { options ->
            options.filterNot { targetMap.containsKey(it.href) }
                .forEach { option ->
                    option.href?.let {
                        // Locations already added from the record form keep their record-form
                        // label and type and only gain subscribe data below.
                        targetMap[it] = RecordingTargetOption(
                            media,
                            getTranslatedNetworkTarget(option.label), option.type
                        )
                    }
                }
            options.forEach { option ->
                targetMap[option.href]?.let {
                    it.subscribeForm = media.subscribeForm
                    it.subscriptionOption = option
                }
            }
        }

        // Fill in the current active existing selections from
        // recordings and subscriptions.
        val subscriptionList = media.favoriteSubscriptions + media.continuousSubscriptions

        // Gather all recordings and subscriptions which are not already in to
        // the selection list.
        subscriptionList
            .filterNot { it.recordLocation == null || targetMap.containsKey(it.recordLocation?.href) }
            // For the not handled, assume those to be device name (file name)
            // (a "network" title is treated as a network recording), and add
            // them to map.
            .forEach {
                // Subscriptions whose location matches no form option still get a row; a location
                // titled "network" becomes NETWORK, any other title, including null, becomes
                // DEVICE.
                it.recordLocation?.let {
                    val type =
                        if ("network" == it.title) IntentForm.Option.Type.NETWORK
                        else IntentForm.Option.Type.DEVICE
                    targetMap[it.href] =
                        RecordingTargetOption(
                            media,
                            getTranslatedNetworkTarget(it.title),
                            type
                        )
                }
            }

        // Add recording and subscription selections, matching by their
        // recording locations.
        subscriptionList.forEach {
            // SCHEDULED subscriptions fill continuousSubscription and RECORDED ones fill
            // favoriteSubscription; a subscription whose href has no entry changes nothing, and a
            // later one of the same type overwrites an earlier one.
            when (it.type) {
                Subscription.Type.SCHEDULED ->
                    targetMap[it.recordLocation?.href]?.continuousSubscription = it
                Subscription.Type.RECORDED ->
                    targetMap[it.recordLocation?.href]?.favoriteSubscription = it
                else -> "Unexpected subscription type: ${it.type}"
            }
        }

        // Sorted by target, then by isCreated with false before true; for example ("Disk", true),
        // ("Network", false), ("Disk", false) becomes Disk/false, Disk/true, Network/false.
        targetList = targetMap.values.toList().sortedWith(compareBy({ it.target }, { it.isCreated }))

        activity?.let {
            val optionsAdapter = RecordingScheduleOptionsAdapter(it, targetList)
            mFragment.findViewById<RecyclerView>(R.id.lv_options)?.adapter = optionsAdapter
            // The target label is written only when exactly one target exists; otherwise the
            // layout's own text stays.
            if (targetList.size == 1) {
                val targetOption = targetList.first()
                mFragment.findViewById<ServerTextView>(R.id.schedule_to_target)?.text =
                    "${StringService.getText(it, R.string.recording_schedule_target_device)} ${targetOption.target}"
            }
        }
        mFragment.requestLayout()
    }

    /**
     * Each call rebuilds targetList and the adapter from program, so the framework's own calls to
     * getView rebind too; it depends on mFragment already being inflated.
     */
    override fun getView(): View? {
        bindMedia(program)
        return super.getView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Cloning the inflater with a DetailActivity-themed context styles the layout with that
        // theme whatever the host's theme; the superclass's returned view is ignored and mFragment
        // is returned instead.
        val localInflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.DetailActivity))
        super.onCreateView(localInflater, container, savedInstanceState)
        mFragment = localInflater.inflate(R.layout.fragment_schedule_options, container, false)
        mFragment.findViewById<ServerTextView>(R.id.bt_cancel)?.setOnClickListener(this)
        mFragment.findViewById<ServerTextView>(R.id.bt_save)?.setOnClickListener(this)
        mFragment.findViewById<RecyclerView>(R.id.lv_options).layoutManager = LinearLayoutManager(context).also { it.orientation = LinearLayoutManager.VERTICAL }
        // Nested scrolling is off so the list moves with its scrolling parent rather than
        // scrolling on its own.
        mFragment.findViewById<RecyclerView>(R.id.lv_options).isNestedScrollingEnabled = false
        return mFragment
    }

    /**
     * getCompleted below is experimental coroutine API, hence the annotation.
     */
    @ExperimentalCoroutinesApi
    override fun postUpdates() {
        // runBlocking holds the calling thread until every task has been awaited; toasts and
        // dismiss are posted with runOnUiThread.
        runBlocking {
            val deferreds = mutableListOf<Deferred<HalAPI.QueryData>>()

            // Task ids encode the action and the row: index for a record form, 100+index for a
            // subscribe form, 200+index for a favorite stop, 300+index and 400+index as noted
            // below; row 2 subscribing gives 102.
            targetList.forEachIndexed { index, option ->
                when (option.selection) {
                    // Can queue two deletes for one row, one for each existing subscription kind.
                    RecordingTargetOption.Selection.DO_NOT_RECORD -> {
                        // Stop the favorite recording and the continuous
                        // subscription, if any.
                        if (option.isFavoriteRecording) {
                            "Action: Stop recording. Resource link: ${option.favoriteSubscription?.resourceLink}, Recording link: ${option.favoriteSubscription?.recordingLink}"
                            option.favoriteSubscription?.resourceLink?.let {
                                deferreds.add(deleteRecordingAsync(it, 200 + index))
                            }
                        }
                        if (option.isContinuousRecording) {
                            "Action: Stop subscription. Resource link: ${option.continuousSubscription?.resourceLink}, Recording link: ${option.continuousSubscription?.recordingLink}"
                            option.continuousSubscription?.resourceLink?.let {
                                // Task id 300+index marks a continuous-subscription stop, both
                                // here and in RECORD.
                                deferreds.add(deleteRecordingAsync(it, 300 + index))
                            }
                        }
                    }
                    // A favorite recording is kept; only the continuous subscription is deleted
                    // before the record form is sent with this row's option selected.
                    RecordingTargetOption.Selection.RECORD -> {
                        // Delete continuous recordings only, and schedule
                        // for one recording.
                        option.continuousSubscription?.resourceLink?.let { deferreds.add(
                            deleteRecordingAsync(
                                it,
                                300 + index
                            )
                        ) }
                        option.recordingOption?.let { recordingOption ->
                            option.recordForm?.let { recordForm ->
                                recordForm.selectedOption = recordingOption
                                deferreds.add(sendFormAsync(recordForm, index))
                            }
                        }
                    }
                    // Nothing is deleted here, so an existing favorite stays alongside the new
                    // subscription.
                    RecordingTargetOption.Selection.SUBSCRIBE -> {
                        // Schedule for continuous recordings.
                        option.subscriptionOption?.let { subscriptionOption ->
                            option.subscribeForm?.let { subscribeForm ->
                                subscribeForm.selectedOption = subscriptionOption
                                deferreds.add(sendFormAsync(subscribeForm, 100 + index))
                            }
                        }
                    }
                    RecordingTargetOption.Selection.REMOVE_RECORDING -> {
                        // Remove the favorite recording.
                        if (option.isFavoriteRecording) {
                            "Action: Remove. Resource link: ${option.favoriteSubscription?.resourceLink}, Recording link: ${option.favoriteSubscription?.recordingLink}"
                            option.favoriteSubscription?.resourceLink?.let {
                                // Task id 400+index marks removing a favorite with
                                // REMOVE_RECORDING.
                                deferreds.add(deleteRecordingAsync(it, 400 + index))
                            }
                        }
                    }
                }
            }

            // Set by any failed response; keeps the dialog open so the per-row errors stay
            // visible.
            var showPostUpdatesDoNotDismiss = false
            // Tasks are awaited in the order they were queued; join guarantees completion, which
            // getCompleted requires.
            deferreds.forEach {
                it.join()
                val result = it.getCompleted()
                val code = result.halReader.responseCode
                "$it, Response code: $code"
                var errorString = handleResponse(result)
                // Only 200 to 204 count as success, so 201 passes and 404 marks an error.
                if (code < 200 || code > 204) {
                    // Error
                    showPostUpdatesDoNotDismiss = true
                    // taskId % 100 recovers the row, for example 302 becomes row 2, so the error
                    // shows on the row that produced it.
                    targetList[result.taskId % 100].error = errorString
                    mFragment.findViewById<RecyclerView>(R.id.lv_options)?.adapter?.notifyDataSetChanged()
                }
                // A toast with handleResponse's text is shown for every result, successful or not.
                requireActivity().runOnUiThread {
                    Toast.makeText(requireContext(), errorString, Toast.LENGTH_SHORT).show()
                }
            }

            activity?.let {
                // Program data is refetched after all tasks, even when some failed, so the details
                // reflect the server's state.
                EPGService.runFetchProgramData(
                    it,
                    program.resourceHref
                )

                // Dismissal also needs the fragment to still be attached, since it sits inside
                // activity?.let.
                if (showPostUpdatesDoNotDismiss.not())
                    requireActivity().runOnUiThread { dismiss() }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val TAG = RecordingScheduleOptionsFragment::class.java.simpleName

        /**
         * Media is set only for ProgramMedia; any other Media leaves the new fragment without one.
         */
        fun newInstance(media: Media): RecordingScheduleOptionsFragment {
            return RecordingScheduleOptionsFragment().also {
                if (media is ProgramMedia) it.setMedia(media)
            }
        }
    }
}
