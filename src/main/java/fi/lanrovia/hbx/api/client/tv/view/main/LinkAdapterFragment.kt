/*
 * Shows the links from the fragment arguments as grid-sized link cards, and every card is handled
 * by the link click listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle

import androidx.leanback.widget.ArrayObjectAdapter

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter

class LinkAdapterFragment : AbstractAdapterFragment() {
    override lateinit var adapter: ArrayObjectAdapter

    override fun getClickListenerSelector(): ClickListenerSelector {
        return ClickListenerSelector.builder()
                .addListener(TVLink::class.java, LinkClickListener(this))
                .build()
    }

    /**
     * super.onCreate must run first because it reads links from the arguments, giving an empty
     * list when the key is absent. onLoad fires at the end, so a listener must be set before
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayObjectAdapter(LinkPresenter(R.dimen.tv_grid_item_width, R.dimen.tv_grid_item_height))
        adapter.addAll(0, links)
        onLoad()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
