/*
 * Shows a paged video-on-demand grid. Each page is a POST media query built from the fragment's
 * filter context and turned into a page of HAL resources. The presenter selector and the
 * click-listener selector each map item classes to handlers. TVLink, VodMedia and MediaBucket have
 * both a presenter and a click listener. Dummy has only a presenter, so it renders but gets no
 * click handler here.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

class VodAdapterFragment : PaginatedAdapterFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createPresenterSelector(): PresenterSelector {
        val res = resources
        // Card size is resolved to pixels once and shared by the dummy and bucket presenters;
        // LinkPresenter is passed the dimension resource ids instead.
        val width = res.getDimensionPixelOffset(R.dimen.tv_vod_card_width)
        val height = res.getDimensionPixelOffset(R.dimen.tv_vod_card_height)

        val selector = ClassPresenterSelector()
        selector.addClassPresenter(TVLink::class.java, LinkPresenter(R.dimen.tv_vod_card_width, R.dimen.tv_vod_card_height))
        selector.addClassPresenter(VodMedia::class.java, VodPresenter())
        selector.addClassPresenter(Dummy::class.java, DummyPresenter(width, height))

        val mediaBucketPresenter = MediaBucketPresenter(width, height)
        selector.addClassPresenter(MediaBucket::class.java, mediaBucketPresenter)

        return selector
    }

    /**
     * Builds the query for one page: the limit is pageSize and the page number comes from the
     * caller, so with a pageSize of 20, page 2 asks for the third block of 20 items if pages start
     * at 0.
     */
    override fun createQuery(page: Int): HalLoader {
        // Base terms: VOD media profile, newest first, grouped by series, partial view.
        var queryFilter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                .addTerm(OrderTerm.LATEST)
                .addTerm(GroupingTerm.SERIES)
                .setView(MediaQueryFilter.MediaView.PARTIAL)
                .setLimit(pageSize)
                .setPage(page)
        // The filter context must be set before any page is requested; a null value throws here.
        val filterContext = filterContext!!
        if (filterContext.query != null) {
            // The search term is added with the default addTerm overload, while provider, category
            // and purchased-only terms below are added as Logic.SHOULD.
            queryFilter.addTerm(SearchTerm.of(filterContext.query))
        }
        if (filterContext.hasProviders()) {
            queryFilter.addTerm(ProviderTerm.of(filterContext.providers), Logic.SHOULD)
        }
        if (filterContext.hasCategories()) {
            queryFilter.addTerm(CategoryTerm.of(filterContext.categories), Logic.SHOULD)
        }
        if (filterContext.isPurchasedOnly) {
            queryFilter.addTerm(AccessTerm.VOD, Logic.SHOULD)
        }
        val tagLink = mediaQueryLink
        // POSTs the filter to the media query link, and BucketPageTransform turns the response
        // into a Page of HAL resources, wrapped as a loader for the activity.
        return HalRequest.builder<Page<HalResource>>()
                .method(HalRequest.Method.POST)
                .path(tagLink)
                .body(queryFilter)
                .transform(BucketPageTransform(requireActivity()))
                .build()
                .toLoader(activity)
    }

    override fun getClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(MediaBucket::class.java, BucketClickListener(this, BucketClickListener.Type.VOD, filterContext))
                .addListener(VodMedia::class.java, VodMediaClickListener(this))
                .addListener(TVLink::class.java, LinkClickListener(this))
                .build()
    }
}
