/*
 * Shows a list of recording target options as checkbox rows, and a tap on a row's checkbox
 * rewrites that option's selection. onCreateViewHolder inflates a data-bound row and registers the
 * adapter as the checkbox's click listener. onBindViewHolder attaches the option at that position
 * to the row's binding. onClick recovers the binding from the tapped checkbox and derives the new
 * selection from the checkbox state and the option's flags. The chosen selection is stored only on
 * the option objects in the shared list, so whoever holds that list reads the results.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.umee.tv.R

import fi.lanrovia.hbx.api.client.databinding.RecordingRemoveOptionListItemBinding
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption
import fi.lanrovia.view.ServerCheckBox

class RecordingRemoveOptionsAdapter(context: Context, private val items: List<RecordingTargetOption>)
    : RecyclerView.Adapter<RecordingRemoveOptionsAdapter.ViewHolder>(), View.OnClickListener {

    private val inflater : LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount() = items.size

    /**
     * Ids equal positions, so an id identifies a row only while the list keeps its order.
     */
    override fun getItemId(position: Int) : Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row root is the binding root, so findBinding returns the binding created in
        // onCreateViewHolder.
        DataBindingUtil.findBinding<RecordingRemoveOptionListItemBinding>(holder.itemView)?.recordingTargetOption = items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RecordingRemoveOptionListItemBinding.inflate(inflater, parent, false)
        //noinspection ConstantConditions
        binding.root.findViewById<ServerCheckBox>(fi.lanrovia.hbx.api.client.R.id.cb_recording_location).setOnClickListener(this)

        return ViewHolder(binding.root)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {}

    override fun onClick(v: View) {
        if (v.id == R.id.cb_recording_location) {
            // findBinding searches upward from the tapped checkbox to the row's layout root, so
            // the option bound to that row is found.
            val binding = DataBindingUtil.findBinding<RecordingRemoveOptionListItemBinding>(v)
            binding?.run {
                //noinspection ConstantConditions
                if (binding.recordingTargetOption != null) {
                    // The cases are checked in order: a checked box on a recorded option gives
                    // REMOVE_RECORDING. Otherwise a continuous option gives SUBSCRIBE, then a
                    // favorite gives RECORD, and anything else gives DO_NOT_RECORD. For example,
                    // unchecking a continuous option sets SUBSCRIBE.
                    binding.recordingTargetOption?.selection = binding.recordingTargetOption?.let { option ->
                        when {
                            v is CheckBox && v.isChecked
                                    && option.isRecorded
                            -> {
                                option.target
                                RecordingTargetOption.Selection.REMOVE_RECORDING
                            }

                            option.isContinuousRecording
                            -> {
                                option.target
                                RecordingTargetOption.Selection.SUBSCRIBE
                            }

                            option.isFavoriteRecording
                            -> {
                                option.target
                                RecordingTargetOption.Selection.RECORD
                            }

                            else -> {
                                option.target
                                RecordingTargetOption.Selection.DO_NOT_RECORD
                            }
                        }
                    } ?: RecordingTargetOption.Selection.DO_NOT_RECORD
                }
            }
        }
    }

    companion object {
        val TAG: String = RecordingRemoveOptionsAdapter::class.java.simpleName
    }
}
