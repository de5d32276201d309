/*
 * A fragment component that loads radio channels from the media query endpoint, shows them in a
 * horizontal list and plays the channel the user taps. init builds a query filter and starts an
 * asynchronous HAL task tagged CHANNELS_CONTENT. The result comes back through
 * onAsyncHALContentTaskDone, which installs the returned adapter and keeps the resource link.
 * Header clicks open RadioActivity for that link. Item clicks reach playMedia, which keeps at most
 * one radio player in mediaPlayer. onCreate must run before init, because init hands the task the
 * imageFetcher that onCreate creates, and it would otherwise hand over null.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter.ChannelViewHolder
import fi.lanrovia.hbx.api.client.ui.RadioActivity
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper

class RadioListComponent : ComponentFragmentBase(), View.OnClickListener {
    private var listView: RecyclerView? = null
    /**
     * Set only from a finished CHANNELS_CONTENT task and cleared at the start of each init.
     */
    private var adapter: ChannelMediaRVAdapter? = null
    private var imageFetcher: ImageFetcher? = null

    /**
     * The player for the channel now playing. It is replaced, after releasing the old one, on each
     * successful playMedia call.
     */
    private var mediaPlayer: LanroviaMediaPlayer? = null

    /**
     * Link of the loaded channel resource. It stays null until the first successful load, and
     * header clicks do nothing while it is null.
     */
    private var resourceLink: Link? = null

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    public override fun init() {
        super.init()
        // The old adapter is dropped so that a later callback installs a fresh one.
        adapter = null

        val url = HttpClientHelper.getMediaQueryUrl(requireContext())

        val filter = MediaQueryFilter()
        // Requests full media objects, restricted to channel profiles whose channel type must be
        // radio, and gives preference to those matching this player.
        filter.setView(MediaQueryFilter.MediaView.FULL)
        filter.addProfile(MediaProfileTerm.CHANNEL)
        filter.setChannelTypeTerm("radio", "must")
        filter.setPlayerTerm("__this__", "should")

        val layoutSelector = MediaLayoutSelector(R.layout.channel_item_square)

        // Transform that turns the HAL list response into ChannelMedia items for the adapter.
        val readableRepresentationAdapterTransform = mHalResourceTransformFactory.getListTransformForClass(ChannelMedia::class.java)

        // Passing this as the callback and CHANNELS_CONTENT as the ID routes the result to the
        // CHANNELS_CONTENT branch of onAsyncHALContentTaskDone.
        val rrTask = RRAsyncHALContentTask(ChannelMediaRVAdapter::class.java, this, layoutSelector, readableRepresentationAdapterTransform, CHANNELS_CONTENT)
        rrTask.imageFetcher = imageFetcher
        // The filter is sent as the JSON body of the request to url.
        rrTask.setJsonData(filter.toString())
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial executor.
        rrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    fun playMedia(media: ChannelMedia) {
        // A channel without a playback link is ignored silently. A link without an href is logged,
        // and the current player keeps playing.
        media.playbackUrl?.let {
            if (it.href == null) {
                Log.w(TAG, "playbackUri href was null:")
                return
            }
            // The previous player is released before the reference is overwritten.
            mediaPlayer?.release(true)

            val player = PlayerHelper.createRadioPlayer(requireContext().applicationContext)
            player.setVideoURI(Uri.parse(it.href))
            mediaPlayer = player
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)

        val rr = response.body
        // A detached or removing fragment ignores the result and reports false.
        val activity = activity ?: return false
        if (isRemoving) {
            return false
        }

        // Except for tasks listed in SKIP_NULL_CHECK_TASKS, an empty response body shows a server
        // error toast and reports false.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && null == rr) {
            Toast.makeText(activity, StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
            return false
        }

        when (taskID) {
            CHANNELS_CONTENT -> {
                resourceLink = rr?.resourceLink
                listView?.visibility = View.VISIBLE
                // Nullable cast, so a null result clears the list's adapter.
                adapter = result as ChannelMediaRVAdapter?
                adapter?.setOnClickListener(this)
                listView?.adapter = adapter
            }
            else -> {}
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_component_header_container -> {
                val ld = resourceLink
                if(null != ld) {
                    val i = Intent(activity, RadioActivity::class.java)
                    i.putExtra("content_data_uri", resourceLink!!.href)
                    startActivity(i)
                }
            }
            else -> {
                // Item views carry their ChannelViewHolder as tag, and other views fall through
                // and do nothing.
                val tag = v.tag
                if(tag is ChannelViewHolder) {
                    val channel = tag.channelMedia
                    if (null != channel) {
                        playMedia(channel)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pixel sizes of the channel images, used to size the fetcher passed to the content task.
        val width = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.channel_image_height)

        val activity: FragmentActivity = getActivity() as FragmentActivity
        imageFetcher = ImageFetcherHelper.getImageFetcher(activity, width, height)
        imageFetcher?.setUniform(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mView = inflater.inflate(R.layout.component_radio_list, container, false)

        listView = mView.findViewById(R.id.hlist_radio)
        // Also lets the list view itself call onClick. Its ID matches no header, so only a
        // ChannelViewHolder tag would lead to playback.
        listView?.setOnClickListener(this)

        val header = mView.findViewById<View>(R.id.ll_component_header_container) as View
        header.setOnClickListener(this)

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        // Left padding spacer first, then the uniform gap between items.
        listView?.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
        listView?.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
        listView?.layoutManager = layoutManager

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only channel items start playback, and other media types are ignored.
     */
    override fun onMediaItemClick(v: View, media: Media, position: Int) {
        if(media is ChannelMedia) {
            playMedia(media)
        }
    }

    companion object {
        val TAG: String = RadioListComponent::class.java.simpleName

        /**
         * Task ID that links init's request to its branch in onAsyncHALContentTaskDone.
         */
        const val CHANNELS_CONTENT = 6
    }
}
