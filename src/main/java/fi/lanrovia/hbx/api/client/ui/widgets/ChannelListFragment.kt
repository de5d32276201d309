/*
 * Shows channel media in a RecyclerView and reports a tapped channel to the host activity through
 * ChannelListCallbacks. onCreate builds the image fetcher. onCreateView builds the list and its
 * layout manager, then calls init(), which creates the adapter from both, so that lifecycle order
 * must hold. A click is resolved through the view holder read from the clicked view's tag. The
 * tapped item is then scrolled toward the list's start.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment

class ChannelListFragment: DataAccessFragment(), View.OnClickListener {

    companion object {
        val TAG = ChannelListFragment::class.java.simpleName
    }

    lateinit var mrvListViewLiveTV: RecyclerView
    lateinit var mChannelImageFetcher: ImageFetcher
    /**
     * Null until init() runs; onPause and onResume use safe calls, so they do nothing before then.
     */
    var channelAdapter: ChannelMediaRVAdapter? = null
    lateinit var mChannelLayoutManager: LinearLayoutManager

    /**
     * Set from the host in onAttach and cleared in onDestroy; onClick uses a safe call, so taps
     * after onDestroy are not forwarded.
     */
    var callbacks: ChannelListCallbacks? = null

    override fun init() {
        super.init()

        // Needs mChannelImageFetcher from onCreate and mrvListViewLiveTV from onCreateView; both
        // are lateinit, so calling init() before them throws UninitializedPropertyAccessException.
        channelAdapter = ChannelMediaRVAdapter(requireActivity(), R.layout.channel_item_top_poster, mChannelImageFetcher).apply {
            setOnClickListener(this@ChannelListFragment)
            setEnableHighlightSelection(true)
        }
        mrvListViewLiveTV.adapter = channelAdapter
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // on the first tap.
            callbacks = activity as ChannelListCallbacks
        } catch (exception: ClassCastException) {
            throw ClassCastException("Activity must implement ChannelListCallbacks.")
        }

    }

    override fun onClick(v: View) {
        // A view without a tag is ignored; a tag of another type would throw ClassCastException on
        // this cast.
        val viewHolder = v.tag as ChannelMediaRVAdapter.ChannelViewHolder?
        if (viewHolder != null) {
            val channelMedia = viewHolder.channelMedia
            val channelId = channelMedia?.channelId
            if (channelMedia != null) {
                callbacks?.onChannelItemSelected(channelMedia)
            }
            // Runs even when the holder has no channel media. Example: tapping the item at
            // layoutPosition 5, with default_gap resolving to 16 px, puts item 5 at 16 px from the
            // list's start edge.
            mChannelLayoutManager.scrollToPositionWithOffset(viewHolder.layoutPosition, resources.getDimensionPixelSize(R.dimen.default_gap))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pixel sizes from dimension resources, passed to the shared fetcher helper.
        val width = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.channel_image_height)

        mChannelImageFetcher = ImageFetcherHelper.getImageFetcher(requireActivity(), width, height)
        mChannelImageFetcher.setUniform(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_rv_channel_list, container, false)
        mrvListViewLiveTV = root.findViewById<View>(R.id.hlist_live_tv) as RecyclerView
        mChannelLayoutManager = LinearLayoutManager(activity).apply {
            // Orientation comes from an integer resource, so it can differ per configuration; the
            // value must be a LinearLayoutManager orientation constant (0 horizontal, 1 vertical).
            orientation = resources.getInteger(R.integer.channel_list_orientation)
        }
        mrvListViewLiveTV.layoutManager = mChannelLayoutManager
        // Two decorations stack: HorizontalSpacer with the left list padding and SpaceDecoration
        // with the item margin, both in pixels.
        mrvListViewLiveTV.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        mrvListViewLiveTV.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
        mrvListViewLiveTV.setHasFixedSize(true)
        // Runs last, once the RecyclerView and its layout manager exist, so the adapter can be set
        // on it.
        init()
        return root
    }

    override fun onDestroy() {
        // Cleared before super, so the host activity is no longer referenced after destroy.
        callbacks = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val visibility: Int = when {
            hidden -> {
                View.GONE
            }
            else -> {
                View.VISIBLE
            }
        }
        // Only the list view is hidden or shown; the fragment's root view keeps its own
        // visibility.
        mrvListViewLiveTV.visibility = visibility

    }

    override fun onPause() {
        super.onPause()
        // Paired with onAttachedToRecyclerView in onResume; the adapter is told about the detach
        // directly while the RecyclerView still holds it as its adapter.
        channelAdapter?.onDetachedFromRecyclerView(mrvListViewLiveTV)
    }

    override fun onResume() {
        super.onResume()
        channelAdapter?.run {

            // Rebinds all items first, then reattaches, reversing what onPause did.
            notifyDataSetChanged()
            onAttachedToRecyclerView(mrvListViewLiveTV)
        }
    }

    interface ChannelListCallbacks {
        fun onChannelItemSelected(channelMedia: ChannelMedia)
    }
}
