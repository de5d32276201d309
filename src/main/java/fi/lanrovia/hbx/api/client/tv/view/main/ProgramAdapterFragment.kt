/*
 * Supplies the paging base class with a presenter per item class, a loader per page number and a
 * click listener per item class for program media. Each page is fetched by POSTing a media query
 * filter to mediaQueryLink, and BucketPageTransform turns the response into a Page of HAL
 * resources. The filter starts from fixed terms and pageSize, then adds search, order and
 * date-interval terms from filterContext, so filterContext must be set before any page is
 * requested. Program and bucket cards share one image chooser, and dummy and bucket cards take the
 * same card size from resources.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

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
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform

class ProgramAdapterFragment : PaginatedAdapterFragment() {

    companion object {}

    override fun createPresenterSelector(): PresenterSelector {
        val res = resources
        val width = res.getDimensionPixelSize(R.dimen.tv_program_card_width)
        val height = res.getDimensionPixelSize(R.dimen.tv_program_card_height)

        // The selectors are handed over in this order, channel selector first, and this one
        // instance serves both the program and the bucket presenter.
        val imageChooser = OrderedImageSelector(ImmutableList.of(ProgramChannelImageSelector(),
                MediaImageSelector()))

        val psel = ClassPresenterSelector()
        psel.addClassPresenter(Dummy::class.java, DummyPresenter(width, height))
        psel.addClassPresenter(ProgramMedia::class.java, ProgramPresenter(imageChooser))
        psel.addClassPresenter(MediaBucket::class.java, MediaBucketPresenter(width, height, imageChooser))
        return psel
    }

    override fun createQuery(page: Int): HalLoader {
        // Terms sent on every request: program profile, grouping by title, partial view, a limit
        // of pageSize and the page number passed in.
        val filter = MediaQueryFilter()
                .addTerm(MediaProfileTerm.PROGRAM)
                .addTerm(GroupingTerm.TITLE)
                .setLimit(pageSize)
                .setView(MediaQueryFilter.MediaView.PARTIAL)
                .setPage(page)

        // The !! throws NullPointerException when filterContext is null.
        filterContext!!.let { ctx ->
            val q =ctx.query
            if (q != null) {
                filter.addTerm(SearchTerm.of(q))
            }

            val orderTerm = ctx.order?.let { order ->
                OrderTerm.of(ctx.order)
            }
            if (orderTerm != null) {
                filter.addTerm(orderTerm)
            }

            // An interval needs both ends, so with only afterDate or only beforeDate set, no date
            // term is added.
            if (ctx.afterDate.isPresent && ctx.beforeDate.isPresent) {
                filter.addTerm(IntervalTerm.of(ctx.afterDate.get(), ctx.beforeDate.get()))
            }
        }

        return HalRequest.builder<Page<HalResource>>()
                .method(HalRequest.Method.POST)
                .path(mediaQueryLink)
                .body(filter)
                .transform(BucketPageTransform(requireContext()))
                .build()
                .toLoader(activity)
    }

    override fun getClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(ProgramMedia::class.java, ProgramMediaClickListener(this))
                .addListener(MediaBucket::class.java, BucketClickListener(this, BucketClickListener.Type.PROGRAM, filterContext))
                .build()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
