/*
 * Lists recordings as a paged TV grid of programs and title buckets. A page comes from a GET on
 * bucketLink with page and limit parameters when that link is set; otherwise it comes from a POST
 * of a recording query built from filterContext and the channel lists of the injected
 * ChannelMediaHolder. The fragment registers with that holder in onCreate and unregisters in
 * onDetach. While registered, a deletion invalidates the grid and an update is ignored.
 * usesChannelLogos decides both the image order of the cards and how RecordingMediaClickListener
 * is built.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

class RecordingGridFragment : PaginatedGridFragment(), ChannelMediaHolder.ProgramSetChangedListener {
    companion object {
        val TAG: String = RecordingGridFragment::class.java.simpleName
    }

    /**
     * Injected by Koin. It supplies the catch-up and ReTV channel lists used when no explicit
     * channels are filtered, and it delivers the program-change callbacks handled below.
     */
    val channelMediaHolder: ChannelMediaHolder by inject()

    override fun createPresenterSelector(): PresenterSelector {
        val width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
        // Both branches use the same two selectors, and only their order in the list changes. The
        // channel logo comes first only for a CATCHUP context with tv_catchup_uses_channel_logos
        // set.
        val imageSelector = if (usesChannelLogos()) {
            /* Favor channel logos. */
            OrderedImageSelector(
                listOf<ImageSelector<ProgramMedia>>(
                    ProgramChannelImageSelector(),
                    MediaImageSelector()
                )
            )
        } else {
            /* Default: favor program image. */
            OrderedImageSelector(
                listOf<ImageSelector<ProgramMedia>>(
                    MediaImageSelector(),
                    ProgramChannelImageSelector()
                )
            )
        }
        // One imageSelector is shared by program cards and bucket cards, so both pick images the
        // same way. Buckets and Dummy placeholders both use the program card size.
        return ClassPresenterSelector()
            .addClassPresenter(RecordingProgramMedia::class.java, ProgramPresenter(imageSelector))
            .addClassPresenter(
                MediaBucket::class.java,
                MediaBucketPresenter(width, height, imageSelector)
            )
            .addClassPresenter(Dummy::class.java, DummyPresenter(width, height))
    }

    override fun createQuery(page: Int): HalLoader {
        val builder: HalRequest.Builder<Page<HalResource>>
        val bt: BucketPageTransform
        // A local copy lets Kotlin smart-cast the property to non-null inside the branch.
        val bucketLink = bucketLink

        /* Bucket link present - using GET instead of POST. */
        if (bucketLink != null) {
            // For example, page 2 with pageSize 20 appends page=2 and limit=20 to whatever query
            // the bucket link already carries.
            val uri = Uri.parse(bucketLink)
                .buildUpon()
                .appendQueryParameter("page", page.toString())
                .appendQueryParameter("limit", pageSize.toString())
                .build()

            builder = HalRequest.builder<Page<HalResource>>()
                .method(HalRequest.Method.GET)
                .path(uri.toString())

            bt = BucketPageTransform(requireActivity())

        } else {
            // Unset bounds fall back to the epoch and to the start of tomorrow, so by default
            // every recording up to the end of today is included. For example, at 15:30 the upper
            // bound is the coming midnight.
            val after = filterContext.afterDate.or(DateTime(0L))
            val before = filterContext.beforeDate.or(DateTime.now().plusDays(1).withTimeAtStartOfDay())

            // The query selects recordings grouped by title in partial view. After the favorites
            // check below, the order term is added: filterContext's order if it has one, else
            // LATEST.
            val query = MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(GroupingTerm.TITLE)
                .addTerm(IntervalTerm.of(after, before))
                .setView(MediaQueryFilter.MediaView.PARTIAL)
                .setLimit(pageSize)
                .setPage(page)

            if (filterContext.isFavoritesOnly) {
                query.addTerm(RecordSubscriptionTerm.FAVORITE)
            }

            /* Orders. */
            query.addTerm(if (filterContext.hasOrder()) OrderTerm.of(filterContext.order) else OrderTerm.LATEST)

            /* Channels. */
            if (filterContext.channels.isNotEmpty()) {
                // Explicit channel ids take precedence, and the holder's lists are consulted only
                // when filterContext names no channels.
                query.addTerm(ChannelTerm.ofIds(filterContext.channels))
            } else {
                val holder = channelMediaHolder
                // If the selected list is empty, or the type is neither CATCHUP nor RETV, no
                // channel term is added and the query is not limited by channel.
                when (filterContext.channelType) {
                    FilterContext.ChannelType.CATCHUP -> {
                        val cl = holder.channelMediaListCatchup
                        if (cl.isNotEmpty()) query.addTerm(ChannelTerm.ofChannels(cl))
                    }
                    FilterContext.ChannelType.RETV -> {
                        val cl = holder.channelMediaListReTV
                        if (cl.isNotEmpty()) query.addTerm(ChannelTerm.ofChannels(cl))
                    }
                    else -> {
                        /* no-op */
                    }
                }
            }

            // The same media query link path as in the provider grid, but this request is sent
            // with the filter as its body.
            builder = HalRequest.builder<Page<HalResource>>()
                .method(HalRequest.Method.POST)
                .path(mediaQueryLink?.href)
                .body(query)

            bt = BucketPageTransform(requireActivity())
        }

        // Both branches attach a BucketPageTransform, so GET and POST responses are parsed the
        // same way into programs and buckets.
        return builder.transform(bt)
            .build()
            .toLoader(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration is paired with the removal in onDetach, which runs after onDestroy.
        // Moving either call would leave this fragment registered or unregister it twice.
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    override fun onDetach() {
        channelMediaHolder.unregisterProgramSetChangedListener(this)
        super.onDetach()
    }

    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
            .addListener(
                RecordingProgramMedia::class.java, RecordingMediaClickListener(
                    this,
                    usesChannelLogos()
                )
            )
            .addListener(
                MediaBucket::class.java,
                BucketClickListener(this, BucketClickListener.Type.RECORDING, filterContext)
            )
            .build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Search receives the current title and a one-element list holding this
                // filterContext under "contexts".
                val intent = Intent(activity, SearchActivity::class.java)
                intent.putExtra("title", filterContext.title)
                intent.putExtra("contexts", ImmutableList.of(filterContext))
                startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Updates are ignored; only deletions reload the grid.
     */
    override fun onProgramsUpdated() {

    }

    override fun onProgramsDeleted() {
        // Reloads the grid through the base class, so deleted recordings drop out of the pages.
        invalidate()
    }

    fun usesChannelLogos(): Boolean {
        // Both conditions must hold: a CATCHUP context and the resource flag. Any other channel
        // type keeps program images first.
        return filterContext.channelType == FilterContext.ChannelType.CATCHUP
                && resources.getBoolean(R.bool.tv_catchup_uses_channel_logos)
    }
}
