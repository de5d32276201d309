/*
 * Shows a catch-up program guide: a horizontal strip of channels, a horizontal strip of past dates
 * and a vertical program list that the two strips filter. onCreate reads the date and mode from
 * the arguments, builds the date list and loads the channels for the mode; onCreateView then wires
 * the three lists, selects the first channel and fills the program list. The selected channel,
 * selected date and mode are shared state: a channel or date click changes one of them and calls
 * refreshPrograms, which shows the cached programs through onProgramsUpdated and then starts a
 * fetch. This fragment is registered as a program-set listener on the selected channel only; that
 * registration moves on each channel switch and is dropped in onDestroyView.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.collect.Lists
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.getChannelList
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.VerticalSpacer
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.DateTimeAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingButtonClickListener
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import org.joda.time.DateTime
import java.util.Date
import kotlin.math.min

class CatchupEpgFragment : DataAccessFragment(), View.OnClickListener,
        DateTimeAdapter.OnDateClickListener,
        RRRecyclerViewAdapter.OnItemClickListener, ChannelMedia.ProgramSetChangedListener, RecordingButtonClickListener {


    private var imageFetcher: ImageFetcher? = null // image loader for recording lists
    private var channelImageFetcher: ImageFetcher? = null // image loader for channel logos

    var mode: Int = 0 // 0 = today only, 1 = catchup days, 2 = retv days
    /**
     * Set in onCreate from the channel holder for the current mode, so it must be filled before
     * onCreateView reads it.
     */
    lateinit var channelList: List<ChannelMedia>
    private var dateAdapter: DateTimeAdapter? = null
    /**
     * The channel and date strips together, which the program list scrolls under; its height also
     * sets the top spacer of that list.
     */
    var channelDateSelectorGroup: View? = null
    /**
     * Set once the top spacer has been added, so the global layout listener adds it at most once.
     */
    private var spacerAdded: Boolean = false


    /**
     * The channel whose programs are shown and the only channel this fragment is registered with
     * as a listener.
     */
    var selectedChannel : ChannelMedia? = null
    /**
     * Any time within the chosen day works, since onProgramsUpdated uses only its start of day,
     * apart from the cap at the current time.
     */
    lateinit var selectedDate : DateTime

    lateinit var recyclerView: RecyclerView
    private var recordingsAdapter: RecordingsMediaExpandableRVAdapter? = null

    /**
     * Receives details, play and bucket requests from the program list; null leaves those clicks
     * doing nothing.
     */
    private var programCallbacks : ProgramCallbacksHandler.ProgramCallbacks? = null

    /**
     * Index 0 is today and each later entry is one day earlier.
     */
    var dates: List<DateTime> = emptyList()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments

        // Reset to the current time in onCreateView, so the program list starts on today whatever
        // date was passed.
        selectedDate = DateTime(bundle?.getLong("visible_date"))
        // Mode 1 is used when no mode was stored, as with the newInstance overload that takes no
        // mode.
        mode = bundle?.getInt("mode", 1) ?: 1

        // resources is already usable here because the fragment is attached before onCreate.
        dates = buildDates(getDayCount())

        channelList = channelMediaHolder.getChannelList(requireContext(), mode)

        // A fragment that the system made again from its arguments lacks what newInstance set: it
        // takes the callbacks from its screen and makes its own image fetchers.
        if (programCallbacks == null) programCallbacks = activity as? ProgramCallbacksHandler.ProgramCallbacks
        if (imageFetcher == null) imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(),
                resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width),
                resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height))
        if (channelImageFetcher == null) channelImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(),
                resources.getDimensionPixelSize(R.dimen.channel_image_width),
                resources.getDimensionPixelSize(R.dimen.channel_image_height)).apply { setUniform(true) }
    }


    /**
     * Returns NUMBER_OF_DAYS + 1 dates, because the range 0..NUMBER_OF_DAYS includes both ends;
     * for example, 7 gives today and the seven days before it, and 0 gives today only. Each date
     * keeps the current time of day.
     */
    fun buildDates(NUMBER_OF_DAYS: Int): List<DateTime> {

        val iterator = DateTime()


        return (0..NUMBER_OF_DAYS).map {
            DateTime(iterator.minusDays(it).millis)
        }.toList()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_catchup_channel_date, container, false)

        val channelRecyclerView: RecyclerView = rootView.findViewById(R.id.rv_media_channels)
        channelDateSelectorGroup = rootView.findViewById<View>(R.id.channel_date_selector_group)

        val channelLayoutManager: LinearLayoutManager = object : LinearLayoutManager(activity) {
            override fun isAutoMeasureEnabled(): Boolean {
                return true
            }
        }
        // The orientation comes from an integer resource, so the layout resources decide the
        // direction of the channel strip.
        channelLayoutManager.orientation = resources.getInteger(R.integer.layout_horizontal)


        channelRecyclerView.layoutManager = channelLayoutManager
        channelRecyclerView.setHasFixedSize(true)


        val dateRecyclerView: RecyclerView = rootView.findViewById(R.id.rv_catchup_dates)

        val dateLayoutManager: LinearLayoutManager = object : LinearLayoutManager(activity) {
            override fun isAutoMeasureEnabled(): Boolean {
                return true
            }
        }
        dateLayoutManager.orientation = resources.getInteger(R.integer.layout_horizontal)


        dateRecyclerView.layoutManager = dateLayoutManager
        dateRecyclerView.setHasFixedSize(true)

        recyclerView = rootView.findViewById(R.id.item_list_container)

        val recyclerViewLayoutManager: LinearLayoutManager = object : LinearLayoutManager(activity) {
            override fun isAutoMeasureEnabled(): Boolean {
                return true
            }
        }

        recyclerViewLayoutManager.orientation = resources.getInteger(R.integer.layout_vertical)


        recyclerView.layoutManager = recyclerViewLayoutManager
        recyclerView.setHasFixedSize(true)

        // Slide the channel/date selector along with the program list scroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (channelDateSelectorGroup != null) {

                    channelDateSelectorGroup!!.let {

                        if (dy > 0 && it.translationY > -it.height) {
                            it.translationY = min(it.height.toFloat(), it.translationY - dy)
                            it.requestLayout()
                        } else if (dy < 0 && it.translationY < 0) {
                            it.translationY = min(0f, it.translationY - dy)
                        }

                    }

                }

            }
        })

        // Channel adapter
        val channelAdapter: ChannelMediaRVAdapter = ChannelMediaRVAdapter(requireActivity()).apply {
            initAdapter(MediaLayoutSelector(R.layout.channel_item_logo_wide_static), channelImageFetcher)
            add(channelList)
            // Position 0 is marked to match the channel that the program adapter block below
            // selects first.
            setSelectedPosition(0)
            setOnClickListener(this@CatchupEpgFragment)
        }
        channelRecyclerView.adapter = channelAdapter


        // Overrides the date read from the arguments in onCreate.
        selectedDate = DateTime()

        // Date adapter
        dateAdapter = DateTimeAdapter(requireContext(), dates, R.layout.date_list_item).apply {
            setOnDateClickListener(this@CatchupEpgFragment)
        }

        // Set spacing
        val spacing: Int = resources.getDimensionPixelSize(R.dimen.list_item_margin)
        // The spacing decoration is added to the channel strip only.
        channelRecyclerView.addItemDecoration(SpaceDecoration(spacing))

        dateRecyclerView.adapter = dateAdapter!!

        // Recordings adapter
        val programAdapter = RecordingsMediaExpandableRVAdapter(requireContext())
        // Must be assigned before refreshPrograms runs inside the apply block below, because
        // onProgramsUpdated returns early while recordingsAdapter is null.
        recordingsAdapter = programAdapter
        programAdapter.apply {
            initAdapter(
                    MediaLayoutSelector()
                            .addClassView(RecordingProgramMedia::class.java, R.layout.recording_media_list_item)
                            .addClassView(ProgramMedia::class.java, R.layout.program_media_list_item)
                            .addClassView(MediaBucket::class.java, R.layout.recording_media_card_item), imageFetcher, channelImageFetcher
            )
            // With no channels, no channel is selected and the program list stays empty until a
            // channel click.
            if (channelList.isNotEmpty()) {
                channelList[0].let { channelMedia ->
                    selectedChannel?.unregisterProgramSetChangedListener(this@CatchupEpgFragment)
                    channelMedia.registerProgramSetChangedListener(this@CatchupEpgFragment)
                    selectedChannel = channelMedia
                    refreshPrograms()
                }
            }

            setHasStableIds(false)
            setOnClickListener(this@CatchupEpgFragment)
            setRecordingButtonClickedListener(this@CatchupEpgFragment)

        }
        recyclerView.adapter = programAdapter


        // Runs on every layout pass; the first time, it adds a spacer as tall as the strips so the
        // first program is not hidden under them.
        recyclerView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!spacerAdded) {
                    recyclerView.addItemDecoration(VerticalSpacer(channelDateSelectorGroup!!.height))
                    spacerAdded = true
                }
            }
        })

        return rootView
    }


    /**
     * Plain view clicks do nothing; channel and program clicks arrive through the adapter listener
     * methods below.
     */
    override fun onClick(v: View?) {
    }

    /**
     * Does nothing while detached, because there is no context then. Otherwise it first rebuilds
     * the list from the programs already held, then asks EPGService for the selected channel at
     * selectedDate.
     */
    fun refreshPrograms() {
        val context = context ?: return

        selectedChannel?.let { channel ->

            onProgramsUpdated(channel)

            EPGService.runFetchByChannelListAndTime(context, mutableListOf(channel), selectedDate)

        }

    }


    /**
     * Returns the number of past days offered in the date list for the current mode
     */
    fun getDayCount(): Int {
        // The counts for modes 1 and 2 come from integer resources; any other mode offers 7 past
        // days, which buildDates turns into 8 dates.
        return when (mode) {
            0 -> {
                0 // Today only
            }
            1 -> {
                resources.getInteger(R.integer.num_catchup_days)
            }
            2 -> {
                resources.getInteger(R.integer.num_retv_days)
            }
            else -> {
                7
            }
        }
    }


    /**
     * Rebuilds the program list of the selected channel for the selected date
     */
    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        if (selectedChannel == null) {
            return
        }


        // Read again from the holder instead of from selectedChannel, so the latest program set
        // held for that id is used.
        val channelInfo = channelMediaHolder.getChannelById(selectedChannel?.channelId)
        val programs: List<ProgramMedia> = channelInfo?.programs ?: emptyList()

        val from: DateTime = selectedDate.withTimeAtStartOfDay()
        val to: DateTime = DateTime(selectedDate.withTimeAtStartOfDay().millis).plusDays(1).let {
            return@let if ((mode == 2 || mode == 1) && it.isAfter(DateTime.now())) {
                // In modes 1 and 2, don't reach past the current time
                DateTime.now()
            } else {
                it
            }
        }


        // Collect programs that match the time-range
        var filteredPrograms: MutableList<ProgramMedia>

        // The lower bound is inclusive and the upper bound strict, so a program starting exactly
        // at to is left out.
        programs.filter {
            !it.mStartTime.isBefore(from)
        }.filter {
            it.mStartTime.isBefore(to)
        }.let { timePrograms ->

            filteredPrograms = timePrograms.toMutableList()

            // In modes 1 and 2, limit list of programs to those that are recorded or are currently on air
            if (mode == 2 || mode == 1) {
                filteredPrograms = mutableListOf()
                for (program in timePrograms) {
                    // A program is kept if it is recording or on air now; programs that are
                    // neither are dropped, even within the window.
                    if (program.isRecording || program.isCurrentProgram) {
                        filteredPrograms.add(program)
                    }
                }
            }

        }


        // Returns while the view has not built the adapter, for example if a channel update
        // arrives before onCreateView.
        with(recordingsAdapter ?: return) {

            // Check if data set is actually different from current recordings
            var newDataSet = itemCount != filteredPrograms.size
            // When the sizes match, items are compared position by position with equals, and the
            // first mismatch forces a rebuild. An unchanged list skips clear and
            // notifyDataSetChanged.
            if (!newDataSet) {
                // Size matches, could still be the same, make sure
                for ((index, mediaProgram) in filteredPrograms.withIndex()) {
                    if (mediaProgram != getItem(index)) {
                        newDataSet = true
                        break
                    }
                }
            }
            if (newDataSet) {
                clear()

                if (mode == 0) {
                    // For mode 0, show programs in time order, oldest first
                    add(filteredPrograms)
                } else {
                    // For other modes, show newest first
                    add(Lists.reverse(filteredPrograms))
                }

                notifyDataSetChanged()
            }

        }

    }

    /**
     * Only channel items switch the channel; other media clicks are ignored here. The listener is
     * moved before refreshPrograms so the new channel's fetch results reach this fragment.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {

        if (media is ChannelMedia) {
            selectedChannel?.unregisterProgramSetChangedListener(this)
            media.registerProgramSetChangedListener(this)
            selectedChannel = media
            refreshPrograms()
        }

    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {}
    /**
     * Opening the bucket is left to the program callbacks.
     */
    override fun bucketMoreButtonClicked(v: View, mediaBucket: MediaBucket<out ProgramMedia>) {
        programCallbacks?.onOpenBucket(mediaBucket)
    }
    /**
     * Details opens the detail view and the watch button starts playback; other button ids are
     * ignored.
     */
    override fun programButtonClicked(v: View, media: ProgramMedia, buttonId: Int) {
        when (buttonId) {
            R.id.button_details -> {
                programCallbacks?.onItemDetailsSelected(v, media)
            }
            com.umee.tv.R.id.button_recording_watch -> {
                programCallbacks?.onItemPlay(media)
            }
            else -> {
            }
        }
    }
    /**
     * Same as programButtonClicked, except that the image play button also starts playback.
     */
    override fun recordingButtonClicked(v: View, media: RecordingProgramMedia, buttonId: Int) {
        when (buttonId) {
            R.id.button_details -> {
                programCallbacks?.onItemDetailsSelected(v, media)
            }
            com.umee.tv.R.id.button_recording_watch, R.id.image_button_play -> {
                programCallbacks?.onItemPlay(media)
            }
            else -> {}
        }
    }

    /**
     * Rebuilds the date list when the day has changed since it was built, such as a list built on
     * the 14th and resumed on the 15th. selectedDate is left as it was.
     */
    override fun onResume() {
        super.onResume()

        val firstDate = dates.getOrNull(0)
        if (firstDate != null && firstDate.dayOfMonth != DateTime.now().dayOfMonth) {
            // The day has changed since the date list was built

            dates = buildDates(getDayCount())
            dateAdapter?.setDateList(dates)

        }
    }


    override fun onDateClick(date: DateTime) {
        selectedDate = date
        // Update program view
        refreshPrograms()
    }

    /**
     * Matches the registration made in onCreateView or onMediaItemClick, so the channel stops
     * calling into a fragment whose view is gone.
     */
    override fun onDestroyView() {
        selectedChannel?.unregisterProgramSetChangedListener(this)
        super.onDestroyView()
    }

    companion object {
        val TAG: String = CatchupEpgFragment::class.java.simpleName

        /**
         * The image fetchers are set as fields, not arguments, so a fragment that the system
         * recreates does not keep them and onCreate makes new ones.
         */
        fun newInstance(
            pos: Int,
            visibleDate: Date,
            imageFetcher: ImageFetcher,
            channelImageFetcher: ImageFetcher
        
        ): CatchupEpgFragment {
            val fragment = CatchupEpgFragment().apply {
                setImageFetcher(imageFetcher)
                setChannelImageFetcher(channelImageFetcher)
            }
            Bundle().let {
                it.putInt("channel_index", pos)
                it.putLong("visible_date", visibleDate.time)
                fragment.arguments = it
            }
            return fragment
        }

        fun newInstance(programCallbackHandler: ProgramCallbacksHandler.ProgramCallbacks,
            pos: Int,
            visibleDate: Date,
            imageFetcher: ImageFetcher,
            channelImageFetcher: ImageFetcher, mode: Int
        ): CatchupEpgFragment {
            // The first overload has already set the arguments Bundle, so mode is added to that
            // same Bundle before the fragment is shown.
            val fragment = newInstance(pos, visibleDate, imageFetcher, channelImageFetcher)
            fragment.arguments?.putInt("mode", mode)
            // Set as a field, so after recreation onCreate takes the callbacks from the activity
            // instead.
            fragment.programCallbacks = programCallbackHandler

            return fragment
        }
    }

    /**
     * setImageFetcher
     *
     * @param imageFetcher : ImageFetcher
     */
    fun setImageFetcher(imageFetcher: ImageFetcher) {
        this.imageFetcher = imageFetcher
    }

    /**
     * setChannelImageFetcher
     *
     * @param imageFetcher : ImageFetcher
     */
    fun setChannelImageFetcher(imageFetcher: ImageFetcher) {
        this.channelImageFetcher = imageFetcher
    }

}
