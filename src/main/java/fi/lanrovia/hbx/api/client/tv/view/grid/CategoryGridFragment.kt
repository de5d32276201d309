/*
 * Fills a paginated grid with VOD media categories. createQuery builds the POST request for one
 * page, and the page transform turns the response into a Page of MediaCategory. Categories and
 * Dummy placeholders each get their own presenter. Clicks go to MediaCategoryClickListener with
 * the current filter context, and the search button opens SearchActivity scoped to that same
 * context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.content.res.Resources
import android.view.View

import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector

import com.google.common.collect.ImmutableList

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.MediaCategoryClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.MediaCategoryPresenter
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

/**
 * Grid fragment for retrieving the media categories from the API, filtered
 * by the categories of the filter context when it has any.
 */
class CategoryGridFragment : PaginatedGridFragment() {
    /**
     * Dummy placeholders use the category card dimensions, so they take the same space as real
     * cards.
     */
    override fun createPresenterSelector(): PresenterSelector {
        val res: Resources = resources
        return ClassPresenterSelector()
                .addClassPresenter(MediaCategory::class.java, MediaCategoryPresenter())
                .addClassPresenter(Dummy::class.java,
                        DummyPresenter(res.getDimensionPixelSize(R.dimen.tv_media_category_card_width),
                                res.getDimensionPixelSize(R.dimen.tv_media_category_card_height)))
    }
    
    /**
     * Every query requires the category profile and VOD usage. pageSize sets the limit and the
     * given page is passed as is; for example, page 3 with pageSize 20 requests limit 20 and page
     * 3.
     */
    override fun createQuery(page: Int): HalLoader {
        val query: MediaQueryFilter = MediaQueryFilter()
                .addProfile(MediaProfileTerm.CATEGORY)
                .addTerm(MediaUsageTerm.VOD, Logic.MUST)
                .setLimit(pageSize)
                .setPage(page)
        // With no categories in the context, the query covers all VOD categories.
        if (filterContext.hasCategories()) {
            query.addTerm(CategoryTerm.of(filterContext.categories), Logic.MUST)
        }
        return HalRequest.builder<Page<MediaCategory>>()
                .method(HalRequest.Method.POST)
                .path(mediaQueryLink?.href)
                .body(query)
                .transform(HalResourceTransformFactory(requireActivity()).getPageTransformForClass(MediaCategory::class.java))
                .build().toLoader(activity)
    }
    
    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(MediaCategory::class.java, MediaCategoryClickListener(this, filterContext))
                .build()
    }
    override fun getOnSearchClickedListener(): View.OnClickListener {
        // Each click starts a new SearchActivity with the context title and a one-element list
        // holding this fragment's filter context.
        return View.OnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            intent.putExtra("title", filterContext.title)
            intent.putExtra("contexts", ImmutableList.of(filterContext))
            startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
