/*
 * Shows the channel categories from ChannelMediaHolder as Leanback rows, with one row of channel
 * items per non-empty category. The rows are rebuilt when the channel set changes. When programs
 * change, and every 10 seconds while resumed, the existing items are only re-bound. Clicking a
 * channel notifies every registered ChannelSelector.Listener. setFocusedChannel jumps to a channel
 * inside the all-channels row. The handler, listener set and adapter are created in onCreate, so
 * the other methods depend on that having run.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet

class ChannelCategorySelectorFragment : BrowseSupportFragment(), ChannelSelector,
        ChannelMediaHolder.ChannelSetChangedListener,
        ChannelMediaHolder.ProgramSetChangedListener {

    private lateinit var handler: RefreshHandler
    /**
     * A HashSet, so the same listener is stored once; adding it again returns false, and removing
     * it returns whether it was present.
     */
    private lateinit var listeners: MutableSet<ChannelSelector.Listener>

    /**
     * Kept in the same order as the rows of categoryAdapter, so an index into this list is also a
     * row position.
     */
    private var channelCategories: List<ChannelCategory>? = null
    private lateinit var categoryAdapter: ArrayObjectAdapter

    internal val channelMediaHolder: ChannelMediaHolder by inject()


    override fun addChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.add(listener)
    }

    /**
     * Locks on the fragment, the same lock RefreshHandler takes, so enabling and disabling cannot
     * interleave with a refresh tick.
     */
    @Synchronized
    fun setPeriodicRefresh(enable: Boolean) {
        if (enable) {
            // The hasMessages check stops a second resume from starting a second refresh loop.
            if (!handler.hasMessages(RefreshHandler.MSG_REFRESH)) {
                handler.sendEmptyMessageDelayed(RefreshHandler.MSG_REFRESH, RefreshHandler.INTERVAL_MS)
            }
        } else {
            handler.removeMessages(RefreshHandler.MSG_REFRESH)
        }
    }

    override fun onChannelsUpdated() {
        updateCategories()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = RefreshHandler(this)
        listeners = HashSet(5)

        setTitle(StringService.getText(activity, R.string.menu_channels))
        headersState = HEADERS_DISABLED

        categoryAdapter = ArrayObjectAdapter(ListRowPresenter())

        updateCategories()
        adapter = categoryAdapter
        onItemViewClickedListener = ItemClickListener()

        // Paired with the unregister call in onDestroy, so channel-set changes reach this fragment
        // only between those two calls.
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        setPeriodicRefresh(false)
        super.onPause()
    }

    override fun onProgramsDeleted() {
        refreshRows()
    }

    override fun onProgramsUpdated() {
        refreshRows()
    }

    override fun onResume() {
        super.onResume()
        setPeriodicRefresh(true)
    }

    override fun removeChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.remove(listener)
    }

    override fun setFocusedChannel(channel: ChannelMedia) {
        // Relies on updateCategories having run in onCreate. If the all-channels category was
        // skipped for being empty, it has no row and the method returns.
        val allCategoriesIndex = channelCategories!!.indexOf(channelMediaHolder.allChannelsCategory)

        if (allCategoriesIndex < 0) {
            return
        }

        val row = categoryAdapter.get(allCategoriesIndex) as ListRow
        val channelRowAdapter = row.adapter as ArrayObjectAdapter
        val channelMediaIndex = channelRowAdapter.indexOf(channel)

        if (channelMediaIndex < 0) {
            return
        }

        // Example: if the all-channels row is row 2 and the channel sits at index 7, row 2 is
        // selected and item 7 is focused without an animated scroll.
        val holderTask = ListRowPresenter.SelectItemViewHolderTask(channelMediaIndex)
        holderTask.isSmoothScroll = false
        setSelectedPosition(allCategoriesIndex, true, holderTask)
    }

    override fun setSelectedPosition(rowPosition: Int, smooth: Boolean, rowHolderTask: Presenter.ViewHolderTask) {
        val fragment = rowsSupportFragment

        // Has no effect until the browse fragment has created its rows fragment.
        if (fragment != null) {
            fragment.setSelectedPosition(rowPosition, smooth, rowHolderTask)
        }
    }

    fun updateCategories() {
        val categories = channelMediaHolder.channelCategoryList
        val channelCategoriesBuilder = ImmutableList.builder<ChannelCategory>()

        val listRows = ArrayList<ListRow>()

        for (category in categories) {
            // Empty categories get no row and are left out of channelCategories, which keeps the
            // two lists aligned. For example, categories A(3), B(0) and C(2) give rows A and C,
            // and C is then at index 1 in both.
            if (category.channelMediaList.isEmpty()) {
                continue
            }

            channelCategoriesBuilder.add(category)

            val categoryRowAdapter = ArrayObjectAdapter(ChannelPresenter())
            categoryRowAdapter.addAll(0, category.channelMediaList)

            listRows.add(ListRow(HeaderItem(category.name), categoryRowAdapter))
        }

        channelCategories = channelCategoriesBuilder.build()
        // Every row is replaced, so the row and item selection is rebuilt from scratch.
        categoryAdapter.clear()
        categoryAdapter.addAll(0, listRows)
    }

    @Synchronized
    fun refreshRows() {
        for (i in 0 until categoryAdapter.size()) {
            val row = categoryAdapter.get(i) as ListRow
            val categoryRowAdapter = row.adapter as ArrayObjectAdapter
            // Marks every item as changed so the presenters re-bind and redraw with current data,
            // without rebuilding the rows.
            categoryRowAdapter.notifyArrayItemRangeChanged(0, categoryRowAdapter.size())
        }
    }

    private class RefreshHandler(fragment: ChannelCategorySelectorFragment) : Handler() {

        private val fragmentRef: WeakReference<ChannelCategorySelectorFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()

            when (msg.what) {
                MSG_REFRESH -> fragment?.apply {
                    synchronized(this) {
                        // Reschedules only while resumed, so the 10-second loop stops on its own
                        // after a pause, even if one message was already queued.
                        if (isResumed) {
                            refreshRows()
                            handler.sendEmptyMessageDelayed(MSG_REFRESH, INTERVAL_MS)
                        }
                    }
                }
            }
        }

        companion object {
            const val MSG_REFRESH = 0
            const val INTERVAL_MS = 10000L
        }
    }

    private inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder,
                                   item: Any?,
                                   rowViewHolder: RowPresenter.ViewHolder,
                                   row: Row) {
            // Only ChannelMedia items are forwarded; clicks on any other item type are ignored.
            when (item) {
                is ChannelMedia -> {
                    for (listener in listeners) {
                        listener.onChannelSelected(item)
                    }
                }
            }
        }
    }
}
