/*
 * Shows a TV screen with a channel column, a date column and a program or recording grid below
 * them, all driven by a FilterContext from the fragment arguments. Clicking a channel or a date
 * toggles one selection per column. The chosen channel and day are then written into the grid's
 * FilterContext, and the grid fragment is replaced so it loads with the new filter. The date
 * column runs forward from today for programs and backward for recordings, and its length depends
 * on the channel type. When ChannelMediaHolder reports a new channel set, the channel column is
 * rebuilt and the channel selection is cleared.
 */
package fi.lanrovia.hbx.api.client.tv.view.programs

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.google.common.base.Function
import com.google.common.collect.Collections2
import com.google.common.collect.ImmutableList

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.FilterContext.ChannelType
import fi.lanrovia.hbx.api.client.tv.presenter.AbstractSelectionPresenter.SelectionProvider
import fi.lanrovia.hbx.api.client.tv.presenter.AbstractSelectionPresenter.SelectionReceiver
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.CustomGridPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.SelectableViewHolder
import fi.lanrovia.hbx.api.client.tv.presenter.TextPresenter
import fi.lanrovia.hbx.api.client.tv.view.grid.AbstractGridFragment
import fi.lanrovia.hbx.api.client.tv.view.grid.ProgramGridFragment
import fi.lanrovia.hbx.api.client.tv.view.grid.RecordingGridFragment
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

