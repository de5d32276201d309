/*
 * Shows a channel row made of three fixed navigation links followed by the channels the holder
 * reports as playable on this device. Each item is drawn by the presenter for its class and
 * clicked through the listener for its class. The row is built in onCreate and rebuilt whenever
 * the holder reports a channel set change, until onDestroy unregisters. While resumed, a handler
 * holding the fragment weakly makes the adapter rebind every card on a timer; onResume starts it
 * and onPause stops it.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle
import android.os.Handler
import android.os.Message

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ObjectAdapter

import com.google.common.collect.ImmutableList

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia

import java.lang.ref.WeakReference

class ChannelAdapterFragment : AbstractAdapterFragment(), ChannelMediaHolder.ChannelSetChangedListener {

    /**
     * Created in onCreate, so scheduleRefresh must not run before then or the lateinit access
     * throws.
     */
    private lateinit var handler: RefreshHandler

    private lateinit var channelAdapter: ArrayObjectAdapter

    /**
     * Locks the fragment, the same monitor the handler takes, so scheduling and the timer callback
     * don't interleave. Enabling does nothing if message 0 is already queued, so repeated resumes
     * keep a single chain.
     */
    @Synchronized
    fun scheduleRefresh(enable: Boolean) {
        if (enable) {
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessageDelayed(0, 2000)
            }
        } else {
            handler.removeMessages(0)
        }
    }

    /**
     * The weak reference lets a destroyed fragment be collected while a message is pending; a
     * cleared reference turns the message into a no-op.
     */
    class RefreshHandler(reference: WeakReference<ChannelAdapterFragment>) : Handler() {
        val fragmentRef: WeakReference<ChannelAdapterFragment>

        init {
            fragmentRef = reference
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                val fragment = fragmentRef.get()
                fragment?.let { f ->
                    synchronized(f) {
                        // Only a resumed fragment rebinds and reschedules, so the chain ends once
                        // the fragment stops being resumed. For example, a resume at t=0 gives
                        // refreshes at 2 s, 12 s, 22 s and so on.
                        if (fragment.isResumed) {
                            fragment.channelAdapter.notifyArrayItemRangeChanged(0, fragment.channelAdapter.size())
                            fragment.handler.sendEmptyMessageDelayed(0, 10000) // 10 secs
                        }
                    }
                }
            }
        }
    }

    override val adapter: ObjectAdapter
        get() = channelAdapter

    override fun getClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(ChannelMedia::class.java, ChannelMediaClickListener(this))
                .addListener(TVLink::class.java, LinkClickListener(this))
                .build()
    }

    /**
     * Clears the row, then inserts at 0 in this order: the channels link, the now/next EPG link,
     * the programs link with a PROGRAM filter for any channel type, then the playable channels in
     * holder order. A resource flag decides whether the channels link is the category type or the
     * grid type. With no playable channels, the row still holds the three links.
     */
    fun populateRows() {
        val channelMedias = channelMediaHolder.channelMediaListPlayableOnDevice
        channelAdapter.clear()
        channelAdapter.addAll(
            0,
            ImmutableList.builder<Any>()
                .add(
                    TVLink.builder()
                        .type(if (resources.getBoolean(R.bool.uses_channel_category_filters)) TVLink.Type.CHANNEL_CATEGORIES else TVLink.Type.CHANNEL_GRID)
                        .title(StringService.getText(activity, R.string.menu_channels))
                        .subtitle(StringService.getText(activity, R.string.menu_sub_channels))
                        .image(R.drawable.tv_channels)
                        .build()
                )
                .add(
                    TVLink.builder()
                        .type(TVLink.Type.EPG_CURRENT_NEXT)
                        .title(StringService.getText(activity, R.string.menu_now))
                        .subtitle(StringService.getText(activity, R.string.menu_sub_now))
                        .image(R.drawable.tv_epg)
                        .build()
                )
                .add(
                    TVLink.builder()
                        .type(TVLink.Type.EPG_PROGRAMS)
                        .title(StringService.getText(activity, R.string.general_programs))
                        .subtitle(StringService.getText(activity, R.string.menu_sub_program))
                        .image(R.drawable.tv_epg)
                        .filterContext(
                            FilterContext.builder()
                                .type(FilterContext.Profile.PROGRAM)
                                .channelType(FilterContext.ChannelType.ANY)
                                .build()
                        )
                        .build()
                )
                .addAll(channelMedias)
                .build()
        )
    }

    // Implements ChannelSetChangedListener
    override fun onChannelsUpdated() {
        populateRows()
    }

    /**
     * channelAdapter must exist before populateRows fills it. onLoad runs last, so a listener only
     * hears of it if it was set before onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize stuff
        handler = RefreshHandler(WeakReference(this))

        // Create root adapter
        val cardPresenterSelector = ClassPresenterSelector()
        cardPresenterSelector.addClassPresenter(
            TVLink::class.java,
            LinkPresenter(R.dimen.tv_channel_card_width, R.dimen.tv_channel_card_height)
        )
        cardPresenterSelector.addClassPresenter(ChannelMedia::class.java, ChannelPresenter())
        channelAdapter = ArrayObjectAdapter(cardPresenterSelector)

        populateRows()
        channelMediaHolder.registerChannelSetChangedListener(this)

        onLoad()
    }

    /**
     * Pairs with the registration in onCreate; tearing down only the view leaves the listener
     * registered.
     */
    override fun onDestroy() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // Stop refreshing
        scheduleRefresh(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Start refreshing
        scheduleRefresh(true)
    }
}
