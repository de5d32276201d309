/*
 * Shows a grid of channels, each with its current programs, and turns taps on them into playback
 * or navigation to the program guide. The image fetcher is built in onCreate because onCreateView
 * passes it to the list adapter, so it must already exist by then. onCreateView sets up the grid,
 * its spacing and the adapter, and embeds a category filter fragment when app config enables it.
 * The adapter reports taps through onMediaItemClick. onConfigurationChanged reuses the stored
 * layout manager to change the column count.
 */
package fi.lanrovia.hbx.api.client.ui.epg

import android.content.res.Configuration
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelOnNowRVAdapter
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment

class ComponentOnNow : DataAccessFragment(), RRRecyclerViewAdapter.OnItemClickListener {

    companion object {
        // tag used for debugging/logging
        val TAG = ComponentOnNow::class.java.simpleName
    }

    // these variables initialized in onCreate
    lateinit var mChannelImageFetcher: ImageFetcher

    // these variables initialize in onCreateView
    lateinit var mChannelProgramAdapter : ChannelOnNowRVAdapter
    /**
     * Kept as a field so onConfigurationChanged can change its span count later without rebuilding
     * the list.
     */
    lateinit var mGridLayoutManager : GridLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.component_channel_listing, container, false)

        // The column count comes from a resource, so resource qualifiers can give different counts
        // per configuration.
        mGridLayoutManager = GridLayoutManager(context, resources.getInteger(R.integer.on_now_columns))
        view.findViewById<RecyclerView>(R.id.channel_list).layoutManager = mGridLayoutManager

        // add a spacer to the channel listing
        view.findViewById<RecyclerView>(R.id.channel_list).addItemDecoration(
            SpaceDecoration(
                resources.getDimensionPixelSize(R.dimen.vod_item_margin),
                SpaceDecoration.Direction.LEFT,
                SpaceDecoration.Direction.RIGHT,
                SpaceDecoration.Direction.TOP,
                SpaceDecoration.Direction.BOTTOM)
        )

        // activity!! throws if the fragment is not attached, and mChannelImageFetcher throws if
        // onCreate has not set it yet. The last argument passes the on_now_programs integer
        // resource to the adapter.
        mChannelProgramAdapter = ChannelOnNowRVAdapter(activity!!, R.layout.channel_item_with_program, mChannelImageFetcher,
            resources.getInteger(R.integer.on_now_programs))
        // Registering this fragment routes the adapter's item taps to onMediaItemClick and
        // onBucketItemClick below.
        mChannelProgramAdapter.setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.channel_list).adapter = mChannelProgramAdapter

        try {
            val frameView = view.findViewById<FrameLayout>(R.id.channel_categories_container)
            // A layout without the category container gets no filter and no visibility change.
            if (null != frameView) {
                // see if channel category filters are enabled in app config
                if (resources.getBoolean(R.bool.uses_channel_category_filters)) {
                    val categoryFilterFragment =
                        CategoryFilterFragment.newInstance(
                            false, // showAll option
                            R.layout.generic_fragment_list,
                            false, // isSelected
                            0 // selected position
                        )
                    // This uses the activity's fragment manager rather than a child manager, and
                    // commit() runs the transaction asynchronously.
                    activity!!.supportFragmentManager.beginTransaction()
                        .replace(view.findViewById<FrameLayout>(R.id.channel_categories_container).id, categoryFilterFragment)
                        .commit()
                    view.findViewById<FrameLayout>(R.id.channel_categories_container).visibility = View.VISIBLE
                } else {
                    view.findViewById<FrameLayout>(R.id.channel_categories_container).visibility = View.GONE // hide
                }
            }
        } catch (rte : IllegalStateException) {
            // An IllegalStateException, for example from committing after the activity has saved
            // its state, is only logged; the channel list view is still returned.
            Log.w(TAG, "Unable to set categories fragment", rte)
        }

        return view
    }

    override fun onBucketItemClick(v: View, mediaBucket: MediaBucket<*>, position: Int) {
        // NOTE: nothing expected to happen here
    }

    /**
     * This needs onCreateView to have run first, because the lateinit layout manager is only
     * assigned there.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // update the column count on rotate
        mGridLayoutManager.spanCount = resources.getInteger(R.integer.on_now_columns)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageSize = resources.getDimensionPixelSize(R.dimen.channel_default_cubic)
        // The fetcher gets the channel_default_cubic dimension as its size. It is built here so
        // the adapter in onCreateView can use it.
        mChannelImageFetcher = ImageFetcherHelper.getImageFetcher(activity!!, 0, imageSize)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // --------------------------------------------------------------------
    // interface based callbacks
    // --------------------------------------------------------------------

    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        // The intent is built in advance but is used only on the item-tap path, not for the watch
        // button.
        val intent = Intent(context, TabloidEpgActivity::class.java)

        // check if watch button is clicked
        if(v.id == com.umee.tv.R.id.button_watch && media is ChannelMedia) {
            // only channels with a playback link or uri can be played
            if (media.hasPlaybackLink() || media.hasPlaybackUri()) {
                // A channel with neither a playback link nor a playback URI is silently ignored.
                mPlaybackStarter.createPlaybackIntent(media)
            }
        } else {
            // if reached here, item is clicked (not the 'watch' button)
            if(media is ChannelMedia) {
                // Channels and programs both pass their channelId under the same "show_channel"
                // key. Any other media type returns without starting an activity.
                intent.putExtra("show_channel", media.channelId)
            } else if(media is ProgramMedia) {
                intent.putExtra("show_channel", media.channelId)
            } else {
                return
            }
            // start the EPG listing activity
            startActivity(intent)
        }
    }
}
