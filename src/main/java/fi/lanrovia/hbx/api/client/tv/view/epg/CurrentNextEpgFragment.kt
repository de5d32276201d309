/*
 * Shows a current-and-next program guide as two side-by-side lists: a vertical list of channel
 * logos and a six-column program grid, where channel i owns grid cells i*6 to i*6+5. Any channel
 * set change rebuilds both adapters. Each channel row registers for program changes while its view
 * is attached, and only that channel's six cells are patched. A handler timer, active between
 * onResume and onPause, and each scroll stop ask the EPG service for programs on visible channels
 * that show fewer than six. Grid scroll offsets are replayed on the logo list so the two stay
 * aligned.
 */
package fi.lanrovia.hbx.api.client.tv.view.epg

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelImagePresenter
import fi.lanrovia.hbx.api.client.tv.presenter.GridProgramPresenter
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import java.lang.ref.WeakReference
import java.util.LinkedList
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class CurrentNextEpgFragment : Fragment(),
    ChannelMediaHolder.ChannelSetChangedListener, ChannelMedia.ProgramSetChangedListener
{

    companion object {
        /**
         * Argument key whose value is matched against a channel's resourceHref in onViewCreated.
         */
        const val KEY_SELECTED_CHANNEL = "selected_channel"
    }

    // Created in onCreate; drives the refresh timer and replays grid scroll offsets on the logo
    // list.
    private lateinit var handler: FragmentHandler
    private lateinit var channelView: RecyclerView
    private lateinit var channelAdapter: ArrayObjectAdapter

    private lateinit var epgView: RecyclerView
    private lateinit var epgAdapter: ArrayObjectAdapter

    private var itemClickedListener: OnItemViewClickedListener? = null
    // Saved in onPause and asked to regain focus in onResume, so returning to the fragment
    // restores the focused cell.
    private var focusedView: View? = null

    private var selectedChannel: String? = null
    private val channelMediaHolder by inject<ChannelMediaHolder>()
    // Maps each attached logo row view to its channel, so detaching can unregister exactly that
    // channel and onDestroyView can unregister the rest.
    private val attachedChannels = mutableMapOf<View, ChannelMedia>()

    // Holds the fragment weakly, so queued messages do not keep it alive; only message 0 is
    // handled, and only while the fragment still exists.
    private class FragmentHandler(f: CurrentNextEpgFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef = WeakReference(f)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()
            if (msg.what == 0 && fragment != null) {
                fragment.onProgramUpdateTimerExpire()
            }
        }
    }

    /**
     * Refreshes the programs of the visible channels and schedules the next refresh.
     */
    private fun onProgramUpdateTimerExpire() {
        fetchOngoingPrograms(getVisibleChannels())
        // Re-arms itself every 5000 ms; the loop ends when onPause removes message 0.
        handler.sendEmptyMessageDelayed(0, 5000)
    }

    // Recovers the clicked cell's adapter position, unwraps the bridge view holder to the program
    // view holder, and forwards its program to itemClickedListener with no row data.
    private val gridClickListener = View.OnClickListener { view ->
        itemClickedListener?.let {
            val recyclerView = view.parent as RecyclerView
            val position = recyclerView.getChildAdapterPosition(view)

            if (position != RecyclerView.NO_POSITION) {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as ItemBridgeAdapter.ViewHolder
                val viewHolder = holder.viewHolder as GridProgramPresenter.GridProgramViewHolder
                it.onItemClicked(viewHolder as Presenter.ViewHolder, viewHolder.program, null, null)
            }
        }
    }

    private val channelAttachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {

            override fun onChildViewAttachedToWindow(view: View) {
                val adapterIndex = channelView.getChildAdapterPosition(view)
                // The attached view's adapter position indexes channelAdapter, which holds only
                // ChannelMedia.
                val channel = channelAdapter[adapterIndex] as ChannelMedia
                channel.registerProgramSetChangedListener(this@CurrentNextEpgFragment)
                attachedChannels[view] = channel
                // Syncs the row right away, since program changes made while the row was detached
                // were not delivered.
                onProgramsUpdated(channel)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                // A view that was never recorded has nothing to unregister.
                val channel = attachedChannels.remove(view) ?: return
                channel.unregisterProgramSetChangedListener(this@CurrentNextEpgFragment)
            }
        }

    /**
     * Opens the details view of a clicked program.
     */
    private inner class ProgramClickListener : OnItemViewClickedListener {

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder,
                                   item: Any?,
                                   rowViewHolder: RowPresenter.ViewHolder?,
                                   row: Row?)
        {
            if (item is ProgramMedia) {
                // The logo_dummy view is the shared element of the "hero" scene transition into
                // the details screen.
                val logoView = requireActivity().findViewById<View>(R.id.logo_dummy) as ImageView

                val detailIntent = Intent(getActivity(), DetailsActivity::class.java)
                val bundle: Bundle? = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(requireActivity(), logoView, "hero")
                    .toBundle()
                detailIntent.putExtra("mode", DetailsActivity.Mode.PROGRAM)
                // The details screen gets the program's resourceHref together with PROGRAM mode.
                detailIntent.putExtra("mediaItem", item.resourceHref)
                requireActivity().startActivity(detailIntent, bundle)
            }
        }
    }

    /**
     * Gets the current and all following programs for the given channel.
     *
     * @param channel Channel for which to get the events for.
     * @return List of programs, empty if there is no current program.
     */
    private fun getUpcomingPrograms(channel: ChannelMedia): List<ProgramMedia> {
        val currentProgram = channel.currentProgram
        return if (currentProgram != null) {
            val programList = channel.programs
            // A current program missing from the list yields an empty result; otherwise the
            // sublist runs from it to the end, e.g. ten programs with the current one at index 3
            // give seven.
            val currentProgramIndex = programList.indexOf(currentProgram)
            if (currentProgramIndex == -1) {
                emptyList()
            } else {
                programList.subList(currentProgramIndex, programList.size)
            }
        } else {
            emptyList()
        }
    }

    /**
     * Fetches ongoing programs for those of the given channels that have fewer than six upcoming programs
     */
    private fun fetchOngoingPrograms(channels: List<ChannelMedia>) {
        // A channel is fetched when it has fewer than six upcoming programs, e.g. four upcoming
        // programs means it is included, six or more means it is skipped.
        val channelsWithMissingPrograms = channels.filter { getUpcomingPrograms(it).take(6).size != 6 }
        if (channelsWithMissingPrograms.isNotEmpty()) {
            // The service is called once for all such channels, with the current time.
            EPGService.runFetchOngoingPrograms(
                requireActivity(), channelsWithMissingPrograms, DateTime.now(), 0, 6
            )
        }
    }

    /**
     * @return List of all currently visible channels
     */
    private fun getVisibleChannels(): List<ChannelMedia> {
        // Relies on the LinearLayoutManager set in onCreateView; the first and last visible
        // positions are inclusive and count rows that are only partly visible.
        val manager = channelView.layoutManager as LinearLayoutManager
        val ret = LinkedList<ChannelMedia>()

        val firstPosition = manager.findFirstVisibleItemPosition()
        if (firstPosition == RecyclerView.NO_POSITION) {
            return ret
        }

        val lastPosition = manager.findLastVisibleItemPosition()
        if (lastPosition == RecyclerView.NO_POSITION) {
            return ret
        }

        for (i in firstPosition..lastPosition) {
            ret.add(channelAdapter[i] as ChannelMedia)
        }
        return ret
    }

    /**
     * Refills the adapters of the view
     */
    private fun refreshAdapters() {
        // Both adapters are rebuilt from scratch, which keeps the rule that every channel owns
        // exactly six grid cells in adapter order.
        channelAdapter.clear()
        epgAdapter.clear()

        val channelList = channelMediaHolder.channelMediaList
        channelAdapter.addAll(0, channelList)

        for (channel in channelList) {
            // up to six programs per channel, padded with empty cells to fill the row
            var programList: List<ProgramMedia?> = getUpcomingPrograms(channel).take(6)
            // Example: a channel with two upcoming programs gets those two plus four null cells.
            val needMorePrograms = 6 - programList.size
            if (needMorePrograms > 0) {
                val emptyList: List<ProgramMedia?> = MutableList(needMorePrograms) { null }
                programList = programList + emptyList
            }
            epgAdapter.addAll(epgAdapter.size(), programList)
        }
    }

    override fun onChannelsUpdated() {
        refreshAdapters()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_current_next_epg, container, false)
        // The same spacing on all four sides is used for both lists, so logo rows line up with
        // grid rows.
        val decoration = SpaceDecoration(2, arrayOf(
            SpaceDecoration.Direction.LEFT,
            SpaceDecoration.Direction.TOP,
            SpaceDecoration.Direction.RIGHT,
            SpaceDecoration.Direction.BOTTOM)
        )
        channelView = view.findViewById(R.id.current_next_channel_view)

        // logo view
        var manager = LinearLayoutManager(requireContext())
        manager.orientation = RecyclerView.VERTICAL

        val presenter = ChannelImagePresenter()
        channelAdapter = object : ArrayObjectAdapter(presenter) {
            override fun getId(position: Int): Long {
                // Stable ids come from the channel's hashCode.
                return (get(position) as ChannelMedia).hashCode().toLong()
            }
        }
        channelAdapter.setHasStableIds(true)

        channelView.layoutManager = manager
        channelView.addItemDecoration(decoration)
        channelView.adapter = ItemBridgeAdapter(channelAdapter)
        channelView.addOnChildAttachStateChangeListener(channelAttachListener)
        // The logo list takes no focus, so focus stays inside the program grid.
        channelView.isFocusable = false
        channelView.isFocusableInTouchMode = false

        // epg view
        manager = GridLayoutManager(requireContext(), 6)
        epgView = view.findViewById(R.id.current_next_epg_view)
        epgView.layoutManager = manager
        epgView.addItemDecoration(decoration)

        val gridPresenter = GridProgramPresenter()
        gridPresenter.clickListener = gridClickListener
        epgAdapter = object : ArrayObjectAdapter(gridPresenter) {
            override fun getId(position: Int): Long {
                return (get(position) as ProgramMedia).uniqueIdentifier()
            }
        }

        epgView.adapter = ItemBridgeAdapter(epgAdapter)
        itemClickedListener = ProgramClickListener()
        epgView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops, programs are requested for the channels that have come
                // into view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fetchOngoingPrograms(getVisibleChannels())
                }
            }
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The grid's vertical delta is posted to the main looper and replayed on the logo
                // list, keeping both scrolled by the same amount.
                handler.post(object : Runnable {
                    override fun run() {
                        channelView.scrollBy(0, dy)
                    }
                })
            }
        })
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = FragmentHandler(this)
        selectedChannel = arguments?.getString(KEY_SELECTED_CHANNEL)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapters must be filled before the selected channel's position can be found below.
        refreshAdapters() // initialize

        selectedChannel?.let {
            for (i in 0 until channelAdapter.size()) {
                val channel = channelAdapter[i] as ChannelMedia
                if (it == channel.resourceHref) {
                    channelView.scrollToPosition(i)
                    // The grid position is the first cell of that channel's row, e.g. channel 3
                    // scrolls the grid to cell 18.
                    epgView.scrollToPosition(i * 6)
                    break
                }
            }
        }
        // Registered only after the initial fill, so later channel set changes rebuild both
        // adapters through onChannelsUpdated.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onPause() {
        focusedView = view?.findFocus()
        // Stops the refresh timer while the fragment is not resumed.
        handler.removeMessages(0)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        focusedView?.requestFocus()
        // The first refresh runs one second after resuming, then every five seconds through
        // onProgramUpdateTimerExpire.
        handler.sendEmptyMessageDelayed(0, 1000)
    }

    override fun onDestroyView() {
        focusedView = null
        // Every listener registered by this fragment is removed here, so holders and channels no
        // longer call back into a destroyed view.
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        for (channel in attachedChannels.values) {
            channel.unregisterProgramSetChangedListener(this)
        }
        attachedChannels.clear()
        super.onDestroyView()
    }

    override fun onProgramsUpdated(channel: ChannelMedia) {
        // Updates for channels not currently in the logo adapter are ignored.
        val channelIndex = channelAdapter.indexOf(channel)
        if (channelIndex == -1) {
            return
        }
        // Rewrites only this channel's six cells, e.g. channel 2 covers cells 12 to 17, with null
        // padding after its last program.
        var adapterIndex = channelIndex * 6
        val programs = getUpcomingPrograms(channel).take(6)
        for (i in 0 until 6) {
            val program = if (i < programs.size) programs[i] else null
            if (adapterIndex < epgAdapter.size()) {
                // Cells are replaced only when their content differs, so unchanged cells keep
                // their views.
                if (epgAdapter[adapterIndex] != program) {
                    epgAdapter.replace(adapterIndex, program)
                }
            } else {
                // If the grid is shorter than expected, missing cells are appended at the end
                // instead.
                epgAdapter.add(program)
            }
            adapterIndex++
        }
    }
}
