/*
 * Shows content providers as a paged TV grid, built on the hooks PaginatedGridFragment defines.
 * Each page is a POST of a provider query to the media query link, and the response is turned into
 * a Page of MediaProvider. Items are rendered by class: Dummy items get a fixed-size placeholder
 * card and providers get a ProviderPresenter. Clicks are wired only for MediaProvider items, and
 * the search button does nothing here.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.view.View
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.PresenterSelector
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.MediaProviderClickListener
import fi.lanrovia.hbx.api.client.tv.model.Dummy
import fi.lanrovia.hbx.api.client.tv.model.Page
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProviderPresenter
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.RatingTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

class ProviderGridFragment : PaginatedGridFragment() {
    override fun createPresenterSelector(): PresenterSelector {
        // These provider card dimensions size only the Dummy placeholder; ProviderPresenter is
        // built without a size.
        val width = resources.getDimensionPixelSize(R.dimen.tv_provider_card_width)
        val height = resources.getDimensionPixelSize(R.dimen.tv_provider_card_height)
        return ClassPresenterSelector()
            .apply {
                addClassPresenter(Dummy::class.java, DummyPresenter(width, height))
                addClassPresenter(MediaProvider::class.java, ProviderPresenter())
            }
    }

    override fun createQuery(page: Int): HalLoader {
        // The filter asks for the content-provider profile in full view, with this page number and
        // pageSize as the limit, and adds the explicit rating term with MUST logic.
        val providerQuery = MediaQueryFilter()
                .addProfile(MediaProfileTerm.CONTENT_PROVIDER)
                .setPage(page)
                .setLimit(pageSize)
                .setView(MediaQueryFilter.MediaView.FULL)
                .addTerm(RatingTerm.EXPLICIT, Logic.MUST)
        // The path comes from mediaQueryLink, so it is null when that link is absent.
        return HalRequest.builder<Page<MediaProvider>>()
            .method(HalRequest.Method.POST)
            .path(mediaQueryLink?.href)
            .body(providerQuery)
            .transform(HalResourceTransformFactory(requireActivity()).getPageTransformForClass(MediaProvider::class.java))
            .build().toLoader(activity)
    }

    /**
     * Only MediaProvider has a listener registered, so Dummy placeholders have no click handler in
     * this selector.
     */
    override fun getItemClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
            .addListener(MediaProvider::class.java, MediaProviderClickListener(this))
            .build()
    }

    override fun getOnSearchClickedListener(): View.OnClickListener {
        // An empty listener, so pressing search in the provider grid does nothing.
        return View.OnClickListener { }
    }
}
