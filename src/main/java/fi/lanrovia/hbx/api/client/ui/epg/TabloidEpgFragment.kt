/*
 * Shows one page of a tabloid program guide: a row of channel logos for a slice of the channel
 * list starting at channelIndex, with a RecyclerView of programs from ProgramArrayAdapter under
 * it. newInstance packs the page position, page size, date, mode and on-now flag into arguments.
 * onCreate reads them, picks the channel list by mode and creates the adapter. onCreateView then
 * builds logos, row backgrounds and indicators, and hands the page's channels and date to the
 * adapter. Logo and watch clicks start playback, the arrow and calendar clicks call back into
 * TabloidEpgActivity, and onProgramsLoaded auto-scrolls unless the user has scrolled.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter
import fi.lanrovia.hbx.api.client.ui.listener.PushGestureListener
import fi.lanrovia.hbx.api.client.util.spacers.VerticalSpacer
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.joda.time.DateTime

class TabloidEpgFragment : DataAccessFragment(), View.OnClickListener,
    ProgramArrayAdapter.ProgramDataListener {
    /**
     * Set only through setImageFetcher and not stored in the arguments, so while it is null the
     * logo loading in onCreateView is skipped.
     */
    private var imageFetcher: ImageFetcher? = null
    private lateinit var channelList: List<ChannelMedia>
    /**
     * Absolute index in channelList of the first channel on this page; stored in each logo's tag
     * as channelIndex + i.
     */
    private var channelIndex = 0
    /**
     * Readable by callers, written only from ARG_CHANNELS_PER_PAGE in onCreate; zero makes
     * onCreateView return the bare layout.
     */
    var channelsPerPage = 0
        private set
    private lateinit var visibleDate: DateTime

    /**
     * Chooses the channel list in onCreate; defaults to 0 when ARG_MODE is absent.
     */
    private var mode = 0

    /**
     * Selects the on-now layout and hides the header group.
     */
    private var onNow = false

    private lateinit var programArrayAdapter: ProgramArrayAdapter
    private lateinit var containerListView: RecyclerView

    /**
     * Size of the channel list when this fragment was created.
     */
    var numberOfChannelsWhenCreated = 0
        private set

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The layout is chosen by onNow, which onCreate has already read from the arguments.
        val root = inflater.inflate(
            if (onNow) R.layout.fragment_tabloid_epg_on_now else R.layout.fragment_tabloid_epg,
            container,
            false
        )

        // Without channels per page there is nothing to fill in
        if (channelsPerPage == 0) {
            // Returning early leaves containerListView uninitialized, which onProgramsLoaded
            // would then touch.
            return root
        }

        containerListView = root.findViewById(R.id.epgTabloidContainer)

        // Any scroll state change marks userScrolled, which stops onProgramsLoaded from scrolling
        // the list on its own.
        val linearLayoutManager: LinearLayoutManager = object : LinearLayoutManager(
            this.activity, VERTICAL, false) {
            override fun onScrollStateChanged(state: Int) {
                super.onScrollStateChanged(state)
                userScrolled = true
            }
        }
        linearLayoutManager.isItemPrefetchEnabled = true
       containerListView.layoutManager = linearLayoutManager


        // The last page may hold fewer channels than channelsPerPage
        var channelCount = channelsPerPage

        // Clamps the count on the last page, e.g. 10 channels, channelIndex 8, channelsPerPage 4:
        // 8 + 4 = 12 > 10, so channelCount = 10 - 8 = 2.
        if (channelList.size < channelIndex + channelsPerPage) {
            channelCount = channelList.size - channelIndex
        }

        val ll: LinearLayout? = root.findViewById<LinearLayout>(R.id.tabloidEpgChannelLogos)
        if (ll != null) {
            // With weightSum equal to channelCount and each logo added with weight 1, every logo
            // gets an equal share of the row.
            ll.weightSum = channelCount.toFloat()
        }
        val group = root.findViewById<Group>(R.id.tabloid_fragment_header)
        group?.visibility = if (onNow) View.GONE else View.VISIBLE
        val llContainer: LinearLayout = root.findViewById<LinearLayout>(R.id.tabloidEpgProgramRowBackground)
        // Creating background layout - it will appear behind logo and program listing
        for (i in 0 until channelCount) {
            // One background view per channel, each with weight 1, so the backgrounds line up with
            // the logo columns above.
            val backgroundLayout = inflater.inflate(
                R.layout.row_background_layout, llContainer, false
            )
            llContainer.addView(
                backgroundLayout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )
            )
        }


        // Channels of this page, handed to the program adapter
        val channelsToShow: MutableList<ChannelMedia> = ArrayList(channelsPerPage)

        // Each pass handles one channel on the page: it records the channel for the adapter and
        // builds its logo item.
        for (i in 0 until channelCount) {
            val model: ChannelMedia = channelList[channelIndex + i]
            channelsToShow.add(model)

            val itemView = inflater.inflate(
                R.layout.channel_item_logo_wide, containerListView, false
            )

            val ivLogo = itemView.findViewById<ImageView>(R.id.logo)
            val tvName = itemView.findViewById<TextView>(R.id.channel_name)
            val tvChannelNumber = itemView.findViewById<TextView>(R.id.channel_number)

            tvName.text = model.name
            tvChannelNumber.text = model.channelNumber

            val params = itemView.layoutParams
            val activity: Activity? = this.activity
            if (activity != null) {
                params.width = activity.resources.getDimensionPixelSize(
                    R.dimen.channel_wide_default_width
                )
            }

            itemView.layoutParams = params

            val logoUrl = model.channelLogoLargeUri
            if (logoUrl != null) {
                imageFetcher?.loadImage(logoUrl, ivLogo, false)
            }
            // The absolute channel position is what onClick's fallback branch casts back to Int to
            // choose the channel to play.
            itemView.tag = channelIndex + i
            val llLogos: LinearLayout? = root.findViewById<LinearLayout>(R.id.tabloidEpgChannelLogos)
            if (llLogos != null) {
                llLogos.addView(
                    itemView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                )
            }


            itemView.setOnClickListener(this)


            val activityForPush: Activity? = this.activity
            if (activityForPush != null) {
                // The long-press push gesture is attached only when the resource flag allows it
                // and the fragment is still attached to an activity.
                if (activityForPush.resources.getBoolean(R.bool.enable_push_gesture)) {
                    itemView.setOnLongClickListener(
                        PushGestureListener(
                            activityForPush, 
                            itemView,
                            model
                        )
                    )
                }
            }
        }

        if (resources.getBoolean(R.bool.show_tabloid_left_right_indicators)) {
            val leftIndicator = root.findViewById<ImageView>(R.id.ivTabloidLeft)
            // The left arrow hides when no full page exists before this one, e.g. channelIndex 2
            // with channelsPerPage 4 gives -2. The right arrow hides once this page reaches the
            // end of the list.
            leftIndicator?.visibility = if (channelIndex - channelsPerPage < 0) View.GONE else View.VISIBLE

            val rightIndicator = root.findViewById<ImageView>(R.id.ivTabloidRight)
            rightIndicator?.visibility =
                if (channelIndex + channelsPerPage >= channelList.size) View.GONE else View.VISIBLE
        }
        // The adapter was created in onCreate, which runs before onCreateView, so it is ready
        // here; it loads programs for exactly these channels and this date.
        programArrayAdapter.setChannelAndDate(channelsToShow, visibleDate)
        val dividerItemDecoration = VerticalSpacer(
            resources.getDimensionPixelSize(R.dimen.vertical_list_padding_end),
            VerticalSpacer.Position.END
        )
        containerListView.addItemDecoration(dividerItemDecoration)
        containerListView.setItemViewCacheSize(6)
        containerListView.adapter = programArrayAdapter

        // The calendar button stays visible only when the page holds a single channel.

        val ivCalenderClock = root.findViewById<ImageView>(R.id.ivCalenderClock)
        ivCalenderClock?.setOnClickListener(this)
        // Hides the calendar button on pages with more than one channel; its click listener stays
        // attached.
        if (channelCount > 1) {
            val groupIndicator = root.findViewById<ImageView>(R.id.ivCalenderClock)
            groupIndicator?.visibility = View.GONE
        }



        val ivLeft = root.findViewById<ImageView>(R.id.ivTabloidLeft)
        ivLeft?.setOnClickListener(this)

        val ivRight = root.findViewById<ImageView>(R.id.ivTabloidRight)
        ivRight?.setOnClickListener(this)

        val buttonWatch = root.findViewById<FrameLayout>(R.id.button_watch)
        buttonWatch?.setOnClickListener(this)

        return root

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onClick(view: View) {
        // Dispatches on view id. Arrow and calendar clicks only take effect when the host is
        // TabloidEpgActivity; any other view is taken to be a channel logo.
        when (view.id) {
            R.id.button_watch -> {
                val watchButtonPlaybackStarter = this.mPlaybackStarter
                // The watch button always plays the first channel of the page.
                watchButtonPlaybackStarter.createPlaybackIntent(channelList[channelIndex])
            }
            R.id.ivCalenderClock -> {
                val activity = this.activity
                if (activity is TabloidEpgActivity) {
                    activity.openDatePickerDialog()
                }
            }
            R.id.ivTabloidLeft -> {
                val activityLeft = this.activity
                if (activityLeft is TabloidEpgActivity) {
                    activityLeft.prevPage()
                }
            }
            R.id.ivTabloidRight -> {
                val activityRight = this.activity
                if (activityRight is TabloidEpgActivity) {
                    activityRight.nextPage()
                }
            }
            else -> {
                // Relies on the Int tag set on each logo in onCreateView.
                val posForPlayback = view.tag as Int
                val tabloidPlaybackStarter = this.mPlaybackStarter
                tabloidPlaybackStarter.createPlaybackIntent(channelList[posForPlayback])
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset on every creation so a new instance auto-scrolls again until the user scrolls.
        userScrolled = false
        val bundle = arguments
        // Both the index and the page size must be present; otherwise the fields keep their
        // defaults and channelsPerPage stays 0.
        if (bundle != null && bundle.containsKey(ARG_INDEX) && bundle
                .containsKey(ARG_CHANNELS_PER_PAGE)) {
            channelIndex = bundle.getInt(ARG_INDEX)
            channelsPerPage = bundle.getInt(ARG_CHANNELS_PER_PAGE)
            val time = bundle.getLong(ARG_VISIBLE_DATE)
            // Rebuilds the date from the epoch milliseconds that newInstance stored.
            visibleDate =  DateTime(time)
            mode = bundle.getInt(ARG_MODE, 0)
            onNow = bundle.getBoolean(ARG_ON_NOW, false)
        }

        // 0: all channels, 1: auto recorded channels, 2: re-TV channels
        when (mode) {
            // Mode 0 uses the playable-only list or the full filtered list, depending on a
            // resource flag.
            0 ->
                channelList = if (requireContext().resources.getBoolean(
                        R.bool.show_only_playable_channels_in_epg_list
                    )
                ) {
                    val channels = channelMediaHolder.filteredChannelMediaListPlayableOnDevice
                    channels
                } else {
                    val channels = channelMediaHolder.filteredChannelMediaList
                    channels
                }

            1 -> channelList =
                channelMediaHolder.filteredChannelMediaListAutoRecorded

            2 -> channelList = channelMediaHolder.filteredChannelMediaListReTV
        }


        // Snapshot of the list size at creation, exposed read-only to callers.
        numberOfChannelsWhenCreated = channelList.size

        programArrayAdapter = ProgramArrayAdapter(requireActivity())
        val dateFormatTime = ProgramArrayAdapter.mDateFormatTime
        // Registers this fragment so the adapter reports loaded programs through onProgramsLoaded.
        programArrayAdapter.setOnProgramDataListener(this)
    }

    override fun onDestroyView() {
        // The adapter is detached before the view goes away, so the adapter does not keep the
        // destroyed RecyclerView alive. The list is skipped when onCreateView returned before
        // the channelsPerPage check let it set containerListView.
        if (::containerListView.isInitialized) {
            containerListView.adapter = null
        }
        super.onDestroyView()
    }

    /**
     * Scrolls the list to the visible hour once programs are loaded, unless the user has scrolled.
     */
    override fun onProgramsLoaded(changedPosition: Int) {
        // Integer division picks the row for the visible hour, e.g. hour 10 with a group size of 2
        // gives (10 - 4) / 2 = 3.
        val hourToScroll = (visibleDate.hourOfDay - 4) / resources.getInteger(
            R.integer.epg_group_hours_count)
        // Scrolls only when the target row lies beyond the position the adapter reported and the
        // user has not scrolled yet.
        if (hourToScroll > changedPosition && !userScrolled) {
            // Runs in the fragment's lifecycle scope, so the delayed scroll is cancelled when the
            // lifecycle is destroyed.
            lifecycleScope.async {
                delay(200L)
                // Skip the auto scrolling if the user has scrolled the list meanwhile
                if (!userScrolled) {
                    val linearLayoutManager =
                        containerListView.layoutManager as LinearLayoutManager
                    // Small offset so a potential previous item stays visible
                    linearLayoutManager.scrollToPositionWithOffset(hourToScroll, 5)


                }
            }
        }
    }

    /**
     * Shared between the layout manager's scroll callback and onProgramsLoaded; once true it stays
     * true for this instance.
     */
    private var userScrolled = false

    /**
     * Called by newInstance right after construction, before any lifecycle callback uses the
     * fetcher.
     */
    fun setImageFetcher(mImageFetcher: ImageFetcher) {
        this.imageFetcher = mImageFetcher
    }

    companion object {
        val TAG: String = TabloidEpgFragment::class.java.simpleName

        const val ARG_INDEX = "channel_index"
        const val ARG_CHANNELS_PER_PAGE = "count_per_page"
        const val ARG_MODE = "mode"

        const val ARG_VISIBLE_DATE = "visible_date"

        const val ARG_ON_NOW = "on_now"

        /**
         * This overload does not write ARG_MODE, so onCreate falls back to mode 0.
         */
        fun newInstance(
            pos: Int,
            count: Int,
            visibleDate: Date,
            imageFetcher: ImageFetcher,
            onNow: Boolean = false
        ): TabloidEpgFragment {
            val fragment = TabloidEpgFragment()
            fragment.setImageFetcher(imageFetcher)
            val args = Bundle()
            args.putInt(ARG_INDEX, pos)
            args.putInt(ARG_CHANNELS_PER_PAGE, count)
            // The date travels as epoch milliseconds because a Bundle cannot hold a Date directly.
            args.putLong(ARG_VISIBLE_DATE, visibleDate.time)
            args.putBoolean(ARG_ON_NOW, onNow)
            fragment.arguments = args

            return fragment
        }

        fun newInstance(
            pos: Int,
            count: Int,
            visibleDate: Date,
            imageFetcher: ImageFetcher,
            mode: Int,
            onNow: Boolean
        ): TabloidEpgFragment {
            // Builds the fragment through the first overload, then adds the mode to the same
            // bundle, which that overload has just set.
            val fragment = newInstance(pos, count, visibleDate, imageFetcher, onNow)
            val args = fragment.arguments
            if (args != null) {
                args.putInt(ARG_MODE, mode)
            }

            return fragment
        }
    }
}
