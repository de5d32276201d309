/*
 * Shows a leanback grid of channel tiles taken from an injected ChannelMediaHolder, using either
 * its filtered or its full playable list as a fragment argument decides. onCreate builds the
 * adapter, fills it and registers for channel and category change callbacks, which reload the
 * list; onDestroy unregisters them. While the fragment is resumed, a Handler redraws every tile 2
 * seconds after resume and then every 10 seconds, and pausing stops it.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

/**
 * TV-optimized channel grid fragment. Shows channel tiles in a browsing friendly way.
 */
class ChannelGridFragment : AbstractGridFragment(), ChannelMediaHolder.ChannelSetChangedListener,
    ChannelMediaHolder.CategorySetChangedListener {

    companion object {
        /**
         * Read in onCreate with a default of false; GridActivity writes the same string when it
         * builds the arguments.
         */
        const val KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList"
    }

    @Synchronized
    fun setProgressUpdatesEnabled(enabled: Boolean) {
        if (enabled) {
            // The hasMessages check keeps repeated resumes from starting a second chain of ticks.
            if (!handler.hasMessages(FragmentHandler.HANDLER_MSG_UPDATE_PROGRESS)) {
                handler.sendEmptyMessageDelayed(FragmentHandler.HANDLER_MSG_UPDATE_PROGRESS, FragmentHandler.HANDLER_UPDATE_PROGRESS_INITIAL_DELAY)
            }
        } else {
            // Each tick reschedules only itself, so removing the queued message ends the whole
            // chain.
            handler.removeMessages(FragmentHandler.HANDLER_MSG_UPDATE_PROGRESS)
        }
    }

    fun createPresenterSelector(): PresenterSelector {
        val presenterSelector = ClassPresenterSelector()
        presenterSelector.addClassPresenter(ChannelMedia::class.java, ChannelPresenter())
        return presenterSelector
    }

    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
            .addListener(
                ChannelMedia::class.java,
                ChannelMediaClickListener(this)
            )
            .build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        return View.OnClickListener {
        }
    }

    /**
     * Loads the playable channel media data into the adapter.
     */
    fun reloadChannels() {
        val channels: List<ChannelMedia> = if (filteredChannelList) {
            channelMediaHolder.filteredChannelMediaListPlayableOnDevice
        } else {
            channelMediaHolder.channelMediaListPlayableOnDevice
        }
        // Clearing and then adding at index 0 replaces the full content; an empty source list
        // leaves an empty grid.
        channelAdapter.clear()
        channelAdapter.addAll(0, channels)
    }

    // Refreshes all tiles so that their progress is redrawn.
    private fun updateProgress() {
        // Rebinds every tile without adding or removing items, so presenters redraw their progress
        // in place.
        channelAdapter.notifyArrayItemRangeChanged(0, channelAdapter.size())
    }

    override fun onCategoriesUpdated() {
        if (filteredChannelList) {
            // Only need to update the channel listing if categories were updated while in filtered channel list mode.
            reloadChannels()
        }
    }

    override fun onChannelsUpdated() {
        // Channels updated. Load the data to fragment.
        reloadChannels()
    }

    val channelMediaHolder: ChannelMediaHolder by inject()

    private lateinit var handler: FragmentHandler
    private var filteredChannelList = false

    private lateinit var channelAdapter: ArrayObjectAdapter

    /**
     * The weak reference lets the fragment be collected while a message is still queued;
     * requireNotNull then throws IllegalArgumentException inside handleMessage.
     */
    private class FragmentHandler(fragment: ChannelGridFragment) : Handler() {
        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = requireNotNull(fragmentRef.get())
            when (msg.what) {
                HANDLER_MSG_UPDATE_PROGRESS -> synchronized(fragment) {
                    // A tick that arrives when the fragment is not resumed neither redraws nor
                    // reschedules, so the chain stops there.
                    if (fragment.isResumed) {
                        fragment.updateProgress()
                        fragment.handler
                            .sendEmptyMessageDelayed(
                                HANDLER_MSG_UPDATE_PROGRESS, HANDLER_UPDATE_PROGRESS_DELAY
                            )
                    }
                }
            }
        }

        companion object {
            const val HANDLER_MSG_UPDATE_PROGRESS = 0

            /**
             * Ten seconds between redraws once the chain is running.
             */
            const val HANDLER_UPDATE_PROGRESS_DELAY = 10L * 1000
            /**
             * Two seconds from resume to the first redraw.
             */
            const val HANDLER_UPDATE_PROGRESS_INITIAL_DELAY = 2L * 1000
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handler must exist before onResume calls setProgressUpdatesEnabled.
        handler = FragmentHandler(this)
        filteredChannelList = requireArguments().getBoolean(KEY_FILTERED_CHANNEL_LIST, false)
        channelAdapter = ArrayObjectAdapter(createPresenterSelector())

        // Filled before being set as the adapter, so the grid first appears with its channels.
        reloadChannels()
        adapter = channelAdapter

        // These registrations pair with the unregistrations in onDestroy, so change callbacks can
        // reload the list for the fragment's whole life.
        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerCategorySetChangedListener(this)

        // The entrance transition starts 500 ms after onCreate, posted on the looper of the
        // creating thread.
        Handler().postDelayed(
            {
                startEntranceTransition()
            },
            500
        )
    }

    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterCategorySetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        setProgressUpdatesEnabled(false)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        setProgressUpdatesEnabled(true)
    }
}
