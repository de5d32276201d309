/*
 * A fragment component that lists upcoming recordings in a horizontal list, grouped by title and
 * shaped by the component's settings map and the selected categories and providers. init builds
 * the query filter and starts an asynchronous HAL task tagged RECORDINGS_CONTENT_TASK, with a
 * bucket transform. onAsyncHALContentTaskDone then attaches the resulting adapter and keeps the
 * resource link. Clicking the header or the "more" view opens the full recordings view for that
 * link, using the headline text as the title. onCreate must run before init, because init reads
 * the lateinit mRecordingsImageFetcher.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SpaceDecoration
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform

import org.joda.time.DateTime

class RecordingsListComponent : ComponentFragmentBase(), View.OnClickListener {
    private lateinit var mRecordingsImageFetcher: ImageFetcher
    private lateinit var mChannelImageFetcher: ImageFetcher
    private var recyclerView: RecyclerView? = null
    /**
     * Resource link of the last loaded result. Header and "more" clicks do nothing while it is
     * null.
     */
    private var link: Link? = null

    public override fun init() {
        super.init()

        // The keys "favorite", "order", "offset" and "interval" must each be present as Strings,
        // otherwise the casts below fail. offset and interval must also parse as integers.
        val componentSettings = mComponent.settingsMap

        // PARTIAL view of recording profiles, grouped by title.
        var filter = MediaQueryFilter().setView(MediaQueryFilter.MediaView.PARTIAL)
                .addProfile(MediaProfileTerm.RECORDING)
                .addTerm(GroupingTerm.TITLE)

        // Only an exact "true", in any letter case, restricts the query to favorite subscriptions.
        if((componentSettings["favorite"] as String).equals("true", ignoreCase = true)) {
            filter.addTerm(RecordSubscriptionTerm.FAVORITE)
        }

        // category
        if(mSelectedCategoryStrings.isNotEmpty()) {
            // Categories are added with MUST logic, while providers use addTerm without a Logic
            // argument.
            filter.addTerm(CategoryTerm.of(mSelectedCategoryStrings), Logic.MUST)
        }

        // provider
        if(mSelectedProviderStrings.isNotEmpty()) {
            filter.addTerm(ProviderTerm.of(mSelectedProviderStrings))
        }

        filter.addTerm(OrderTerm.of(componentSettings["order"] as String))

        val now = DateTime()
        val offset = (componentSettings["offset"] as String).toInt()
        val interval = (componentSettings["interval"] as String).toInt()
        // The window starts offset hours from now and lasts interval hours. For example, at 12:00
        // with offset -2 and interval 24 it runs from 10:00 to 10:00 the next day.
        filter.addTerm(IntervalTerm.of(now.plusHours(offset), DateTime(now.plusHours(offset)).plusHours(interval)))

        val url = HttpClientHelper.getMediaQueryUrl(requireContext())
        val layoutSelector = MediaLayoutSelector(R.layout.recording_program_item)
        // MediaBucket items use the bucket layout, and every other item uses the single program
        // layout.
        layoutSelector.addClassView(MediaBucket::class.java, R.layout.recording_bucket_item)

        // Without a context no task is started, and the list stays empty.
        context?.let {
            val bucketTransform = BucketListTransform(it)
            // RECORDINGS_CONTENT_TASK routes the result to the matching branch of
            // onAsyncHALContentTaskDone.
            val rrTask = RRAsyncHALContentTask(RecordingsMediaRVAdapter::class.java, this, layoutSelector, bucketTransform, RECORDINGS_CONTENT_TASK)

            rrTask.imageFetcher = mRecordingsImageFetcher
            // The filter object is passed to the task, instead of a JSON string as in the radio
            // component.
            rrTask.setFilter(filter)
            rrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)

        val rr = response.body
        // A detached or removing fragment ignores the result and reports false.
        val context = context ?: return false

        if (isRemoving) {
            return false
        }

        // Unless the task is listed in SKIP_NULL_CHECK_TASKS, an empty body shows a server error
        // toast and reports false.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && rr == null) {
            Toast.makeText(context, StringService.getText(context, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
            return false
        }

        if (taskID == RECORDINGS_CONTENT_TASK) {
            link = rr?.resourceLink
            // Safe cast. A result of another type leaves the list unchanged, but the method still
            // returns true.
            val adapter = result as? RecordingsMediaRVAdapter
            if(null != adapter) {
                activity?.let {
                    val width = resources.getDimension(R.dimen.channel_image_width).toInt()
                    val height = resources.getDimension(R.dimen.channel_image_width).toInt()

                    // Each delivered result gets a newly created fetcher for the channel images
                    // inside recording items.
                    adapter.setChannelImageFetcher(ImageFetcherHelper.getImageFetcher(it, width, height))
                    adapter.setOnClickListener(this)

                    recyclerView?.adapter = adapter
                }
            }
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both views lead to the same full recordings view.
            R.id.component_more, R.id.ll_component_header_container -> {
                val ld = link
                if(null != ld) {
                    val tv = mView.findViewById<View>(R.id.component_headline)
                    // The title is null when the headline view is missing or is not a TextView.
                    val title = if(tv is TextView) tv.text.toString() else null
                    createRecordingsIntentWithContentDataLink(ld, title)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val thumbWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height)
        val thumbHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width)

        // Channel related image stuff
        val width = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        val height = resources.getDimensionPixelSize(R.dimen.channel_image_height)

        var activity = requireActivity()
        mChannelImageFetcher =  ImageFetcherHelper.getImageFetcher(activity, width, height)
        // Uniform setting on the channel image fetcher.
        mChannelImageFetcher.setUniform(true)

        // Recording item related image stuff

        activity = requireActivity()
        // This fetcher is the one init passes to the content task for recording thumbnails.
        mRecordingsImageFetcher = ImageFetcherHelper.getImageFetcher(activity, thumbHeight, thumbWidth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mView = inflater.inflate(R.layout.component_recordings, container, false)
        recyclerView = mView.findViewById(R.id.hlist_archive)

        recyclerView?.let {
            // Horizontal layout, with left padding followed by uniform gaps between items.
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL

            it.addItemDecoration(HorizontalSpacer(resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
            it.addItemDecoration(SpaceDecoration(resources.getDimensionPixelSize(R.dimen.list_item_margin)))
            it.layoutManager = layoutManager
        }

        // Safe call, so a layout without one of these views simply gets no listener for it.
        for (id in intArrayOf(R.id.ll_component_header_container, R.id.component_more)) {
            mView.findViewById<View>(id)?.setOnClickListener(this)
        }

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = RecordingsListComponent::class.java.simpleName

        /**
         * Task ID that links init's request to its branch in onAsyncHALContentTaskDone.
         */
        private const val RECORDINGS_CONTENT_TASK = 1
    }
}
