/*
 * Splits the channel list from ChannelMediaHolder into pages of tabloidsPerPage channels and
 * serves each page to a pager as a TabloidEpgFragment. pageCount is cached, so updatePageCount
 * must run before notifyDataSetChanged whenever the page size or channels change. getItemPosition
 * checks each live fragment against the current page size and channel count so that stale pages
 * are rebuilt. Registering an observer also subscribes the adapter to channel set changes from the
 * holder.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.database.DataSetObserver
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.primitives.Ints
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgFragment
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import org.joda.time.DateTime
import org.joda.time.DateTimeComparator
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date
import java.util.LinkedList
import kotlin.math.abs
import kotlin.math.floor

class EpgCollectionPagerAdapter(
    fm: FragmentManager,
    mContext: Context,
    mImageFetcher: ImageFetcher,
    mTabloidsPerPage: Int,
    visibleDate: DateTime,
    mMode: Int,
    mOnNow: Boolean) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT),
    ChannelMediaHolder.ChannelSetChangedListener, KoinComponent {
    private var context: Context = mContext
    private var imageFetcher: ImageFetcher = mImageFetcher
    private var visibleDate: Date = visibleDate.toDate()
    /**
     * A different value recomputes the page count before notifying, so the pager sees the new
     * count; an equal value does nothing.
     */
    var tabloidsPerPage: Int = mTabloidsPerPage
        set(value) {
            if (field != value) {
                field = value
                updatePageCount()
                notifyDataSetChanged()
            }
        }

    private var mode = mMode
    private var onNow = mOnNow

    private val channelMediaHolder: ChannelMediaHolder by inject()
    
    /**
     * Read once at construction for the given mode; page count, slicing and page lookup all work
     * on this list.
     */
    private var channels: List<ChannelMedia> = channelMediaHolder.getChannelList(context, mode)
    private var pageCount: Int = 0

    init {
        updatePageCount()
    }

    /**
     * Sets the visible date.
     *
     * @param newVisibleDate the date to show; replaced by the current time if the mode does not allow it
     * @return true if the date changed and the data set was notified
     */
    fun setDate(newVisibleDate: DateTime): Boolean {
        var isChanged: Boolean
        var internalVisibleDate = newVisibleDate.toDate()
        var beginningOfToday = DateTime.now().toDate()
        var internalJumpToday: Boolean
        // mode 0: program guide, mode 1: catch-up guide
        if (this.mode == 0) {
            // Compares calendar days only. With its flag set, a program guide date before today
            // jumps to now, and so does a catch-up guide date after today; other modes never jump.
            internalJumpToday = context.resources.getBoolean(R.bool.program_guide_only_show_future_dates)
                    && DateTimeComparator.getDateOnlyInstance().compare(newVisibleDate, beginningOfToday)  < 0
        } else if (this.mode == 1) {
            internalJumpToday  = context.resources.getBoolean(R.bool.catchup_guide_never_show_future_dates)
                    && DateTimeComparator.getDateOnlyInstance().compare(newVisibleDate, beginningOfToday)  > 0
        }
        else
        {
            internalJumpToday = false
        }
        if (internalJumpToday) {
            internalVisibleDate = DateTime.now().toDate()
        }
        // Only a change of calendar day counts: moving from 09:00 to 18:00 on the same day returns
        // false, notifies nothing and keeps the stored time.
        if (DateTimeComparator.getDateOnlyInstance()
                .compare(visibleDate, internalVisibleDate) != 0) {
            visibleDate = internalVisibleDate
            notifyDataSetChanged()
            isChanged = true
        } else {
            isChanged = false
        }
        return isChanged
    }

    private fun getPageChannels(pageIndex: Int): List<ChannelMedia> {
        // Example: with 10 channels at 4 per page, page 2 gives subList(8, min(12, 10)), which is
        // channels 8 and 9.
        return channels.subList(
            pageIndex * tabloidsPerPage,
            Ints.min(
                pageIndex * tabloidsPerPage + tabloidsPerPage,
                channels.size
            )
        )
    }

    private fun updatePageCount() {
        // Rounds up so that a partial last page counts: 10 channels at 4 per page gives ceil(2.5)
        // = 3 pages.
        pageCount = Math.ceil(channels.size * 1.0/ tabloidsPerPage * 1.0).toInt()
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun getItem(position: Int): Fragment {
        val tabloidEpgFragment = TabloidEpgFragment.newInstance(
            position * tabloidsPerPage,
            tabloidsPerPage,
            visibleDate,
            imageFetcher,
            mode,
            onNow)
        return tabloidEpgFragment
    }

    override fun getItemPosition(item: Any): Int {
        val tabloidEpgFragment = item as TabloidEpgFragment
        // POSITION_NONE makes the pager drop and recreate a fragment built for another page size
        // or channel count; otherwise the base result keeps it.
        return if (tabloidEpgFragment.channelsPerPage != tabloidsPerPage ||
        tabloidEpgFragment.numberOfChannelsWhenCreated != channels.size
        ) POSITION_NONE else super.getItemPosition(item)
    }

    fun getPageImages(position: Int): List<String> {
        val pageChannels = getPageChannels(position)
        var channelImageList = LinkedList<String>()
        for (channel in pageChannels) {
            // Channels without a large logo URI are skipped, so the list can be shorter than the
            // page.
            channel.channelLogoLargeUri?.let { channelImageList.add(it) }
        }
        return channelImageList
    }

    fun getPageOf(channel: ChannelMedia?): Int {
        // The page is the channel's list index divided by the page size, rounded down: index 9 at
        // 4 per page is page 2.
        return abs(floor(channels.indexOf(channel) * 1.0 / tabloidsPerPage * 1.0)).toInt()
    }

    override fun getPageTitle(position: Int): CharSequence {
        val pageChannels = getPageChannels(position)
        val pageTitle = StringBuilder()
            .append(" ")
            .append(pageChannels[0].name)
            .append(" #").append(position)
            .toString();
        return SpannableStringBuilder(pageTitle)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The container's tag holds the position of the most recently instantiated page.
        container.tag = position
        return super.instantiateItem(container, position)
    }

    override fun onChannelsUpdated() {
        // The page count is recomputed before notifying. An IllegalStateException from the
        // notification is logged with its message rather than propagated.
        updatePageCount()
        try {
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            Log.w(TAG, StringBuilder().append("Illegal state exception was thrown").append(e.message).toString())
        }
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        super.registerDataSetObserver(observer)
        // Notifies right after registration so the new observer sees the current state, then
        // subscribes to the holder.
        notifyDataSetChanged()
        channelMediaHolder.registerChannelSetChangedListener(this)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        super.unregisterDataSetObserver(observer)
        channelMediaHolder.unregisterChannelSetChangedListener(this)
    }

    companion object {
        private val TAG = EpgCollectionPagerAdapter::class.java.simpleName
    }
}
