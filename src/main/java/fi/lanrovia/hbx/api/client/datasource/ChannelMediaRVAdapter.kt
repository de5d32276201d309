/*
 * Feeds a RecyclerView with the holder's list of channels playable on the device, binding each
 * channel's logo and its current and next program into a data-bound row. View holders attached to
 * the window are kept in a concurrent set. A Timer posts a refresh runnable to the main handler
 * every 5 seconds, so progress bars and program fields stay current; the timer stops when the
 * adapter leaves the RecyclerView or when no holder is attached. Channel-set changes and
 * per-channel program changes arrive through listener callbacks, which reload the list or notify
 * the affected row. When highlighting is enabled, a click moves the selected row before the click
 * is passed to an outside listener.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.collect.Sets
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBinding
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Timer
import java.util.TimerTask

/**
 * The item layout must be one that ChannelItemTopPosterBinding can bind, because every created
 * view is passed to that binding.
 */
class ChannelMediaRVAdapter(
    val mContext: Context,
    private val itemLayoutResId: Int,
    var mImageFetcher: ImageFetcher?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ChannelMediaHolder.ChannelSetChangedListener,
    ChannelMediaHolder.ProgramSetChangedListener,
    View.OnClickListener,
    ChannelMedia.ProgramSetChangedListener,
    KoinComponent {

    companion object {
        private val TAG: String = ChannelMediaRVAdapter::class.java.simpleName
    }

    /**
     * Null means no timer is running; startSecTimer checks this so that repeated attach calls
     * never create a second timer.
     */
    private var secTimer: Timer? = null
    private var clickListener: View.OnClickListener? = null
    /**
     * Matched by equality against list items, and drawn as selected only while highlightSelection
     * is true.
     */
    private var selectedChannel: ChannelMedia? = null
    private var highlightSelection = false
    /**
     * Holds only holders currently attached to the window: onViewAttachedToWindow adds them and
     * removeHolder takes them out.
     */
    private val holders: MutableSet<ChannelViewHolder> = Sets.newConcurrentHashSet()
    /**
     * The no-argument Handler uses the looper of the thread that builds the adapter, so refreshes
     * posted from the Timer thread run on that thread.
     */
    private val handler: Handler = Handler()
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Can be null; it is handed to every row binding as its datetime printer.
     */
    private val timeFormatter: DateTimeFormatter? = DateFormatHelper.getTimeFormat(mContext)

    /**
     * Koin resolves this lazily, but the initializer below reads it during construction, so the
     * holder must be resolvable when the adapter is created.
     */
    val channelMediaHolder: ChannelMediaHolder by inject()
    /**
     * A snapshot, replaced in onAttachedToRecyclerView and onChannelsUpdated and then announced
     * with notifyDataSetChanged.
     */
    private var channelMediaList: List<ChannelMedia> =
        channelMediaHolder.filteredChannelMediaListPlayableOnDevice

    // Refreshes every attached holder; the timer stops once none are attached.
    private val updateRunnable: Runnable = Runnable {
            for (holder in holders) {
                refreshHolder(holder)
            }
            if (holders.size == 0) {
                stopSecTimer()
            }
        }

    /**
     * channelMedia records which channel is bound, so onBindViewHolder can skip a full rebind when
     * the same channel comes back.
     */
    class ChannelViewHolder(v: View, context: Context?) : RecyclerView.ViewHolder(v) {
        var binding: ChannelItemTopPosterBinding =
            ChannelItemTopPosterBinding.bind(v)
        var channelMedia: ChannelMedia? = null
        val ivLogo: ImageView?
        val pbProgress: ProgressBar?
        val llStartStopContainer: View?
        val tvProgramNext: TextView?
        var pushGestureListener: PushGestureListener? = null

        init {
            binding.context = context
            val tvChannelDescription: TextView? = v.findViewById(R.id.channel_description)
            // These views are looked up by id and stay null when the layout lacks them, so every
            // use checks for null first.
            ivLogo = v.findViewById(com.umee.tv.R.id.logo)
            val tvProgramStopTime: TextView? = v.findViewById(R.id.program_stop)
            pbProgress = v.findViewById(com.umee.tv.R.id.program_progress_bar)
            llStartStopContainer = v.findViewById(R.id.ll_start_stop_container)
            tvProgramNext = v.findViewById(R.id.channel_program_next)
        }
    }

    init {
        // Ids come from getItemId, which derives them from each channel's resource link.
        setHasStableIds(true)
    }

    /**
     * Pushes the current and next program into the binding only when they differ from what it
     * already shows. The progress bar's max is the program length and its progress is the time
     * elapsed. For example, a program from 20:00 to 21:00 at 20:15 gives a max of 3,600,000 and a
     * progress of 900,000, so the bar is a quarter full.
     */
    private fun refreshHolder(holder: ChannelViewHolder) {
        val channelMedia: ChannelMedia? = holder.channelMedia
        if (channelMedia != null) {
            val cp: ProgramMedia? = channelMedia.currentProgram
            val mediaBinding: ProgramMedia? = holder.binding.getCurrentProgram()
            if (cp == null) {
                // With no current program, a fetch for this channel is requested and the
                // start/stop times are hidden; the code below shows them again once a program is
                // set.
                EPGService.runFetchProgramsNowByChannelListData(mContext, listOf(channelMedia))
                if (holder.llStartStopContainer != null) holder.llStartStopContainer.setVisibility(View.INVISIBLE)
            }
            if (cp != mediaBinding) {
                holder.binding.setCurrentProgram(cp)
                if (cp != null && holder.llStartStopContainer != null) {
                    holder.llStartStopContainer.setVisibility(View.VISIBLE)
                }
            }
            val tvProgramNext: TextView? = holder.tvProgramNext
            if (tvProgramNext != null) {
                val np: ProgramMedia? = channelMedia.nextProgram
                val nextBinding: ProgramMedia? = holder.binding.getNextProgram()
                // The next program is fetched from just after the current one ends. A current
                // program stopping at 21:00 asks for programs at 21:01.
                if (np == null && cp != null && cp.mStopTime != null) {
                    EPGService.runFetchProgramsNowByChannelListData(
                        mContext,
                        listOf(channelMedia),
                        cp.mStopTime.plusMinutes(1)
                    )
                }
                if (np != nextBinding) {
                    holder.binding.setNextProgram(np)
                }
            }
            val currentProgram: ProgramMedia? =
                holder.channelMedia?.currentProgram
            val now: DateTime = DateTime.now()
            if (holder.pbProgress != null) {
                if (currentProgram == null) {
                    holder.pbProgress.setProgress(0)
                } else {
                    // Elapsed time is converted to Int milliseconds, which holds spans up to about
                    // 24.8 days.
                    val msProgramSoFar: Long = now.minus(currentProgram.mStartTime.getMillis()).getMillis()
                    val intProgramSoFar: Int = msProgramSoFar.toInt()
                    val progressLength: Int =
                        (currentProgram.mStopTime.getMillis() -
                                currentProgram.mStartTime.getMillis()).toInt()
                    holder.pbProgress.setMax(progressLength)
                    holder.pbProgress.setProgress(intProgramSoFar)
                }
            }
        }
    }

    /**
     * Subscribes to this channel's program changes, refreshes the row at once, and makes sure the
     * periodic timer is running.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val cvh: ChannelViewHolder = holder as ChannelViewHolder
        holders.add(cvh)
        val channelMedia: ChannelMedia? = cvh.channelMedia
        if (channelMedia != null) {
            channelMedia.registerProgramSetChangedListener(this)
        }
        refreshHolder(cvh)
        cvh.channelMedia?.name
        startSecTimer()
    }

    /**
     * Shared by detach and recycle; removing a holder that is already gone leaves the set
     * unchanged.
     */
    private fun removeHolder(holder: RecyclerView.ViewHolder) {
        val cvh: ChannelViewHolder = holder as ChannelViewHolder
        holders.remove(cvh)
        val channelMedia: ChannelMedia? = cvh.channelMedia
        channelMedia?.unregisterProgramSetChangedListener(this)
    }

    override fun getItemCount(): Int {
        return channelMediaList.size
    }

    /**
     * The id is the hash of the resource link. Every channel without a link gets 0.
     */
    override fun getItemId(position: Int): Long {
        val mediaObject: ChannelMedia = channelMediaList.get(position)
        var ret: Long = 0
        val resourceLink: Link? = mediaObject.resourceLink
        if (resourceLink != null) {
            ret = resourceLink.hashCode().toLong()
        }
        return ret
    }

    /**
     * Reloads the list because it may have changed since construction, then subscribes to
     * channel-set changes until onDetachedFromRecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        channelMediaList =
            channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        notifyDataSetChanged()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cvh: ChannelViewHolder = holder as ChannelViewHolder
        val mediaObject: ChannelMedia = channelMediaList.get(position)

        // A row is selected only if highlighting is on, its channel equals selectedChannel, and
        // its adapter position is inside the list.
        holder.itemView.isSelected =
            highlightSelection && mediaObject == selectedChannel && channelMediaList.size > cvh.getAdapterPosition()

        if (cvh.channelMedia == mediaObject) {
            refreshHolder(cvh)
            return
        }
        // Listener registration moves to the new channel only for attached holders; others are
        // registered in onViewAttachedToWindow.
        if (holders.contains(cvh)) {
            cvh.channelMedia?.unregisterProgramSetChangedListener(this)
            mediaObject.registerProgramSetChangedListener(this)
        }
        cvh.channelMedia = mediaObject
        cvh.binding.channel = mediaObject
        cvh.binding.index = position
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture)) {
            if (cvh.pushGestureListener != null) {
                cvh.pushGestureListener!!.setMediaItem(mediaObject)
            }
        }
        if (cvh.ivLogo != null) {
            val logoUri: String? = mediaObject.channelLogoLargeUri
            if (logoUri != null) {
                if (mImageFetcher != null) mImageFetcher!!.loadImage(logoUri, cvh.ivLogo, false)
            } else {
                // Clears the logo so a reused row does not keep the previous channel's image.
                cvh.ivLogo.setImageResource(android.R.color.transparent)
            }
        }
    }

    override fun onChannelsUpdated() {
        channelMediaList =
            channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        notifyDataSetChanged()
    }

    /**
     * The holder is read from the view tag set in onCreateViewHolder. The old and new selected
     * rows are both notified so that each redraws its selected state. The outer listener is called
     * whether or not highlighting is enabled.
     */
    override fun onClick(v: View) {
        val cvh: ChannelViewHolder = v.tag as ChannelViewHolder
        val position: Int = cvh.getAdapterPosition()
        if (highlightSelection && position != RecyclerView.NO_POSITION && channelMediaList.size > position) {
            val cm: ChannelMedia? = channelMediaList.get(position)
            val previousSelectedChannel: ChannelMedia? = selectedChannel
            if (previousSelectedChannel != null) {
                val previousIndex: Int = channelMediaList.indexOf(previousSelectedChannel)
                notifyItemChanged(previousIndex)
            }
            selectedChannel = cm
            notifyItemChanged(position)
        }
        clickListener?.onClick(v)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = inflater.inflate(itemLayoutResId, parent, false)
        val llp: ViewGroup.LayoutParams = v.layoutParams
        // A positive dimension fixes the row width; zero or less makes the row fill its parent.
        val maxWidth: Int = mContext.resources.getDimensionPixelSize(R.dimen.channel_wide_default_width)
        llp.width = if (maxWidth > 0) maxWidth else ViewGroup.LayoutParams.MATCH_PARENT
        v.layoutParams = llp
        val holder: ChannelViewHolder = ChannelViewHolder(v, mContext)
        holder.binding.setDatetimePrinter(timeFormatter)
        v.tag = holder
        if (mContext.resources.getBoolean(R.bool.enable_push_gesture)) {
            holder.pushGestureListener = PushGestureListener(
                mContext,
                holder.itemView,
                null
            )
            holder.itemView.setOnLongClickListener(holder.pushGestureListener)
        }
        v.setOnClickListener(this)
        return holder
    }

    /**
     * Ends the channel-set subscription started in onAttachedToRecyclerView and stops periodic
     * refreshes.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        val channelHolder: ChannelMediaHolder = channelMediaHolder
        channelHolder.unregisterChannelSetChangedListener(this)
        stopSecTimer()
    }

    override fun onProgramsDeleted() {
        notifyDataSetChanged()
    }

    override fun onProgramsUpdated() {
        notifyDataSetChanged()
    }

    /**
     * Redraws only the row that shows this channel.
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        val position: Int = channelMediaList.indexOf(channelMedia)
        notifyItemChanged(position)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        removeHolder(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        removeHolder(holder)
        super.onViewRecycled(holder)
    }

    fun setEnableHighlightSelection(highlightSelection: Boolean) {
        this.highlightSelection = highlightSelection
    }

    fun setOnClickListener(onClickListener: View.OnClickListener?) {
        clickListener = onClickListener
    }

    /**
     * Redraws the previously selected row and then the new one. It returns the new row's index, or
     * -1 if the channel is not in the list.
     */
    fun setSelectedChannel(selectedChannel: ChannelMedia?): Int {
        notifyItemChanged(channelMediaList.indexOf(this.selectedChannel))
        this.selectedChannel = selectedChannel
        val newSelectedChannelIndex: Int = channelMediaList.indexOf(selectedChannel)
        notifyItemChanged(newSelectedChannelIndex)
        return newSelectedChannelIndex
    }

    /**
     * Posts one refresh at once and schedules the repeating task with zero delay, so two refreshes
     * run close together at start. The TimerTask runs on the Timer's own thread and only posts to
     * the handler.
     */
    fun startSecTimer() {
        if (secTimer == null) {
            handler.post(updateRunnable)
            val doAsyncTask: TimerTask = object : TimerTask() {
                override fun run() {
                    handler.post(updateRunnable)
                }
            }
            val timer: Timer = Timer()
            timer.schedule(doAsyncTask, 0, 5000)
            secTimer = timer
        }
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks from the queue. Clearing the field
     * lets startSecTimer build a new Timer, since a cancelled Timer cannot schedule again.
     */
    fun stopSecTimer() {
        if (secTimer != null) {
            secTimer!!.cancel()
            secTimer!!.purge()
            secTimer = null
        }
    }
}
