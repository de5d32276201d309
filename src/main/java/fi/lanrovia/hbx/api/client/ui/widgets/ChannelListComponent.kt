/*
 * Shows a horizontal row of channels and, when category filters are enabled, embeds a
 * CategoryFilterFragment above it. onCreate builds the image fetcher and ChannelMediaRVAdapter.
 * onCreateView inflates the layout, attaches that adapter with spacing and a horizontal layout
 * manager, and fills the categories container. Clicking a channel item starts playback, and
 * clicking the header opens TabloidEpgActivity. Category updates re-embed the filter fragment
 * while the component is attached. The adapter's timer runs only between onStart and onStop.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder

class ChannelListComponent : ComponentFragmentBase(), View.OnClickListener,
    ChannelMediaHolder.CategorySetChangedListener {

    companion object {
        private val logTag = ChannelListComponent::class.java.simpleName
    }

    /**
     * Created in onCreate, which runs before onCreateView, so the RecyclerView receives a non-null
     * adapter there.
     */
    var channelAdapter: ChannelMediaRVAdapter? = null
    var imageFetcher: ImageFetcher? = null
    var channelList: RecyclerView? = null

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        channelMediaHolder.registerCategorySetChangedListener(this)
    }

    /**
     * Resources and childFragmentManager need a host, so this returns early when not added. Each
     * call replaces whatever fragment is in the container with a new CategoryFilterFragment. A
     * layout without the container is left untouched.
     */
    private fun updateCategoryFilter() {

        if (!isAdded)
            return

        try {
            val uses_channel_category_filters =
                resources.getBoolean(R.bool.uses_channel_category_filters)
            mView.findViewById<View>(R.id.channel_categories_container)?.let { it ->

                if (uses_channel_category_filters) {
                    // Horizontal linear layout, generic_fragment_list item layout, all categories
                    // rather than only the checked ones, and mode 0, so neither catch-up nor re-TV
                    // filtering applies.
                    val fragment = CategoryFilterFragment.newInstance(
                        false,
                        R.layout.generic_fragment_list,
                        false,
                        0
                    )
                    // The commit can throw IllegalStateException, for example after state is
                    // saved; the exception is swallowed here and the container is still made
                    // visible.
                    try {
                        childFragmentManager.beginTransaction()
                            .replace(it.id, fragment).commit()
                    } catch (e: IllegalStateException) {
                        e.localizedMessage
                    }
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

        } catch (ex: IllegalStateException) {
            Log.w(logTag, "unable to set categories fragment", ex);
        }
    }

    override fun onCategoriesUpdated() {
        // Before onCreateView has set mView; onCreateView does the first fill itself.
        if (view == null) return
        updateCategoryFilter()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mView = inflater.inflate(R.layout.component_channel_list, container, false)

        channelList = mView.findViewById(R.id.channel_list)
        channelList?.adapter = channelAdapter

        channelList?.visibility = View.VISIBLE

        val header_container = mView.findViewById<View>(R.id.ll_component_header_container)
        header_container.setOnClickListener(this)

        // Horizontal so the channels scroll as a single row, matching the horizontal spacer
        // decoration added below.
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        channelList?.addItemDecoration(
            HorizontalSpacer(
                resources.getDimensionPixelSize(
                    R.dimen.horizontal_list_padding_left
                )
            )
        )

        channelList?.addItemDecoration(
            SpaceDecoration(
                resources.getDimensionPixelSize(
                    R.dimen.list_item_margin
                )
            )
        )
        channelList?.layoutManager = layoutManager

        updateCategoryFilter()

        return mView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fetcher is sized from the channel image dimensions and handed to the adapter, which
        // uses it for every item.
        val imageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val imageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        imageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), imageWidth, imageHeight)
        imageFetcher?.isUniform = true

        channelAdapter =
            ChannelMediaRVAdapter(
                requireActivity(),
                R.layout.channel_item_top_poster,
                imageFetcher
            )
        // The same listener serves the item views and the header, so onClick tells them apart by
        // view id.
        channelAdapter?.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        // Any view other than the header is treated as a channel item. Its tag must be a
        // ChannelViewHolder with non-null channelMedia, or the click does nothing.
        if (v.id != R.id.ll_component_header_container) {
            val holderTag = v.tag

            if (holderTag is ChannelMediaRVAdapter.ChannelViewHolder) {
                holderTag.channelMedia?.let { mPlaybackStarter.createPlaybackIntent(it) }
            }
        } else {
            startActivity(Intent(activity, TabloidEpgActivity::class.java))
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        // Pairs with the registration in onAttach, so category updates stop once the component is
        // detached.
        channelMediaHolder.unregisterCategorySetChangedListener(this)
    }

    override fun onStart() {
        super.onStart()

        // The adapter's timer runs only while the component is started and is stopped again in
        // onStop.
        channelAdapter?.startSecTimer()
    }


    override fun onStop() {
        super.onStop()
        channelAdapter?.stopSecTimer()
    }
}
