/*
 * Shows recorded programs in a paginated TV grid, fetching each page with a media query narrowed
 * by the current filter context and by channel lists from channelMediaHolder. The fragment listens
 * for channel and program changes from onCreate until onDetach. When the filter needs a channel
 * list, the first load waits until onChannelsUpdated sees the list loaded. The presenter and click
 * listener selectors map each item class to its card and handler, and both depend on
 * usesChannelLogos to decide whether channel images come before media images.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform
import org.joda.time.DateTime

class RecordingAdapterFragment : PaginatedAdapterFragment(), ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {

    /**
     * Set when doInitialQuery starts a load and reset to false at the start of each doInitialQuery
     * call. onChannelsUpdated reads it so that a channel update starts a load only if none has
     * started yet.
     */
    @JvmField
    var initialLoadDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These registrations are removed in onDetach, not in onDestroyView, so callbacks can
        // still arrive between those two points.
        channelMediaHolder.registerChannelSetChangedListener(this)
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        channelMediaHolder.unregisterChannelSetChangedListener(this)
        channelMediaHolder.unregisterProgramSetChangedListener(this)
        super.onDetach()
    }

    /**
     * True only when a filter context exists, its channel type is CATCHUP and the resource flag is
     * set. A null filterContext gives false.
     */
    fun usesChannelLogos(): Boolean =
        filterContext?.let {
            it.channelType == FilterContext.ChannelType.CATCHUP &&
                resources.getBoolean(R.bool.tv_catchup_uses_channel_logos)
        }
            ?: false

    override fun createPresenterSelector(): PresenterSelector {
        val res = resources
        val cardWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val cardHeight = res.getDimensionPixelOffset(R.dimen.tv_program_card_height)
        val mediaImageSelector: OrderedImageSelector<ProgramMedia>
        // The same two selectors are listed in opposite order depending on usesChannelLogos. The
        // chosen instance is shared by recording cards and bucket cards.
        if (usesChannelLogos())
            mediaImageSelector = OrderedImageSelector(
                ImmutableList.of(
                    ProgramChannelImageSelector(),
                    MediaImageSelector()
                )
            )
        else
            mediaImageSelector = OrderedImageSelector(
                ImmutableList.of(
                    MediaImageSelector(),
                    ProgramChannelImageSelector()
                )
            )
        val presenterSelector = ClassPresenterSelector()
        presenterSelector.addClassPresenter(RecordingProgramMedia::class.java, ProgramPresenter(mediaImageSelector))
        // LinkPresenter is given the dimension resource ids, not the pixel sizes read above.
        presenterSelector.addClassPresenter(
            TVLink::class.java, LinkPresenter(
                R.dimen.tv_program_card_width, R.dimen.tv_program_card_height
            )
        )
        presenterSelector.addClassPresenter(Dummy::class.java, DummyPresenter(cardWidth, cardHeight))
        presenterSelector.addClassPresenter(
            MediaBucket::class.java,
            MediaBucketPresenter(cardWidth, cardHeight, mediaImageSelector)
        )

        return presenterSelector
    }

    override fun getClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
            .addListener(RecordingProgramMedia::class.java, RecordingMediaClickListener(this, usesChannelLogos()))
            .addListener(
                MediaBucket::class.java,
                BucketClickListener(this, BucketClickListener.Type.RECORDING, filterContext)
            )
            .addListener(TVLink::class.java, LinkClickListener(this))
            .build()
    }

    /**
     * While postponed, this returns with initialLoadDone still false and loads nothing. With
     * channel type ANY the load starts at once. Otherwise it needs the channel list loaded; if it
     * is not, onChannelsUpdated starts the load later. filterContext must be non-null here, or the
     * !! throws.
     */
    override fun doInitialQuery() {
        initialLoadDone = false
        if (isPostponed)
            return
        if (filterContext!!.channelType == FilterContext.ChannelType.ANY || channelMediaHolder.isChannelListLoaded) {
            initialLoadDone = true
            load()
        }
    }

    /**
     * Builds the request for one page. For example, at 12:00 today it asks for recordings from
     * 12:00 one year ago until 11:00 today, grouped by title, latest first, with pageSize items on
     * the given page. Favorites, channel and search terms are added only when the filter context
     * calls for them.
     */
    override fun createQuery(page: Int): HalLoader {
        val queryFilter: MediaQueryFilter
        val now = DateTime.now()

        queryFilter = MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(GroupingTerm.TITLE)
            .addTerm(OrderTerm.LATEST)
            .addTerm(IntervalTerm.of(now.minusYears(1), now.minusHours(1)))
            .setView(MediaQueryFilter.MediaView.PARTIAL)
            .setLimit(pageSize)
            .setPage(page)
        if (filterContext!!.isFavoritesOnly)
            queryFilter.addTerm(RecordSubscriptionTerm.FAVORITE)
        when (filterContext?.channelType) {
            FilterContext.ChannelType.CATCHUP -> {
                val ids = channelMediaHolder.channelMediaListCatchup
                // An empty channel list adds no channel term, so the query is then not limited to
                // any channel.
                if (!ids.isEmpty())
                    queryFilter.addTerm(ChannelTerm.ofChannels(ids))
            }
            FilterContext.ChannelType.RETV -> {
                val ids = channelMediaHolder.channelMediaListReTV
                if (!ids.isEmpty())
                    queryFilter.addTerm(ChannelTerm.ofChannels(ids))
            }
            else -> {
            }
        }
        if (filterContext?.query != null)
            queryFilter.addTerm(SearchTerm.of(filterContext!!.query))
        // The filter is sent as the POST body to mediaQueryLink, and BucketPageTransform turns the
        // response into a Page.
        return HalRequest.builder<Page<HalResource>>()
            .method(HalRequest.Method.POST)
            .path(mediaQueryLink)
            .body(queryFilter)
            .transform(BucketPageTransform(requireActivity()))
            .build()
            .toLoader(activity)
    }

    /**
     * For channel type ANY nothing happens, because doInitialQuery has already loaded. Otherwise a
     * load starts only when the list is loaded and initialLoadDone is still false.
     */
    override fun onChannelsUpdated() {
        if (filterContext!!.channelType != FilterContext.ChannelType.ANY)
            if (channelMediaHolder.isChannelListLoaded && !initialLoadDone)
                load()
    }

    /**
     * Added or changed programs are ignored. Only deletions, handled below, affect the grid.
     */
    override fun onProgramsUpdated() {
    }

    /**
     * Deletions call invalidate so that the grid does not keep showing recordings that have been
     * removed.
     */
    override fun onProgramsDeleted() {
        invalidate()
    }
}
