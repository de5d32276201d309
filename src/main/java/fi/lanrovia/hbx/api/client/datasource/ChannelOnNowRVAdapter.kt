/*
 * Feeds a RecyclerView of channel rows whose data comes from ChannelMediaHolder: the list is read
 * when the adapter is attached and again on each channel-set change, and it stays empty before the
 * first attach. Holders that are in the window are kept in holders, and each one registers this
 * adapter as the program-set listener of its channel. A program update becomes notifyItemChanged,
 * which rebinds the row and ends in refreshHolder. A main-thread runnable also calls refreshHolder
 * for every tracked holder every REFRESH_INTERVAL_MS. refreshHolder asks EPGService for programs
 * when a row has no current program, and the answer comes back through the same listener.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.ChannelItemWithProgramBinding
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import org.joda.time.format.DateTimeFormatter
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Lists the channels that can be played on this device (of the checked channel category), each
 * with its logo, name, the progress of the current program and a list of up to programCount
 * programs starting from the current one. Taps on an item, on its watch button or on one of its
 * programs all go to the OnItemClickListener: items and watch buttons with the channel, program
 * rows with the program.
 */
class ChannelOnNowRVAdapter(
    private val mActivity: FragmentActivity,
    @LayoutRes private val itemLayoutResId: Int,
    private val mImageFetcher: ImageFetcher,
    private val programCount: Int
) : RecyclerView.Adapter<ChannelOnNowRVAdapter.ChannelViewHolder>(),
    ChannelMediaHolder.ChannelSetChangedListener,
    ChannelMedia.ProgramSetChangedListener,
    View.OnClickListener,
    KoinComponent {

    companion object {
        // While attached, the attached items are refreshed this often, so the progress bars move
        // and the program lists follow the current program.
        private const val REFRESH_INTERVAL_MS = 5000L
    }

    /**
     * Resolved through Koin on first use, which is the first attach.
     */
    private val channelMediaHolder: ChannelMediaHolder by inject()
    private val inflater: LayoutInflater = LayoutInflater.from(mActivity)
    /**
     * Built once and handed to every row binding.
     */
    private val timeFormatter: DateTimeFormatter = DateFormatHelper.getTimeFormat(mActivity)
    /**
     * A main-looper handler, so the refresh runs on the thread where the adapter and its views are
     * used.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holders between attach and detach or recycle; only these are refreshed by the timer and
     * registered as program listeners.
     */
    private val holders: MutableSet<ChannelViewHolder> = mutableSetOf()
    private var clickListener: RRRecyclerViewAdapter.OnItemClickListener? = null
    private var channelMediaList: List<ChannelMedia> = emptyList()

    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            for (holder in holders) {
                refreshHolder(holder)
            }
            // Re-posts itself, so the loop runs until onDetachedFromRecyclerView removes it.
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    class ChannelViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val binding: ChannelItemWithProgramBinding = ChannelItemWithProgramBinding.bind(v)
        /**
         * The channel this row shows; it is kept so that a rebind to another channel can
         * unregister the old listener and so that onClick can report it.
         */
        var channelMedia: ChannelMedia? = null
        // The programs the program list currently shows
        var shownPrograms: List<HalResource>? = null
    }

    fun setOnClickListener(onClickListener: RRRecyclerViewAdapter.OnItemClickListener?) {
        clickListener = onClickListener
    }

    override fun getItemCount(): Int {
        return channelMediaList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val v = inflater.inflate(itemLayoutResId, parent, false)
        val holder = ChannelViewHolder(v)
        holder.binding.setContext(mActivity)
        holder.binding.setDatetimePrinter(timeFormatter)
        holder.binding.programList.layoutManager = LinearLayoutManager(mActivity)
        // Set to 100 because refreshHolder writes currentProgram.progressPercent straight into
        // progress.
        holder.binding.programProgressBar.max = 100
        // Both clickable views carry the holder, so onClick finds the channel from either.
        v.tag = holder
        v.setOnClickListener(this)
        holder.binding.buttonWatch.tag = holder
        holder.binding.buttonWatch.setOnClickListener(this)
        return holder
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channelMediaList[position]
        // A rebind to the same channel, such as one after notifyItemChanged, skips the listener
        // swap and the logo load and only refreshes.
        if (holder.channelMedia != channel) {
            holder.channelMedia?.unregisterProgramSetChangedListener(this)
            holder.channelMedia = channel
            // Forces refreshHolder to rebuild the program list and, if the channel has no current
            // program, to ask the EPG service.
            holder.shownPrograms = null
            // A holder that is not yet attached registers later in onViewAttachedToWindow, so the
            // holder registers for this channel once, either here or on attach.
            if (holders.contains(holder)) {
                channel.registerProgramSetChangedListener(this)
            }
            holder.binding.setChannel(channel)
            holder.binding.channelName.text = channel.title

            val logoUri: String? = channel.channelLogoLargeUri
            if (logoUri != null) {
                mImageFetcher.loadImage(logoUri, holder.binding.logo, false)
            } else {
                // Clears a logo left from the channel this recycled view showed before.
                holder.binding.logo.setImageResource(android.R.color.transparent)
            }
        }
        holder.binding.setIndex(position)
        refreshHolder(holder)
    }

    /**
     * Shows the channel's current program progress and, when they changed, its current and
     * following programs. The ongoing programs are requested from the EPG service when a channel is
     * first shown without a current program, or when its current program has ended without a
     * known successor; the update arrives through onProgramsUpdated.
     */
    private fun refreshHolder(holder: ChannelViewHolder) {
        val channel = holder.channelMedia ?: return
        val currentProgram = channel.currentProgram
        // Example: the row showed a program that has now ended, so currentProgram is null while
        // the binding still holds the old one, and one fetch is made; setCurrentProgram(null)
        // below then lets later ticks skip the fetch while a program list has been shown.
        if (currentProgram == null && (holder.shownPrograms == null || holder.binding.currentProgram != null)) {
            EPGService.runFetchOngoingPrograms(mActivity, listOf(channel), limit = programCount)
        }
        holder.binding.setCurrentProgram(currentProgram)
        // 0 when there is no current program, so the bar of an ended program does not stay filled.
        holder.binding.programProgressBar.progress = currentProgram?.progressPercent ?: 0

        val programs = channel.getCurrentPrograms(programCount)
        // Compared by equals, so an equal list keeps the existing adapter; only a changed list
        // builds a new ProgramMediaRVAdapter.
        if (programs != holder.shownPrograms) {
            holder.shownPrograms = programs
            // Program rows report their own clicks, with the program, to the same listener.
            val programAdapter = ProgramMediaRVAdapter(mActivity, programs)
            programAdapter.initAdapter(MediaLayoutSelector(R.layout.program_media_simple_list_item), null)
            programAdapter.setOnClickListener(clickListener)
            holder.binding.programList.adapter = programAdapter
        }
    }

    override fun onClick(v: View) {
        // Both views that use this listener carry the holder as their tag, set in
        // onCreateViewHolder.
        val holder = v.tag as ChannelViewHolder
        // A row that has not been bound yet has no channel and ignores the tap.
        val channel = holder.channelMedia ?: return
        clickListener?.onMediaItemClick(v, channel, holder.bindingAdapterPosition)
    }

    /**
     * Reloads the list, which may have changed since construction, and follows channel-set changes
     * until detached.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        channelMediaList = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        // The whole list may differ from the one read before, so every row is rebound.
        notifyDataSetChanged()
        channelMediaHolder.registerChannelSetChangedListener(this)
        // Removing the callback first keeps a second attach from starting a second refresh loop.
        handler.removeCallbacks(refreshRunnable)
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Attached items listen to their channel's program changes until detached or recycled.
     */
    override fun onViewAttachedToWindow(holder: ChannelViewHolder) {
        super.onViewAttachedToWindow(holder)
        holders.add(holder)
        holder.channelMedia?.registerProgramSetChangedListener(this)
        // Refreshes at once, so a row returning to the screen does not wait for the next tick.
        refreshHolder(holder)
    }

    override fun onViewDetachedFromWindow(holder: ChannelViewHolder) {
        removeHolder(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: ChannelViewHolder) {
        // Both detach and recycle end tracking, whichever of them the RecyclerView reports.
        removeHolder(holder)
        super.onViewRecycled(holder)
    }

    private fun removeHolder(holder: ChannelViewHolder) {
        holders.remove(holder)
        holder.channelMedia?.unregisterProgramSetChangedListener(this)
    }

    /**
     * The checked channel category or the channel set changed.
     */
    override fun onChannelsUpdated() {
        channelMediaList = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        // Rebinds every row; a row whose channel changed swaps its program listener in
        // onBindViewHolder.
        notifyDataSetChanged()
    }

    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        // A channel that is no longer in the list, such as one filtered out, is ignored.
        val position = channelMediaList.indexOf(channelMedia)
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }
}
