/*
 * Shows recording options as rows with a location checkbox and a radio group. Ticking the checkbox
 * shows the group and sets the option's selection, while unticking it hides the group and clears
 * the selection. onCreateViewHolder registers the adapter as click listener on each row.
 * onBindViewHolder binds the option at that position and, when the list holds exactly one option,
 * switches the row to radio-only mode and pre-checks the radio that matches the current selection.
 * All selection changes are written to the option objects in the shared list.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.RecordingOptionListItemBinding
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption
import fi.lanrovia.view.ServerCheckBox
import fi.lanrovia.view.ServerRadioButton

class RecordingScheduleOptionsAdapter(context: Context, private val items: List<RecordingTargetOption>)
    : RecyclerView.Adapter<RecordingScheduleOptionsAdapter.ViewHolder>(), View.OnClickListener {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) : Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = DataBindingUtil.findBinding<RecordingOptionListItemBinding>(holder.itemView)
        binding?.let {
            it.recordingTargetOption = items[position]
        }
        // The single-option layout applies only when there is one item; with two or more options
        // the radios are left as the layout defines them.
        if (items.size == 1 && binding != null) {
            binding.showOnlyRadioOptions = true
            when (binding.recordingTargetOption?.selection) {
                // REMOVE_RECORDING and DO_NOT_RECORD both map to the do-not-record radio, so a
                // pending removal shows as not recording.
                RecordingTargetOption.Selection.REMOVE_RECORDING, RecordingTargetOption.Selection.DO_NOT_RECORD
                -> {
                    binding.root.findViewById<ServerRadioButton>(R.id.rb_do_not_record).isChecked = true
                }
                RecordingTargetOption.Selection.RECORD -> {
                    binding.root.findViewById<ServerRadioButton>(R.id.rb_this_episode).isChecked = true
                }
                RecordingTargetOption.Selection.SUBSCRIBE -> {
                    binding.root.findViewById<ServerRadioButton>(R.id.rb_all_episodes).isChecked = true
                }
                else -> return
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RecordingOptionListItemBinding.inflate(inflater, parent, false)
        //noinspection ConstantConditions
        binding.root.findViewById<RadioGroup>(R.id.rg_recording_options).setOnClickListener(this)
        binding.root.findViewById<ServerCheckBox>(R.id.cb_recording_location).setOnClickListener(this)

        return ViewHolder(binding.root)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {}

    override fun onClick(v: View) {
        if (v.id == com.umee.tv.R.id.cb_recording_location) {
            // findBinding walks up from the checkbox to the row root to reach the row's binding
            // and its option.
            DataBindingUtil.findBinding<RecordingOptionListItemBinding>(v)?.let {
                binding ->
                //noinspection ConstantConditions
                val group = binding.root.findViewById<RadioGroup>(R.id.rg_recording_options)

                group?.let {group ->
                    val visible = if(v.findViewById<ServerCheckBox>(R.id.cb_recording_location).isChecked) {
                        // A favorite option becomes RECORD and any other option becomes SUBSCRIBE.
                        // For example, ticking a non-favorite row sets SUBSCRIBE and makes the
                        // radio group visible.
                        binding.recordingTargetOption?.selection =
                            if (binding.recordingTargetOption?.isFavoriteRecording == true) {
                                RecordingTargetOption.Selection.RECORD
                            } else {
                                RecordingTargetOption.Selection.SUBSCRIBE
                            }
                        View.VISIBLE
                    } else {
                        binding.recordingTargetOption?.selection = RecordingTargetOption.Selection.DO_NOT_RECORD
                        // GONE removes the radio group from the layout entirely, not just hides
                        // it, so the row collapses while nothing is recorded.
                        View.GONE
                    }
                    group.visibility = visible
                }
                binding.root.invalidate()
            }
        }
    }
}
