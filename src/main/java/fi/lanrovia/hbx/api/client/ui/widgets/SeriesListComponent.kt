/*
 * Loads a series-grouped video-on-demand list into a horizontal RecyclerView and opens a series
 * screen when the header or "more" view is clicked. onCreate builds the thumbnail image fetcher,
 * onCreateView inflates the layout, sets up the list and registers the click listeners, and init
 * builds a media query filter and starts an async HAL task with ID 2. The task callback installs
 * the resulting adapter and keeps the response's resource link, which onClick later passes to the
 * series screen. The callback writes to mrvVod, so it must arrive after onCreateView has run.
 */
package fi.lanrovia.hbx.api.client.ui.widgets

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.spacers.HorizontalSpacer
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform

class SeriesListComponent : ComponentFragmentBase(), View.OnClickListener, RRRecyclerViewAdapter.OnItemClickListener {

    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mrvVod : RecyclerView
    /**
     * Stays null until task 2 completes with a body; onClick ignores header clicks while it is
     * null.
     */
    private var seriesLink : Link? = null
    /**
     * Set in onCreate; init copies whatever value it holds at that moment into the task.
     */
    private var imageFetcher: ImageFetcher? = null

    override fun init() {

        super.init()

        // No task is started while detached, so the list stays empty.
        val activity = activity ?: return  // return if detached

        val vodListURL = HttpClientHelper.getMediaQueryUrl(activity)
        // Two settings keys are read below: "order", whose value becomes the order term, and
        // "purchased", which counts only by being present.
        val settings = mComponent.settingsMap

        // The final argument 2 is the task ID that the when branch in onAsyncHALContentTaskDone
        // matches; the layout selector picks a row layout by the item's class.
        val task = RRAsyncHALContentTask(
            VodMediaRVAdapter::class.java, this,
            MediaLayoutSelector()
                .addClassView(VodMedia::class.java, R.layout.media_item_with_plot)
                .addClassView(MediaBucket::class.java, R.layout.media_bucket_item),
            BucketListTransform(activity),
            2
        ).apply {
            // The qualified this is needed because inside apply a bare imageFetcher would refer to
            // the task's own property.
            imageFetcher = this@SeriesListComponent.imageFetcher
        }

        val filter = MediaQueryFilter().apply {
            if (resources.getBoolean(R.bool.show_only_playable_vod))
                setAccessTerm("open service", "should")
            addProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            addTerm(GroupingTerm.SERIES)
            setView(MediaQueryFilter.MediaView.PARTIAL)
            // settings["order"] is passed as it stands, so the term gets null when the key is
            // missing.
            addTerm(OrderTerm.of(settings["order"]))
            // Category and provider terms are added only when a selection exists; an empty
            // selection leaves the result unfiltered on that field.
            if (mSelectedCategoryStrings.isNotEmpty())
                addTerm(CategoryTerm.of(mSelectedCategoryStrings))
            if (mSelectedProviderStrings.isNotEmpty())
                addTerm(ProviderTerm.of(mSelectedProviderStrings))
            // Filter for purchased content (only access "vod")
            if (settings.containsKey("purchased")) {
                setAccessTerm("vod", "should")
            }
        }
        task.setFilter(filter)

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vodListURL)

    }

    /**
     * Returns false when the result was not used (detached, removing, or missing body) and true
     * otherwise.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, response: HalResponse<ReadableRepresentation>): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, response)
        val mirror= response.body
        var activity = activity

        if (activity == null || isRemoving) return false

        // Task IDs listed in SKIP_NULL_CHECK_TASKS pass on to the when block even with a null
        // body; any other task with no body only shows a toast.
        if (taskID !in AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS && mirror == null) {
            Toast.makeText(activity, StringService.getText(activity, R.string.error_server_no_data), Toast.LENGTH_LONG).show()
            return false
        }

        when (taskID) {
            2 -> {
                // If the adapter is not a VodMediaRVAdapter, the cast yields null and the list is
                // still shown, with no adapter.
                val vodAdapter = result as? VodMediaRVAdapter
                vodAdapter?.setOnClickListener(this@SeriesListComponent)
                // Stored for onClick; it is null if the body is null.
                seriesLink = mirror?.getResourceLink()
                mrvVod.adapter = vodAdapter
                mrvVod.visibility = View.VISIBLE
            }
        }
        return true
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.ll_component_header_container,
            R.id.component_more -> {
                if (seriesLink == null) return
                Intent(activity, SeriesActivity::class.java).apply {
                    action = Intent.ACTION_OPEN_DOCUMENT
                    // The href of the stored link is handed to SeriesActivity under the
                    // "activity_base_url" key.
                    putExtra("activity_base_url", seriesLink!!.href)
                }.run {
                    startActivity(this)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val thumbWidth = resources.getDimensionPixelSize(R.dimen.image_thumbnail_width)
        val thumbHeight = resources.getDimensionPixelSize(R.dimen.image_thumbnail_height)
        val activity = requireActivity()
        // The fetcher is sized to the thumbnail dimensions, so images are decoded at thumbnail
        // size.
        imageFetcher = ImageFetcherHelper.getImageFetcher(activity, thumbWidth, thumbHeight)    // Image fetcher for components
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.component_vod, container, false)

        mrvVod = mView.findViewById<View>(R.id.hlist_vod) as RecyclerView

        // Horizontal list layout with a left padding spacer.
        val views = arrayOf(mrvVod)
        // The array holds one list; each entry gets a horizontal LinearLayoutManager and one
        // left-padding spacer decoration.
        for (v in views) {
            v.layoutManager = LinearLayoutManager(activity).also {
                it.orientation = LinearLayoutManager.HORIZONTAL
                v.addItemDecoration(HorizontalSpacer(
                    resources.getDimensionPixelSize(R.dimen.horizontal_list_padding_left)))
            }
        }

        // Set click listeners for more and header clicks.

        for (id in intArrayOf(
            R.id.ll_component_header_container,
            R.id.component_more
        )
        ) {
            // The safe call skips any of the two ids that is absent from the layout.
            mView.findViewById<View>(id)?.setOnClickListener(this)
        }

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val TAG = SeriesListComponent::class.java.simpleName
    }

}
