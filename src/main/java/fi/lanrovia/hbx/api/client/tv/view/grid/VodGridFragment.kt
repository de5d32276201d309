/*
 * Lists video-on-demand titles as a paged TV grid of VOD items and series buckets. As in the
 * recording grid, a page comes from a GET on bucketLink with page and limit parameters when it is
 * set, or else from a POST of a query built from filterContext. Both paths are parsed by
 * BucketPageTransform. Cards are rendered by class, with buckets and Dummy placeholders sharing
 * the VOD card size. Clicks on items and buckets are routed to their own listeners, and search
 * opens SearchActivity with the current filter.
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
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

class VodGridFragment : PaginatedGridFragment() {
    companion object {
        val TAG: String = VodGridFragment::class.java.simpleName
    }

    override fun createPresenterSelector(): PresenterSelector {
        val width = resources.getDimensionPixelSize(R.dimen.tv_vod_card_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_vod_card_height)
        // Unlike the recording grid, the bucket presenter gets no image selector, and VodPresenter
        // is built without a size.
        return ClassPresenterSelector()
            .addClassPresenter(
                MediaBucket::class.java,
                MediaBucketPresenter(width, height)
            )
            .addClassPresenter(VodMedia::class.java, VodPresenter())
            .addClassPresenter(Dummy::class.java, DummyPresenter(width, height))
    }

    override fun createQuery(page: Int): HalLoader {
        val builder: HalRequest.Builder<Page<HalResource>>
        val bt: BucketPageTransform
        val bucketLink = bucketLink

        /* Bucket link present - using GET instead of POST. */
        if (bucketLink != null) {
            // For example, page 0 with pageSize 30 appends page=0 and limit=30 to the bucket link.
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
            // The base filter selects VOD media grouped by series in partial view. No date
            // interval or channel terms apply here.
            val query = MediaQueryFilter()
                    .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                    .addTerm(GroupingTerm.SERIES)
                    .setView(MediaQueryFilter.MediaView.PARTIAL)
                    .setLimit(pageSize)
                    .setPage(page)

            // Provider, category and purchased-only terms are each added with SHOULD logic and
            // only when filterContext carries them, so an empty context sends just the base query
            // plus an order.
            if (filterContext.hasProviders()) {
                query.addTerm(ProviderTerm.of(filterContext.providers), Logic.SHOULD)
            }

            if (filterContext.hasCategories()) {
                query.addTerm(CategoryTerm.of(filterContext.categories), Logic.SHOULD)
            }

            // filterContext's order wins when it has one; otherwise results are ordered LATEST.
            query.addTerm(if (filterContext.hasOrder()) OrderTerm.of(filterContext.order) else OrderTerm.LATEST)

            // Adds the VOD access term only when the context asks for purchased items.
            if (filterContext.isPurchasedOnly)
                query.addTerm(AccessTerm.VOD, Logic.SHOULD)

            // The path comes from mediaQueryLink and is null when that link is absent.
            builder = HalRequest.builder<Page<HalResource>>()
                    .method(HalRequest.Method.POST)
                    .path(mediaQueryLink?.href)
                    .body(query)

            bt = BucketPageTransform(requireActivity())
        }

        return builder.transform(bt)
                .build()
                .toLoader(activity)
    }

    /**
     * VodMedia and MediaBucket get listeners, and Dummy placeholders get none. The bucket listener
     * receives filterContext along with the VOD type.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(
                        VodMedia::class.java, VodMediaClickListener(
                        this
                )
                )
                .addListener(
                        MediaBucket::class.java,
                        BucketClickListener(this, BucketClickListener.Type.VOD, filterContext)
                )
                .build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Search receives the title and a one-element list holding the current
                // filterContext under "contexts", the same extras the recording grid sends.
                val intent = Intent(activity, SearchActivity::class.java)
                intent.putExtra("title", filterContext.title)
                intent.putExtra("contexts", ImmutableList.of(filterContext))
                startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        // Only delegates to the base class; no extra view teardown happens here.
        super.onDestroyView()
    }
}