import org.joda.time.DateTime
import org.koin.android.ext.android.inject

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ProgramsFragment : Fragment(), ChannelMediaHolder.ChannelSetChangedListener {
    /**
     * Set in onCreate from the arguments, falling back to DEFAULT_CONTEXT. It picks the grid type,
     * the number of days and which channel list is shown.
     */
    lateinit var filterContext: FilterContext
    private var backgroundManager: BackgroundManager? = null
    private lateinit var displayMetrics: DisplayMetrics

    private lateinit var channelAdapter: ArrayObjectAdapter
    private lateinit var dateAdapter:    ArrayObjectAdapter

    /**
     * An empty selection means that column does not narrow the filter; a channel and a date can be
     * selected at the same time.
     */
    private lateinit var channelSelection: Selection
    private lateinit var dateSelection:    Selection

    private lateinit var selectionProvider:  SelectionProvider
    private lateinit var selectionReceiver: SelectionReceiver

    val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Refills the channel column from the current list and drops the channel selection. It then
     * refilters using only the kept date, so the grid covers every listed channel again.
     */
    fun reloadPrograms() {
        channelAdapter.clear()
        channelAdapter.addAll(0, channels)
        channelSelection = Selection.EMPTY_SELECTION
        filterPrograms(null, dateSelection.item as DateTime?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_programs, container, false) as ViewGroup
        // This one presenter creates and binds both the channel column and the date column, so the
        // ItemClickListener set here handles clicks in both.
        val verticalGridPresenter = CustomGridPresenter(R.style.Lanrovia_VerticalGridView, 2, false)
        verticalGridPresenter.numberOfColumns = 1
        verticalGridPresenter.onItemViewClickedListener = ItemClickListener()

        val channelPresenter = ChannelPresenter(ChannelPresenter.Style.PLAIN)
        channelPresenter.selectionProvider = selectionProvider
        channelPresenter.selectionReceiver = selectionReceiver
        channelAdapter = ArrayObjectAdapter(channelPresenter)

        val channelContainer: ViewGroup = rootView.findViewById(R.id.programs_channel_container)
        val channelViewHolder = verticalGridPresenter.onCreateViewHolder(channelContainer)
        channelViewHolder.gridView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ITEM
        channelContainer.addView(channelViewHolder.view)
        verticalGridPresenter.onBindViewHolder(channelViewHolder, channelAdapter)

        val dateTextPresenter = TextPresenter(dateFormatter)
        dateTextPresenter.selectionProvider = selectionProvider
        dateTextPresenter.selectionReceiver = selectionReceiver
        dateAdapter = ArrayObjectAdapter(dateTextPresenter)

        val dateContainer: ViewGroup = rootView.findViewById(R.id.programs_date_container)
        val dateViewHolder = verticalGridPresenter.onCreateViewHolder(dateContainer)
        dateViewHolder.gridView.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ITEM
        dateContainer.addView(dateViewHolder.view)
        verticalGridPresenter.onBindViewHolder(dateViewHolder, dateAdapter)

        dateAdapter.clear()
        // Channel types not listed here give zero days, which leaves the date column empty.
        val numDays = when (filterContext.channelType) {
            ChannelType.ANY       -> resources.getInteger(R.integer.num_epg_days)
            ChannelType.CATCHUP   -> resources.getInteger(R.integer.num_catchup_days)
            ChannelType.RETV      -> resources.getInteger(R.integer.num_retv_days)
            else                  -> 0
        }

        // Each entry keeps the current time of day; filterPrograms later cuts it to whole days.
        // With 3 days, PROGRAM gives today, tomorrow and the day after, while RECORDING gives
        // today, yesterday and the day before.
        val dateList = mutableListOf<DateTime>()
        var day: DateTime =  DateTime.now()
        for (n in 0 until numDays) {
            dateList.add(day)
            day = if (filterContext.profile == FilterContext.Profile.RECORDING) {
                day.minusDays(1)
            } else {
                day.plusDays(1)
            }
        }

        dateAdapter.addAll(0, dateList)

        val args = Bundle()
        // A missing title becomes an empty string.
        args.putString(KEY_TITLE, arguments?.getString(KEY_TITLE, "") ?: "")
        // applyTimeFilter later reads back and rewrites the context stored in this bundle, never
        // the filterContext field.
        args.putSerializable(KEY_FILTER_CONTEXT, filterContext)
        args.putInt("columns", 3)
        args.putBoolean("enableSearch", false)
        args.putInt("style", R.style.Lanrovia_VerticalGridView)

        val fragment = createGridFragment()
        fragment.arguments = args
        // The progress bar view is optional and is handed to the grid only if the layout has one.
        rootView.findViewById<View>(R.id.programs_progress_bar)?.let {
            fragment.progressBarManager.setProgressBarView(it)
        }
        // This tag is used for both grid types; applyTimeFilter finds the grid only by this exact
        // tag.
        childFragmentManager.beginTransaction().add(R.id.programs_grid_container, fragment, "recordingGridFragment").commit()

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The background is attached to the activity window only once, even if onStart runs again.
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager?.run {
            if (!isAttached) {
                setThemeDrawableResourceId(R.drawable.tv_default_background)
                attach(requireActivity().window)
            }
        }
        displayMetrics = DisplayMetrics()
        // The screen size in pixels is read here and passed on to set the background.
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        AndroidTvUtil.setBackground(activity, backgroundManager, null, displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Turns an optional date into a one-day window, or into no time bounds when date is null.
     */
    private fun filterPrograms(channel: ChannelMedia?, date: DateTime?) {
        // Clicks or channel updates can arrive after detachment or removal, when the child
        // fragment manager is no longer usable.
        if (isDetached || !isAdded) {
            return
        }

        // For a date at 14:30, after is midnight that day and before is midnight the next day. A
        // null date clears both bounds.
        date?.let {
            applyTimeFilter(channel, it.withTimeAtStartOfDay(), it.plusDays(1).withTimeAtStartOfDay())
        } ?: applyTimeFilter(channel, null, null)
    }

    /**
     * Does nothing if the grid is not found, has no arguments or holds no FilterContext in them.
     */
    private fun applyTimeFilter(channel: ChannelMedia?, after: DateTime?, before: DateTime?) {
        (childFragmentManager.findFragmentByTag("recordingGridFragment") as AbstractGridFragment?)?.let { fragment ->
            fragment.arguments?.let { arguments ->
                (arguments.getSerializable(KEY_FILTER_CONTEXT) as? FilterContext)?.let {
                    // A selected channel narrows the filter to its term alone. Without one, the
                    // terms of all channels in the current list are used.
                    val channels: Collection<String> = channel?.let {
                        ImmutableList.of(it.channelTerm)
                    } ?: Collections2.transform(this@ProgramsFragment.channels, channelTermFunction)
                    // after, before and channels are overwritten on every call, so an earlier
                    // filter never lingers in the context.
                    arguments.putSerializable(KEY_FILTER_CONTEXT,
                        it.buildUpon().after(after).before(before).channels(channels).build()
                    )
                    // Replace the grid fragment so that it loads with the updated filter
                    childFragmentManager.beginTransaction().remove(fragment).commit()
                    // The removal must finish before the new grid is added under the same tag;
                    // otherwise findFragmentByTag could later return the old one.
                    childFragmentManager.executePendingTransactions()
                    val newFragment = createGridFragment()
                    // The same bundle is reused, so the updated context carries over to every
                    // later replacement.
                    newFragment.arguments = arguments
                    childFragmentManager.beginTransaction().add(R.id.programs_grid_container, newFragment, "recordingGridFragment").commit()
                    childFragmentManager.executePendingTransactions()
                }
            }
        }
    }

    /**
     * Any profile other than RECORDING or PROGRAM throws IllegalArgumentException.
     */
    private fun createGridFragment(): AbstractGridFragment {
        return when(filterContext.profile) {
            FilterContext.Profile.RECORDING -> RecordingGridFragment()
            FilterContext.Profile.PROGRAM -> ProgramGridFragment()
            else -> {
                throw IllegalArgumentException(String.format("Unsupported profile: %s", filterContext.profile.toString()))
            }
        }
    }

    /**
     * Read fresh on each access, so it always reflects the holder's current lists. Channel types
     * not named here fall back to the full list.
     */
    private val channels: List<ChannelMedia>
        get() = when (filterContext.channelType) {
            ChannelType.ANY      -> channelMediaHolder.channelMediaList
            ChannelType.CATCHUP  -> channelMediaHolder.channelMediaListCatchup
            ChannelType.RETV     -> channelMediaHolder.channelMediaListReTV
            else -> channelMediaHolder.channelMediaList
        }

    /**
     * Runs after onCreateView, so both adapters already exist when reloadPrograms fills them. The
     * listener registered here is removed in onDestroy.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reloadPrograms()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    /**
     * Any change to the channel set rebuilds the channel column and clears the channel selection.
     */
    override fun onChannelsUpdated() {
        reloadPrograms()
    }

    /**
     * Everything set here is read by onCreateView and the presenters, so it must exist before the
     * views are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filterContext = (arguments?.getSerializable(KEY_FILTER_CONTEXT) as? FilterContext) ?: FilterContext.DEFAULT_CONTEXT
        channelSelection = Selection.EMPTY_SELECTION
        dateSelection = Selection.EMPTY_SELECTION
        selectionProvider = ChannelSelectionProvider()
        selectionReceiver = ViewHolderSelectionReceiver()
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Presenters ask this when binding an item. Channels and dates are each checked against their
     * own current selection, and any other type counts as unselected.
     */
    inner class ChannelSelectionProvider : SelectionProvider {
        override fun isSelected(item: Any): Boolean {
            return when (item) {
                is ChannelMedia -> item == channelSelection.item
                is DateTime -> item == dateSelection.item
                else -> false
            }
        }
    }

    /**
     * Pairs the selected item with its view holder so that a later click can clear the old
     * holder's highlight.
     */
    class Selection {

        val viewHolder: SelectableViewHolder?
        val item:    Any?

        constructor(viewHolder: SelectableViewHolder?, item: Any?) {
            // Both parts must be null together or set together; a holder without an item, or the
            // reverse, throws.
            if (viewHolder == null && item != null || viewHolder != null && item == null) {
                throw IllegalStateException("Not a valid selection")
            }
            this.viewHolder = viewHolder
            this.item    = item
        }

        /**
         * Only the item is compared, so two selections of the same item are equal even when their
         * view holders differ.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Selection) {
                return false
            }
            return item == other.item
        }

        companion object {
            val EMPTY_SELECTION = Selection(null, null)
        }
    }

    /**
     * Keeps a view holder's highlight in step with the selection state the presenters report.
     */
    inner class ViewHolderSelectionReceiver : SelectionReceiver {
        override fun onSelectViewHolder(vh: Presenter.ViewHolder, item: Any, selected: Boolean) {
            (vh as? SelectableViewHolder)?.let { it.isSelected = selected }
        }
    }

    inner class ItemClickListener : OnItemViewClickedListener {
        /**
         * Clicks on holders that are not SelectableViewHolder are ignored entirely.
         */
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            if (itemViewHolder is SelectableViewHolder) {
                if (item is ChannelMedia) {
                    // Clicking the selected channel again deselects it and returns to
                    // EMPTY_SELECTION. Clicking a different channel unhighlights the old holder
                    // and selects the new one.
                    channelSelection = if (channelSelection.item == null || channelSelection.item == item) {
                        itemViewHolder.isSelected = !itemViewHolder.isSelected
                        if (itemViewHolder.isSelected) Selection(itemViewHolder, item) else Selection.EMPTY_SELECTION
                    } else {
                        channelSelection.viewHolder?.isSelected = false
                        itemViewHolder.isSelected = true
                        Selection(itemViewHolder, item)
                    }
                } else if (item is DateTime) {
                    // The date column follows the same toggle rules as the channel column.
                    dateSelection = if (dateSelection.item == null || dateSelection.item == item) {
                        itemViewHolder.isSelected = !itemViewHolder.isSelected
                        if (itemViewHolder.isSelected) Selection(itemViewHolder, item) else Selection.EMPTY_SELECTION
                    } else {
                        dateSelection.viewHolder?.isSelected = false
                        itemViewHolder.isSelected = true
                        Selection(itemViewHolder, item)
                    }
                } else {
                    // Items other than channels and dates do not trigger a refilter.
                    return
                }
                // Both current selections are applied together, so picking a date keeps the chosen
                // channel and the reverse.
                val selectedChannel = channelSelection.item as ChannelMedia?
                val selectedDate    = dateSelection.item    as DateTime?
                filterPrograms(channel = selectedChannel, date = selectedDate)
            }
        }
    }

    /**
     * Builds the date labels for the date column. Any input that is not a DateTime gets an empty
     * label.
     */
    object DateLabelFunction : Function<Any, String> {
        override fun apply(input: Any?): String? {
            return (input as? DateTime)?.toString(DateFormatHelper.dateFormat) ?: ""
        }
    }

    /**
     * Maps a channel to its term for the filter, and a null channel to an empty string.
     */
    object ChannelTermFunction : Function<ChannelMedia, String> {
        override fun apply(input: ChannelMedia?): String? {
            return input?.channelTerm ?: ""
        }
    }

    /**
     * KEY_TITLE and KEY_FILTER_CONTEXT are the argument keys this fragment reads and passes on to
     * the grid.
     */
    companion object {
        const val KEY_TITLE           = "title"
        const val KEY_FILTER_CONTEXT  = "filterContext"
        private val dateFormatter = DateLabelFunction
        private val channelTermFunction = ChannelTermFunction
    }
}
