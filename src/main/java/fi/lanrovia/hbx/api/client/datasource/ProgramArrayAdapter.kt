/*
 * Lays out a program guide as a list of hour groups, where each row holds one nested RecyclerView
 * per channel listing that channel's programs in the group's time window. setChannelAndDate or
 * setNewDate choose the channels and day, clear cached ids and ask EPGService to fetch that day
 * and the next. While an observer is registered, a coroutine listens for program set changes on
 * the channels, debounces them and notifies a full data change. Program clicks reach the activity
 * when it implements ProgramClickListener, and a ProgramDataListener hears when a row's program
 * count changes by more than two.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.wrapContent
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia

import kotlin.NotImplementedError
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Its own items are the hour groups; it is also the click listener of every nested
 * ProgramMediaRVAdapter it creates.
 */
class ProgramArrayAdapter(private val mActivity: Activity) :
    RecyclerView.Adapter<ProgramArrayAdapter.ProgramRowViewHolder>(),
    RRRecyclerViewAdapter.OnItemClickListener, KoinComponent {

    companion object {
        val TAG: String? = ProgramArrayAdapter::class.simpleName

        /**
         * Lives in the companion, so it counts attaches minus detaches over all instances.
         */
        var numAdaptersAttached = 0

        /**
         * Hours added to midnight of the chosen day to get the first hour group's start.
         */
        const val EPG_TIME_DISPLACEMENT = 4

        /**
         * Shared by every ProgramRowViewHolder to print the hour label; each new adapter assigns
         * it in init, so it is set before any holder binds.
         */
        lateinit var mDateFormatTime: DateTimeFormatter // See init{}
    }

    private var programDataListener: ProgramDataListener? = null
    var channelList: List<ChannelMedia> = arrayListOf()
        private set
    private val itemIdCache: MutableMap<Int, Long> = mutableMapOf()

    /**
     * Midnight of the chosen day once one is set through withTimeAtStartOfDay; the epoch until
     * then.
     */
    private var visibleDateStart: DateTime = DateTime(0)

    /**
     * Hours per row; getItemCount divides 24 by it, so it must not be zero.
     */
    private val groupHoursCount = mActivity.resources.getInteger(R.integer.epg_group_hours_count)

    private val mediaLayoutSelector = MediaLayoutSelector(R.layout.program)

    /**
     * Runs the program set change collectors; unregisterAdapterDataObserver cancels it as a whole.
     */
    private val coroutineScope: CoroutineScope =
            CoroutineScope(Dispatchers.Main)

    /**
     * Property initializers and init blocks run top to bottom, so this runs after
     * mediaLayoutSelector and before layoutInflater.
     */
    init {
        mDateFormatTime = DateFormatHelper.getTimeFormat(mActivity)
        setHasStableIds(true)
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(mActivity)
    /**
     * Null when the activity does not implement ProgramClickListener; program clicks then do
     * nothing.
     */
    private var programClickListener: ProgramClickListener? = mActivity as? ProgramClickListener
    private val recycledViewPool: RecyclerView.RecycledViewPool

    /**
     * Looks up a RecycledViewPool in the Koin scope keyed by the activity's class name and the
     * EPG_PROGRAM qualifier, creating the scope if needed; every nested channel list shares this
     * pool. If the lookup throws IllegalStateException, it is logged and a new pool used instead.
     */
    init {
        val classname = mActivity::class.java.simpleName
        val mainActivityScope: Scope = getKoin().getOrCreateScope(classname, named("EPG_PROGRAM"))
        recycledViewPool = try {
            mainActivityScope.get<RecyclerView.RecycledViewPool>()
        } catch(ex: IllegalStateException) {
            Log.w(TAG, ex.localizedMessage, ex)
            RecyclerView.RecycledViewPool()
        }
    }

    override fun getItemId(position: Int): Long {
        // The stable id joins the hour group's position (high bits) with its total program count
        // (low bits), so each group has its own id, and the id changes with the group's programs.
        // The cache is cleared on a date or channel change, or when a program set update arrives.
        return itemIdCache[position] ?: run {
            // Worked example: with 3-hour groups, position 2 runs from 4 + 2 × 3 = 10:00 to 13:00.
            // If all channels have 15 programs there, the id is (2 shl 32) or 15 = 8589934607.
            val hourGroupStartTs = getDisplayStartTime().plusHours(position * groupHoursCount)
            val hourGroupEndTs = DateTime(hourGroupStartTs).plusHours(groupHoursCount)
            var programCount = 0L

            // runBlocking holds the calling thread until every channel's programs in the window
            // are counted.
            runBlocking {
                // Count the programs of all channels within this hour group
                channelList.forEach { channel ->
                    programCount += channel.getProgramsBetween(hourGroupStartTs, hourGroupEndTs).size
                }
            }
            (position.toLong() shl 32) or programCount
        }
    }

    override fun onBindViewHolder(holder: ProgramRowViewHolder, position: Int) {
        val rowGroup = holder.itemView as ViewGroup
        val programRowInner: LinearLayout = holder.programRow
        var programCount = 0
        val hourGroupStartTs = getDisplayStartTime().plusHours(position * groupHoursCount)
        val hourGroupEndTs = DateTime(hourGroupStartTs).plusHours(groupHoursCount)
        // Makes the nested lists match the channel count one to one; a recycled holder may still
        // carry children from an earlier, different channel list.
        if (programRowInner.childCount < channelList.size) {
            // Inflate the channel rows inside the hour group container
            for (i in programRowInner.childCount until channelList.size) {
                // Each new list has no item animator, shares the pool, starts with an empty
                // ProgramMediaRVAdapter and routes clicks to this adapter.
                val rv = RecyclerView(mActivity)
                rv.itemAnimator = null
                rv.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f)
                rv.layoutManager = LinearLayoutManager(mActivity)
                rv.setRecycledViewPool(recycledViewPool)
                val adapter = ProgramMediaRVAdapter(mActivity, emptyList())
                adapter.initAdapter(mediaLayoutSelector, null)
                adapter.setOnClickListener(this)
                rv.adapter = adapter

                programRowInner.addView(rv)
            }
        }
        else if (programRowInner.childCount > channelList.size) {
            // Remove unused channel rows inside the hour group container
            for (i in channelList.size until programRowInner.childCount) {
                // Removes childCount minus channelList.size views, always at index 0; with 5
                // children and 3 channels it removes two, and the three left are refilled below.
                programRowInner.removeViewAt(0)
            }
        }

        // Child i shows channelList[i]; each child's adapter gets the programs and a full change
        // notice, and counts are summed for the row.
        runBlocking {
            // Fill each channel row with the programs of this hour group
            channelList.forEachIndexed { index, channel ->
                val programs = channel.getProgramsBetween(hourGroupStartTs, hourGroupEndTs)
                val rv = programRowInner.getChildAt(index) as RecyclerView
                (rv.adapter as ProgramMediaRVAdapter).let { it.set(programs); it.notifyDataSetChanged() }
                programCount += programs.size
            }
        }

        val programCountValue = programCount

        // holder.programCount is this holder's count from its previous bind, 0 when new, so the
        // listener fires only on a change of 3 or more, e.g. 0 to 4 but not 4 to 6. It receives
        // the hour of visibleDateStart, not of this row.
        if (programDataListener != null && abs(programCountValue - holder.programCount) > 2) {
            programDataListener?.onProgramsLoaded(visibleDateStart.hourOfDay)
        }

        holder.visibleHourStart =
                getDisplayStartTime().plusHours(position * groupHoursCount)
        val str = "Program holder hour: " + holder.visibleHourStart +
                    ", programs: " + programCountValue

        // visibleHourStart must be set first, since bindContent prints it.
        holder.bindContent(programCountValue)
    }

    /**
     * Returns a new DateTime; with the day shifted to 4 AM, the last groups run until 4 AM of the
     * next day, which is why the next day is fetched too.
     */
    fun getDisplayStartTime(): DateTime {
        val startTime = DateTime(visibleDateStart)
        return startTime.plusHours(EPG_TIME_DISPLACEMENT) // Our day starts at 4 AM
    }

    override fun getItemCount(): Int {
        // Integer division: with 5-hour groups this gives 4 rows, covering 20 hours.
        return 24 / groupHoursCount
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        ++numAdaptersAttached
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        throw NotImplementedError()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramRowViewHolder {
        val view: View =
                layoutInflater.inflate(R.layout.tabloid_epg_row, parent, false)
        return ProgramRowViewHolder(view)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        --numAdaptersAttached
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // Nested adapters must report only ProgramMedia; any other Media makes this cast throw
        // ClassCastException.
        val programMedia = media as ProgramMedia
        val channelId = programMedia.channelId
        programClickListener?.onProgramClick(v, programMedia, channelId)
    }


    interface ProgramClickListener {
        fun onProgramClick(v: View, program: ProgramMedia, channelId: String)
    }

    interface ProgramDataListener {
        fun onProgramsLoaded(changedPosition: Int)
    }

    // Emits a channel whenever its program set changes, for the channels given at call time
    private fun flowFrom(channels: List<ChannelMedia>): Flow<ChannelMedia> = callbackFlow {
        // One listener is shared by all given channels and forwards the channel that changed;
        // trySend does not suspend the caller.
        val listener = object : ChannelMedia.ProgramSetChangedListener {
            override fun onProgramsUpdated(channelMedia: ChannelMedia) {
                if (isActive) {
                    trySend(channelMedia)
                }
            }
        }

        channels.forEach {
            it.registerProgramSetChangedListener(listener)
        }

        // Runs when collection is cancelled, removing the listeners registered above.
        awaitClose {
            channels.forEach {
                it.unregisterProgramSetChangedListener(listener)
            }
        }
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)

        // Each registered observer starts one collector, listening on the channels in channelList
        // at this moment.
        coroutineScope.launch {
            val flow = flowFrom(channelList)
            // filter drops channels no longer in channelList after setChannelAndDate;
            // debounce(500) waits for 500 ms without updates, so changes on three channels 100 ms
            // apart give one refresh 500 ms after the last; conflate keeps only the latest while a
            // refresh runs.
            val debouncing = flow
                    .filter { channelList.contains(it) }
                    .debounce(500)
                    .conflate()

            // Clears cached ids before the notice so getItemId recomputes them from the new
            // counts.
            debouncing.collect {
                val startTS = System.currentTimeMillis()
                withContext(Dispatchers.Main) {
                    itemIdCache.clear()
                    notifyDataSetChanged()
                }
                val endTS = System.currentTimeMillis()
            }
        }
    }

    /**
     * Replaces channels, normalizes the date to midnight, clears cached ids and starts fetches for
     * that day and the next.
     */
    fun setChannelAndDate(channelList: List<ChannelMedia>, aNewCalendarDate: DateTime) {
        this.channelList = channelList
        this.visibleDateStart = aNewCalendarDate.withTimeAtStartOfDay()
        itemIdCache.clear()

        EPGService.runFetchByChannelListAndTime(mActivity, this.channelList, visibleDateStart)
        val tomorrow: DateTime = visibleDateStart.plusDays(1)
        EPGService.runFetchByChannelListAndTime(mActivity, this.channelList, tomorrow)
    }

    fun setNewDate(aNewCalendarDate: DateTime) {
        val requestedDate = aNewCalendarDate.withTimeAtStartOfDay()
        // Times on the same day, such as 08:00 and 21:30, normalize to the same midnight, so they
        // cause no refetch or cache clear.
        if (visibleDateStart.compareTo(requestedDate) != 0) {
            visibleDateStart = requestedDate
            itemIdCache.clear()

            EPGService.runFetchByChannelListAndTime(mActivity, channelList, visibleDateStart)
            val tomorrow = visibleDateStart.plusDays(1)
            EPGService.runFetchByChannelListAndTime(mActivity, channelList, tomorrow)
        }
    }

    fun setOnProgramDataListener(aListener: ProgramDataListener) {
        programDataListener = aListener
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        // Stops every collector launched in registerAdapterDataObserver, which closes its flow and
        // unregisters its listeners.
        coroutineScope.cancel("Adapter was unregistered")
    }

    /**
     * Holds the hour label, the outer layout whose height collapses for empty groups, and
     * programRow, the container of the per-channel lists.
     */
    class ProgramRowViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val epgRowLayout: ConstraintLayout = v.findViewById(R.id.llEpgRow)
        private val hourGroupText: TextView = v.findViewById(R.id.tvHourGroupText)
        val programRow: LinearLayout = v.findViewById(R.id.tabloidEpgProgramRow)

        var programCount = 0
        lateinit var visibleHourStart: DateTime

        /**
         * Stores the count for the next bind's comparison, prints the row start, and sets the
         * outer height to wrapContent when the group has programs or 0 when it has none, hiding
         * empty groups.
         */
        fun bindContent(programCount: Int) {
            this.programCount = programCount
            hourGroupText.text = mDateFormatTime.print(visibleHourStart)
            val epgRowLayoutParams: ViewGroup.LayoutParams = epgRowLayout.layoutParams
            epgRowLayoutParams.height =
                    if (programCount > 0) wrapContent else 0
        }
    }

}
