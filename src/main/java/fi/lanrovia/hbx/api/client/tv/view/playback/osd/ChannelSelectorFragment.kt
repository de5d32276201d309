/*
 * Shows the device-playable channels from the injected ChannelMediaHolder in a Leanback vertical
 * grid, and tells each registered ChannelSelector.Listener when a channel item is clicked.
 * onCreate builds the grid, fills the adapter and subscribes to channel-set changes, and onDestroy
 * undoes the subscription. A channel update refills the adapter, while a program update only
 * rebinds the existing items. While the fragment is resumed, a FragmentHandler message loop
 * rebinds every item every ten seconds; onResume starts it, onPause stops it, and both sides lock
 * on the fragment.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.os.Handler
import android.os.Message

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

import java.lang.ref.WeakReference

import org.koin.android.ext.android.inject

class ChannelSelectorFragment : VerticalGridSupportFragment(), ChannelSelector, ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {

    companion object {
        private val TAG = ChannelSelectorFragment::class.java.simpleName
    }

    /**
     * Injected through Koin; it supplies the channel list and is the object this fragment
     * subscribes to for channel-set changes.
     */
    val channelMediaHolder: ChannelMediaHolder by inject()

    private lateinit var channelAdapter: ArrayObjectAdapter
    private lateinit var handler: FragmentHandler

    /**
     * A set, so adding the same listener twice has no effect and addChannelSelectionListener then
     * returns false.
     */
    private val listeners: MutableSet<ChannelSelector.Listener> = HashSet()

    override fun addChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.add(listener)
    }

    /**
     * Message 0 is the only message used. The hasMessages check keeps a second resume from queuing
     * a parallel ten-second loop, and removing the message on pause ends the loop before its next
     * tick.
     */
    @Synchronized
    private fun setProgressUpdating(updating: Boolean) {
        if (updating) {
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 10 * 1000L)
            }
        } else {
            handler.removeMessages(0)
        }
    }

    private fun reloadChannels() {
        // Clearing and then adding the whole list rebuilds every item, so entries that have left
        // the filtered list are dropped.
        channelAdapter.clear()
        channelAdapter.addAll(0, channelMediaHolder.filteredChannelMediaListPlayableOnDevice)
    }

    override fun onChannelsUpdated() {
        reloadChannels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = FragmentHandler(this)

        title = StringService.getText(activity, R.string.menu_channels)
        channelAdapter = ArrayObjectAdapter(ChannelPresenter())

        val presenter = VerticalGridPresenter()
        presenter.numberOfColumns = resources.getInteger(R.integer.tv_grid_columns)
        gridPresenter = presenter
        adapter = channelAdapter

        reloadChannels()

        onItemViewClickedListener = ItemClickListener()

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
        setProgressUpdating(false)

        super.onPause()
    }

    override fun onProgramsDeleted() {
        reloadChannels()
    }

    override fun onProgramsUpdated() {
        // Only rebinds the existing items, so changed program data is shown without changing which
        // channels are listed.
        channelAdapter.notifyArrayItemRangeChanged(0, channelAdapter.size())
    }

    override fun onResume() {
        super.onResume()

        setProgressUpdating(true)
    }

    override fun removeChannelSelectionListener(listener: ChannelSelector.Listener): Boolean {
        return listeners.remove(listener)
    }

    override fun setFocusedChannel(channel: ChannelMedia) {
        // indexOf compares by equals; a channel that is not in the current list leaves the
        // selection unchanged.
        val index = channelAdapter.indexOf(channel)
        if (index < 0) return

        setSelectedPosition(index)
    }

    // Periodically refreshes the channel items while the fragment is resumed
    private class FragmentHandler(fragment: ChannelSelectorFragment) : Handler() {

        /**
         * Held weakly so that a queued delayed message does not keep a destroyed fragment in
         * memory; if the fragment has been collected, the message does nothing.
         */
        private val fragmentRef: WeakReference<ChannelSelectorFragment> = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()

            if (fragment != null) {
                when (msg.what) {
                    0 -> synchronized(fragment) {
                        // Checked under the same lock that setProgressUpdating takes, so a message
                        // delivered after onPause neither rebinds the items nor schedules the next
                        // tick.
                        if (fragment.isResumed) {
                            fragment.channelAdapter.notifyArrayItemRangeChanged(0, fragment.channelAdapter.size())
                            fragment.handler.sendEmptyMessageDelayed(0, 10 * 1000L)
                        }
                    }
                }
            }
        }
    }

    private inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder,
                                   item: Any?,
                                   rowViewHolder: RowPresenter.ViewHolder?,
                                   row: Row?) {

            // Items that are not channels are ignored; each listener receives the clicked channel,
            // in the set's unspecified order.
            if (item is ChannelMedia) {
                for (listener in listeners) {
                    listener.onChannelSelected(item)
                }
            }
        }
    }
}
