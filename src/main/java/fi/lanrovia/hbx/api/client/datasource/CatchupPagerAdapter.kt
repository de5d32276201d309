/*
 * Supplies four fixed pager pages: a catchup program guide and three lists of recordings ranked by
 * popularity for today, this week and all time. A mode chooses which channel list from the
 * injected ChannelMediaHolder restricts the recording queries. While a data set observer is
 * registered, the adapter listens to the holder, and each channel change re-reads the list for the
 * current mode and notifies the pager. The visible date and the mode given at construction go
 * unchanged to the guide page.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.database.DataSetObserver
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment
import fi.lanrovia.hbx.api.client.ui.epg.CatchupEpgFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date

class CatchupPagerAdapter(fm: FragmentManager,
                          private val context: Context,
                          private val imageFetcher: ImageFetcher,
                          private val channelImageFetcher: ImageFetcher,
                          visibleDate: DateTime,
                          mode: Int,
                          private val programCallbacks: ProgramCallbacksHandler.ProgramCallbacks)
    : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), ChannelMediaHolder.ChannelSetChangedListener, KoinComponent {

    /**
     * Set by applyMode; mode must be 0, 1 or 2 at construction, since any other value leaves this
     * lateinit unset and the first read in getItem throws.
     */
    private lateinit var channelList: List<ChannelMedia>
    private var mode = 0
    /**
     * Declared before init so the lazy delegate exists when init calls applyMode; moving it below
     * the init block would leave the delegate null there.
     */
    private val channelMediaHolder by inject<ChannelMediaHolder>()
    private val visibleDate: Date

    init {
        // Converted once here and never updated, so every guide page gets the construction date.
        this.visibleDate = visibleDate.toDate()
        applyMode(mode)
    }

    /**
     * Mode 0 uses the filtered list, 1 the full catchup list and 2 the ReTV list; other values
     * keep the previous list.
     */
    private fun applyMode(mode: Int) {
        this.mode = mode

        when (mode) {
            0 -> this.channelList = channelMediaHolder.filteredChannelMediaList
            1 -> this.channelList = channelMediaHolder.channelMediaListCatchup
            2 -> this.channelList = channelMediaHolder.channelMediaListReTV
        }
    }

    override fun getCount(): Int {
        // The page count is fixed and does not depend on the channel list.
        return 4
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // The position passed here is always 0.
            0 -> CatchupEpgFragment.newInstance(programCallbacks, position, visibleDate, imageFetcher, channelImageFetcher, mode)
            1 -> {
                // Today's window runs from local midnight to the next midnight in the default time
                // zone, so a request at 15:00 covers 00:00 today up to 00:00 tomorrow.
                val filter : MediaQueryFilter = MediaQueryFilter()
                        .addTerm(MediaProfileTerm.RECORDING)
                        .addTerm(OrderTerm.POPULARITY)
                        .addTerm(IntervalTerm.of(DateTime().withTimeAtStartOfDay().millis, DateTime().withTimeAtStartOfDay().plusDays(1).millis))
                        .setView(MediaQueryFilter.MediaView.FULL)
                // An empty channel list adds no channel term, so the query is then not restricted
                // by channel at all.
                if (channelList.isNotEmpty()) filter.addTerm(ChannelTerm.ofChannels(channelList))
                RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context), filter, false, R.layout.recordings_fragment_list, false, false)
            }
            2 -> {
                // The week is Joda's ISO week, so on a Wednesday the window runs from this Monday
                // 00:00 to next Monday 00:00.
                val filter : MediaQueryFilter = MediaQueryFilter()
                        .addTerm(MediaProfileTerm.RECORDING)
                        .addTerm(OrderTerm.POPULARITY)
                        .addTerm(IntervalTerm.of(DateTime().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay().millis, DateTime().withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay().plusWeeks(1).millis))
                        .setView(MediaQueryFilter.MediaView.FULL)
                if (channelList.isNotEmpty()) filter.addTerm(ChannelTerm.ofChannels(channelList))
                RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context), filter, false, R.layout.recordings_fragment_list, false, false)
            }
            3 -> {
                // All time means from the epoch (0 ms) up to the moment this page is created.
                val filter : MediaQueryFilter = MediaQueryFilter()
                        .addTerm(MediaProfileTerm.RECORDING)
                        .addTerm(OrderTerm.POPULARITY)
                        .addTerm(IntervalTerm.of(0, DateTime().millis))
                        .setView(MediaQueryFilter.MediaView.FULL)
                if (channelList.isNotEmpty()) filter.addTerm(ChannelTerm.ofChannels(channelList))
                RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(context), filter, false, R.layout.recordings_fragment_list, false, false)
            }
            else -> throw IllegalArgumentException("No such item type")
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        // The inherited result keeps existing pages in place on notifyDataSetChanged, so pages
        // already created keep the channel filter they were built with until they are recreated.
        return super.getItemPosition(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> StringService.getText(context, R.string.headline_catchup_browse)
            1 -> StringService.getText(context, R.string.headline_popular_today)
            2 -> StringService.getText(context, R.string.headline_popular_this_week)
            3 -> StringService.getText(context, R.string.headline_popular_all_time)
            else -> channelList[position].name
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The tag is overwritten on every page creation, including offscreen neighbours, so it
        // holds the position of the last page instantiated rather than the one shown.
        container.setTag(position)
        return super.instantiateItem(container, position)
    }

    override fun onChannelsUpdated() {
        try {
            // The list is replaced before notifying, so if notifyDataSetChanged throws, the new
            // list is still kept and the exception is only logged.
            applyMode(mode)
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Illegal state exception was thrown" + e.message)
        }
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        super.registerDataSetObserver(observer)
        // Notifies once right after registration, then starts listening to channel changes;
        // unregistering stops listening.
        notifyDataSetChanged()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        super.unregisterDataSetObserver(observer)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    companion object {

        private val TAG = CatchupPagerAdapter::class.java.simpleName
    }
}
