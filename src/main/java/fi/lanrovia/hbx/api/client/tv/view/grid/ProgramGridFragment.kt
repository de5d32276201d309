/*
 * Fills a grid with program media and media buckets, one page at a time. A page is fetched either
 * from a bucket link, using page and limit query parameters, or by posting a media query filter
 * built from the current filter context to the media query link. Presenters and click listeners
 * are chosen by item class. The search button opens SearchActivity with the filter context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

class ProgramGridFragment : PaginatedGridFragment() {

    /**
     * The page number is passed through unchanged. With bucketLink set, page 2 appends
     * page=2&limit=32 to that link's existing query.
     */
    override fun createQuery(page: Int): HalLoader {
        val loader: HalLoader;
        if (bucketLink != null) {
            // Query parameters are appended to any that bucketLink already has, and existing ones
            // are not replaced.
            val otherUri = Uri.parse(bucketLink).buildUpon()
                    .appendQueryParameter("page", page.toString())
                    .appendQueryParameter("limit", pageSize.toString())
                    .build()
            loader = HalRequest.builder<Page<HalResource>>()
                    .method(HalRequest.Method.GET)
                    .path(otherUri.toString())
                    .transform(BucketPageTransform(requireActivity()))
                    .build()
                    .toLoader(activity)
        } else {
            // The base filter asks for program media grouped by title, in the partial view, with
            // page and limit matching the grid's paging.
            val filter: MediaQueryFilter = MediaQueryFilter()
                    .addTerm(MediaProfileTerm.PROGRAM)
                    .addTerm(GroupingTerm.TITLE)
                    .setView(MediaQueryFilter.MediaView.PARTIAL)
                    .setLimit(pageSize)
                    .setPage(page)
            // Channels are filtered only when some are selected. An empty set means every channel.
            if (!filterContext.channels.isEmpty()) {
                filter.addTerm(ChannelTerm.ofIds(filterContext.channels))
            }
            // When the context sets no order, results are sorted oldest first.
            if (filterContext.hasOrder()) {
                filter.addTerm(OrderTerm.of(filterContext.order))
            } else {
                filter.addTerm(OrderTerm.OLDEST)
            }
            // A date interval is added only when both bounds are present. A single bound is
            // ignored.
            if (filterContext.beforeDate.isPresent && filterContext.afterDate.isPresent) {
                filter.addTerm(IntervalTerm.of(filterContext.afterDate.get(), filterContext.beforeDate.get()))
            }
            // The link comes from the root load. PaginatedGridFragment creates the query fragment
            // only after that link is non-null.
            loader = HalRequest.builder<Page<HalResource>>()
                    .method(HalRequest.Method.POST)
                    .path(mediaQueryLink?.href)
                    .body(filter)
                    .transform(BucketPageTransform(requireActivity()))
                    .build()
                    .toLoader(activity)
        }
        return loader
    }

    /**
     * Dummy cards use the same size as bucket cards.
     */
    override fun createPresenterSelector(): PresenterSelector {
        val cardWidth: Int = resources.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val cardHeight: Int = resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
        val selector = ClassPresenterSelector()
        selector.addClassPresenter(ProgramMedia::class.java, ProgramPresenter())
        selector.addClassPresenter(
                MediaBucket::class.java,
                MediaBucketPresenter(cardWidth, cardHeight))
        selector.addClassPresenter(
                Dummy::class.java,
                DummyPresenter(cardWidth, cardHeight)
        )
        return selector
    }

    /**
     * Dummy items get no listener. Buckets open with the PROGRAM type and the current filter
     * context.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(
                        ProgramMedia::class.java,
                        ProgramMediaClickListener(this)
                ).addListener(
                        MediaBucket::class.java,
                        BucketClickListener(this, BucketClickListener.Type.PROGRAM, filterContext)
                ).build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes the context's title and a single-element list holding the context.
                val intent = Intent(activity, SearchActivity::class.java)
                intent.putExtra("title", filterContext.title)
                intent.putExtra("contexts", ImmutableList.of(filterContext))
                startActivity(intent)
            }
        }
    }
}
